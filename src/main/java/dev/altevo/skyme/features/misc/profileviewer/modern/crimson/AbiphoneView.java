/*
 * Draws the Abiphone tab of a profile viewer from CrimsonData: a stats card plus a scrollable grid
 * of owned contacts, followed by the known contacts the profile lacks. The contact list is built
 * off the render thread by resolve, started and cached by book(), which runs it again when the
 * repo generation changes, or after a 3-second cooldown when the last result was incomplete. Each
 * frame render lays out the panel and stores the sort toggle's bounds and the hovered tooltip in
 * fields. mouseClicked reads those bounds, so clicks act on the layout of the latest render, while
 * wheel and key input go to the same CrimsonScroll that render sizes.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.crimson;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Crimson Abiphone tab: quick stats, the owned contact heads plus a greyed-out
 * entry for every known contact that is missing, with its requirements and the
 * estimated cost to unlock it.
 */
final class AbiphoneView {
    /**
     * Slot edge in pixels; the 16 px icon sits at offset 1, and rows and columns step by SLOT +
     * SLOT_GAP = 20 px.
     */
    private static final int SLOT = 18;
    private static final int SLOT_GAP = 2;
    /**
     * Width of the stats card when it sits beside the grid in the two-column layout.
     */
    private static final int STATS_W = 116;
    private static final int MISSING_BG = 0xFF3A1414;
    private static final int MISSING_EDGE = 0xFFCC3333;

    private final CrimsonData data;
    private final CrimsonScroll scroll = new CrimsonScroll();

    /**
     * Pending or finished background read of the contact book; null until the first render asks
     * for it.
     */
    private @Nullable CompletableFuture<Book> book;
    private long lastTry;
    /**
     * Repo generation seen when the current read started, compared against
     * NeuRepoManager.generation() to spot a repo reload.
     */
    private int bookGeneration = -1;
    private boolean cheapestFirst;
    /**
     * Cleared at the start of each render; whichever hovered element is drawn last sets it, and it
     * is painted after everything else.
     */
    private List<Component> tooltip;
    /**
     * sortX, sortY and sortW hold the toggle's bounds from the last render; sortW of 0 means no
     * toggle was drawn, which disables the click.
     */
    private int sortX;
    private int sortY;
    private int sortW;

    AbiphoneView(CrimsonData data) {
        this.data = data;
    }

    @Nullable
    private Book book() {
        CompletableFuture<Book> future = book;
        Book latest = future != null ? future.getNow(null) : null;
        int generation = NeuRepoManager.generation();
        boolean descoped = future != null && future.isDone() && generation != bookGeneration;
        // Incomplete reads are retried, but only after a 3s cooldown so a data source
        // that can never load can't spin a background worker every frame.
        if (future == null || descoped || (future.isDone()
                && (latest == null || !latest.complete())
                && System.currentTimeMillis() - lastTry > 3_000L)) {
            lastTry = System.currentTimeMillis();
            bookGeneration = generation;
            CompletableFuture<Book> fresh = CompletableFuture.supplyAsync(this::resolve);
            // A failed retry keeps the last book.
            book = latest != null ? fresh.exceptionally(ex -> latest) : fresh;
            return latest != null ? latest : book.getNow(null);
        }
        // With no restart needed this is the finished result; when the future is still running,
        // latest is null, so null comes back.
        return future.getNow(latest);
    }

    /**
     * Runs on the common pool via supplyAsync. For each owned contact it looks up the catalogue
     * name and head, then asks the catalogue which known ids are absent. Any exception gives an
     * empty book with total 0 and complete false, which book() retries after the cooldown.
     */
    private Book resolve() {
        try {
            AbiphoneBook catalog = AbiphoneBook.load();
            List<Owned> owned = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (CrimsonData.Contact contact : data.contacts) {
                owned.add(new Owned(catalog.name(contact.id()), AbiphoneBook.head(contact.id()), contact));
                ids.add(contact.id());
            }
            // Active contacts first, then A–Z, for a stable grid.
            owned.sort(Comparator.comparing((Owned entry) -> !entry.contact().active())
                    .thenComparing(Owned::name, String.CASE_INSENSITIVE_ORDER));
            List<AbiphoneBook.Missing> missing = catalog.missing(ids);
            // The book only counts as complete once prices and the repo have loaded.
            boolean costsSettled = (PriceService.hasData(PriceService.Source.BAZAAR)
                    || PriceService.hasData(PriceService.Source.LOWEST_BINS)) && NeuRepoManager.isLoaded();
            return new Book(owned, missing, catalog.size(), catalog.loaded() && costsSettled);
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the Abiphone contacts", e);
            return new Book(List.of(), List.of(), 0, false);
        }
    }

    /**
     * Layout switches at w >= 260: the stats card takes the right STATS_W px at full height and
     * the grid takes the rest, less a 3 px gap (w=300 gives a 181 px grid). Narrower panels stack
     * a 73 px stats card above the grid.
     */
    void render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        tooltip = null;
        sortW = 0;
        Font font = PvKit.font();
        if (!data.hasAbiphone) {
            CrimsonUi.notice(g, "No Abiphone data on this profile (no Abiphone yet, or the API leaves it out)", x, y, w, h);
            return;
        }
        Book snapshot = book();
        boolean twoColumn = w >= 260;
        int statsW = twoColumn ? STATS_W : w;
        int statsH = twoColumn ? h : 73;
        int contentX = x;
        int contentY = twoColumn ? y : y + statsH + 3;
        int contentW = twoColumn ? w - STATS_W - 3 : w;
        int contentH = twoColumn ? h : h - statsH - 3;

        stats(g, snapshot, twoColumn ? x + w - statsW : x, y, statsW, statsH, twoColumn, mx, my);

        // Total stays 0 while loading or when the catalogue is empty, which hides the " / total"
        // suffix.
        int total = snapshot != null && snapshot.total() > 0 ? snapshot.total() : 0;
        PvKit.label(g, "Contacts", contentX, contentY + 2, false);
        String count = data.contacts.size() + (total > 0 ? " / " + total : "");
        int countX = contentX + font.width("CONTACTS") + 5;

        // The sort toggle rides the heading row; its label shortens to fit.
        List<AbiphoneBook.Missing> missing = snapshot != null ? new ArrayList<>(snapshot.missing()) : List.of();
        String toggle = null;
        if (!missing.isEmpty()) {
            List<String> labels = cheapestFirst
                    ? List.of("Missing: cheapest", "Sort: cheapest", "Cheapest")
                    : List.of("Missing: A–Z", "Sort: A–Z", "A–Z");
            // If even the shortest label does not fit, the count drops the spaces around the slash
            // to save width.
            if (countX + font.width(count) + 4 + font.width(labels.getLast()) + 8 > contentX + contentW) {
                count = data.contacts.size() + (total > 0 ? "/" + total : "");
            }
            // Labels run longest to shortest; the first that fits wins, and the shortest is used
            // when none fit.
            toggle = labels.getLast();
            for (String candidate : labels) {
                if (countX + font.width(count) + 4 + font.width(candidate) + 8 <= contentX + contentW) {
                    toggle = candidate;
                    break;
                }
            }
        }
        // Clip the count to the gap left beside the toggle.
        if (toggle != null) {
            // The available width is the heading's right edge minus the toggle width, its 8 px
            // padding and a 4 px gap, measured from countX.
            count = PvKit.fit(count, contentX + contentW - font.width(toggle) - 8 - 4 - countX);
        }
        g.text(font, count, countX, contentY + 2, SkyMeUi.TEXT, false);

        if (toggle != null) {
            // The button is 11 px tall, right-aligned, with 4 px of padding on each side of its
            // label.
            sortW = font.width(toggle) + 8;
            sortX = contentX + contentW - sortW;
            sortY = contentY;
            boolean over = PvKit.hovered(mx, my, sortX, sortY, sortW, 11);
            SkyMeUi.roundedFill(g, sortX, sortY, sortW, 11, over ? SkyMeUi.HOVER : SkyMeUi.PANEL_RAISED);
            g.text(font, toggle, sortX + 4, sortY + 2, SkyMeUi.TEXT, false);
            if (over) {
                tooltip = List.of(
                        Component.literal("Click to sort the missing contacts").withStyle(ChatFormatting.WHITE),
                        CrimsonUi.note("Now: " + (cheapestFirst ? "cheapest first" : "A–Z")),
                        CrimsonUi.note("A–Z: by name"),
                        CrimsonUi.note("Cheapest: lowest estimated cost first, unpriced last"));
            }
            if (cheapestFirst) {
                // The null test sorts priced entries first (false before true), then by ascending
                // cost, then by name as a tie-break.
                missing.sort(Comparator.comparing((AbiphoneBook.Missing entry) -> entry.cost() == null)
                        .thenComparingDouble(entry -> entry.cost() == null ? 0.0 : entry.cost().doubleValue())
                        .thenComparing(AbiphoneBook.Missing::name, String.CASE_INSENSITIVE_ORDER));
            }
        }
        int listY = contentY + 14;
        int listH = contentH - 14;
        // Width left after a 5 px reserve, divided by the 20 px pitch with one gap added back; 181
        // px gives (181-5+2)/20 = 8 columns, and at least one column is always kept.
        int columns = Math.max(1, (contentW - 5 + SLOT_GAP) / (SLOT + SLOT_GAP));

        // Owned contacts first, then a divider and the known-but-unowned catalogue.
        List<Owned> owned = snapshot != null ? snapshot.owned() : List.of();
        // Ceiling division: 9 owned contacts over 8 columns need 2 rows.
        int ownedRows = (owned.size() + columns - 1) / columns;
        // The 13 px divider is reserved while loading and whenever something is missing; its label
        // is drawn only once a book exists.
        int divider = snapshot == null || !missing.isEmpty() ? 13 : 0;
        int missingRows = (missing.size() + columns - 1) / columns;
        // Total content height is passed in, and the returned value is the current scroll offset.
        int viewport = scroll.update(contentX, listY, contentW, listH,
                ownedRows * (SLOT + SLOT_GAP) + divider + missingRows * (SLOT + SLOT_GAP));
        // Despite its name, this is the scrolled top of the owned grid; the missing grid starts
        // below it.
        int missingY = listY - viewport;

        // Mask hovers outside the list viewport so off-scroll slots can't steal tooltips.
        int maskMx = scroll.inView(mx, my) ? mx : Integer.MIN_VALUE;
        g.enableScissor(contentX, listY, contentX + contentW, listY + listH);
        if (snapshot == null) {
            g.text(font, "Loading contacts…", contentX, listY + 2, SkyMeUi.TEXT_MUTED, false);
        }
        for (int i = 0; i < owned.size(); i++) {
            int col = i % columns;
            int row = i / columns;
            // Rows entirely above or below the viewport are skipped.
            if ((missingY + row * (SLOT + SLOT_GAP) + SLOT) < listY || missingY + row * (SLOT + SLOT_GAP) > listY + listH) continue;
            ownedSlot(g, owned.get(i), contentX + col * (SLOT + SLOT_GAP), missingY + row * (SLOT + SLOT_GAP), maskMx, my);
        }
        int missingTop = missingY + ownedRows * (SLOT + SLOT_GAP);
        if (divider > 0 && snapshot != null) {
            g.fill(contentX, missingTop + 5, contentX + 3, missingTop + 8, 0xFFFF5C6C);
            g.text(font, "Missing · " + missing.size(), contentX + 6, missingTop + 2, SkyMeUi.TEXT_MUTED, false);
        }
        for (int i = 0; i < missing.size(); i++) {
            int col = i % columns;
            int row = i / columns;
            int slotY = missingTop + divider + row * (SLOT + SLOT_GAP);
            if (slotY + SLOT < listY || slotY > listY + listH) continue;
            missingSlot(g, missing.get(i), contentX + col * (SLOT + SLOT_GAP), slotY, maskMx, my);
        }
        // Shown only when a book loaded with neither owned nor missing entries.
        if (snapshot != null && owned.isEmpty() && missing.isEmpty()) {
            g.text(font, "No contacts", contentX, listY + 2, SkyMeUi.TEXT_MUTED, false);
        }
        g.disableScissor();
        scroll.drawBar(g);

        if (tooltip != null) {
            PvKit.tooltip(g, tooltip, mx, my);
        }
    }

    /**
     * Inactive contacts get a half-black overlay, a completed quest a green dot in the top-right
     * corner, and Do Not Disturb an amber dot in the top-left.
     */
    private void ownedSlot(GuiGraphicsExtractor g, Owned entry, int x, int y, int mx, int my) {
        CrimsonData.Contact contact = entry.contact();
        boolean hovered = PvKit.hovered(mx, my, x, y, SLOT, SLOT);
        SkyMeUi.roundedFill(g, x, y, SLOT, SLOT, hovered ? 0xFF262C37 : 0xFF181C23);
        PvKit.icon(g, CrimsonUi.icon(entry.head(), Items.VILLAGER_SPAWN_EGG), x + 1, y + 1, 16);
        // Inactive contacts are dimmed.
        if (!contact.active()) {
            g.fill(x, y, x + SLOT, y + SLOT, 0x80000000);
        }
        if (contact.completedQuest()) {
            g.fill(x + SLOT - 4, y + 1, x + SLOT - 1, y + 4, 0xFF5BE38A);
        }
        if (contact.dnd()) {
            g.fill(x + 1, y + 1, x + 4, y + 4, 0xFFFFC857);
        }
        if (hovered) {
            g.outline(x, y, SLOT, SLOT, SkyMeUi.ACCENT);
            List<Component> lines = new ArrayList<>();
            lines.add(CrimsonUi.title(entry.name(), ChatFormatting.WHITE));
            lines.add(contact.active()
                    ? Component.literal("Active contact").withStyle(ChatFormatting.GREEN)
                    : Component.literal("Inactive (not in the phone)").withStyle(ChatFormatting.GRAY));
            // A completed quest takes precedence over "Talked to"; only one of the two lines is
            // shown.
            if (contact.completedQuest()) {
                lines.add(Component.literal("Quest complete").withStyle(ChatFormatting.GREEN));
            } else if (contact.talkedTo()) {
                lines.add(Component.literal("Talked to").withStyle(ChatFormatting.GRAY));
            }
            if (contact.incomingCalls() > 0) {
                lines.add(CrimsonUi.pair("Incoming calls", PvKit.full(contact.incomingCalls())));
            }
            if (contact.dnd()) {
                lines.add(Component.literal("Do Not Disturb").withStyle(ChatFormatting.GOLD));
            }
            lines.add(CrimsonUi.note(contact.id()));
            tooltip = lines;
        }
    }

    /**
     * Every missing slot draws its head under a dark overlay with a red edge, and the edge
     * switches to the accent colour on hover.
     */
    private void missingSlot(GuiGraphicsExtractor g, AbiphoneBook.Missing missing, int x, int y, int mx, int my) {
        boolean hovered = PvKit.hovered(mx, my, x, y, SLOT, SLOT);
        SkyMeUi.roundedFill(g, x, y, SLOT, SLOT, MISSING_BG);
        PvKit.icon(g, CrimsonUi.icon(missing.head(), Items.VILLAGER_SPAWN_EGG), x + 1, y + 1, 16);
        g.fill(x, y, x + SLOT, y + SLOT, 0x99000000);
        g.outline(x, y, SLOT, SLOT, hovered ? SkyMeUi.ACCENT : MISSING_EDGE);
        if (hovered) {
            List<Component> lines = new ArrayList<>();
            lines.add(CrimsonUi.title(missing.name(), ChatFormatting.WHITE));
            lines.add(Component.literal("Not in the contacts").withStyle(ChatFormatting.RED));
            for (String requirement : missing.requirement()) {
                lines.add(Component.literal(requirement).withStyle(ChatFormatting.GOLD));
            }
            lines.add(Component.empty());
            // A null cost means unknown, zero or below means free, and anything else is shown
            // compacted in coins.
            if (missing.cost() == null) {
                lines.add(CrimsonUi.note("Cost unknown (quest, choice or unpriced item)"));
            } else if (missing.cost() <= 0) {
                lines.add(Component.literal("No coin cost").withStyle(ChatFormatting.GREEN));
            } else {
                lines.add(CrimsonUi.pair("Estimated cost", PvKit.compact(missing.cost()) + " coins", ChatFormatting.GOLD));
            }
            tooltip = lines;
        }
    }

    /**
     * Stats go into one column when drawn as the side card and two columns otherwise, in 11 px
     * rows starting 17 px below the top. Rows that would cross the bottom stop the loop; in the
     * stacked 73 px card, rows fit while 17 + row*11 + 11 <= 73, so 5 rows by 2 columns show all
     * 10 stats. A non-card width of 300 gives cells of (300-10-6)/2 = 142 px.
     */
    private void stats(GuiGraphicsExtractor g, @Nullable Book snapshot, int x, int y, int w, int h, boolean card, int mx, int my) {
        PvKit.card(g, x, y, w, h);
        CrimsonUi.cardTitle(g, "Abiphone", x + 5, y + 4, 0xFFFF7744);
        int total = snapshot != null ? snapshot.total() : 0;
        int questDone = (int) data.contacts.stream().filter(CrimsonData.Contact::completedQuest).count();
        int dnd = (int) data.contacts.stream().filter(CrimsonData.Contact::dnd).count();
        List<String[]> stats = new ArrayList<>();
        stats.add(new String[]{"Active", data.activeContacts + (total > 0 ? " / " + total : "")});
        stats.add(new String[]{"Contacts", String.valueOf(data.contacts.size())});
        stats.add(new String[]{"Quests done", questDone + " / " + data.contacts.size()});
        stats.add(new String[]{"Ringtone", data.ringtone.isBlank() ? "Default" : CrimsonUi.pretty(data.ringtone)});
        stats.add(new String[]{"Trio addons", String.valueOf(data.trioAddons)});
        stats.add(new String[]{"Operator chip", data.operatorChip > 0 ? "Repaired " + data.operatorChip : "–"});
        stats.add(new String[]{"Do Not Disturb", String.valueOf(dnd)});
        stats.add(new String[]{"Snake best", data.snakeBest > 0 ? String.valueOf(data.snakeBest) : "–"});
        // The only three-entry row: the third string is the long form shown in its tooltip.
        stats.add(new String[]{"Tic-Tac-Toe", data.tttLosses + "L " + data.tttDraws + "D",
                "Losses " + data.tttLosses + " · Draws " + data.tttDraws});
        stats.add(new String[]{"Sort", data.sort.isBlank() ? "–" : CrimsonUi.pretty(data.sort)});
        int columns = card ? 1 : 2;
        int cellW = (w - 10 - (columns - 1) * 6) / columns;
        int startY = y + 17;
        for (int i = 0; i < stats.size(); i++) {
            int col = i % columns;
            int row = i / columns;
            if (startY + row * 11 + 11 > y + h) break;
            int cx = x + 5 + col * (cellW + 6);
            Font font = PvKit.font();
            String label = stats.get(i)[0];
            // The value is fitted against the label's full width first, then the label is fitted
            // against the already shortened value.
            String value = PvKit.fit(stats.get(i)[1], cellW - font.width(label) - 4);
            g.text(font, PvKit.fit(label, cellW - font.width(value) - 4), cx, startY + row * 11, 0xFFA3ACB9, false);
            // The first row, Active, is drawn in the card's accent colour.
            PvKit.textRight(g, value, cx + cellW, startY + row * 11, i == 0 ? 0xFFFF7744 : 0xFFE6EAF0);
            // Hover a cell for its full value (a third entry holds the longer form).
            if (PvKit.hovered(mx, my, cx, startY + row * 11 - 1, cellW, 11)) {
                tooltip = List.of(
                        CrimsonUi.title(stats.get(i)[0], ChatFormatting.WHITE),
                        Component.literal(stats.get(i)[stats.get(i).length - 1]).withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /**
     * Hit-tests the toggle bounds stored by the last render, with right and bottom edges excluded;
     * flipping the order only takes effect on the next render.
     */
    boolean mouseClicked(double mx, double my) {
        if (sortW > 0 && mx >= sortX && mx < sortX + sortW && my >= sortY && my < sortY + 11) {
            cheapestFirst = !cheapestFirst;
            // Scroll back to the top after a resort.
            scroll.reset();
            return true;
        }
        return false;
    }

    /**
     * Wheel input is left to the shared scroll state, which decides whether it applies.
     */
    boolean mouseScrolled(double mx, double my, double verticalAmount) {
        return scroll.wheel(mx, my, verticalAmount);
    }

    /**
     * Key handling is likewise delegated, so keys move the same scroll offset the list is drawn
     * with.
     */
    boolean keyPressed(int keyCode) {
        return scroll.key(keyCode);
    }

    /**
     * A one-line summary built from the active-contact count alone.
     */
    String summary() {
        return "Abiphone " + data.activeContacts + " active contacts";
    }

    /**
     * Uses a finished background result if one exists, and otherwise calls resolve synchronously
     * on the calling thread without caching it. Missing entries are listed in the book's own
     * order, not the toggle's order.
     */
    List<String> textsForTesting() {
        List<String> values = new ArrayList<>();
        values.add("Abiphone active " + data.activeContacts + " contacts " + data.contacts.size());
        Book snapshot = book != null ? book.getNow(null) : null;
        if (snapshot == null) snapshot = resolve();
        for (Owned entry : snapshot.owned()) {
            values.add("Contact " + entry.name());
        }
        for (AbiphoneBook.Missing entry : snapshot.missing()) {
            values.add("Missing " + entry.name() + (entry.cost() != null ? " " + PvKit.compact(entry.cost()) : ""));
        }
        return values;
    }

    /**
     * One owned contact, with its catalogue display name and the head used for its icon.
     */
    private record Owned(String name, String head, CrimsonData.Contact contact) {}

    /**
     * total is the catalogue size, and complete tells book() whether to try reading again.
     */
    private record Book(List<Owned> owned, List<AbiphoneBook.Missing> missing, int total, boolean complete) {}
}
