/*
 * Shows the mod's patch notes as a scrollable, filterable list of release cards with a clickable
 * version timeline beside it. `init` computes the panel geometry and widgets; `rebuild` then turns
 * the versions that pass the current search and kind filters into cards, text lines and chips.
 * Their positions are in content space, with y starting at 0 and x relative to `contentX`.
 * Rendering shifts them by `bodyTop - scroll` and clips them to the body. Search edits, filter
 * clicks, wheel, keys, thumb drags and sidebar clicks all move the shared `scroll`, from which
 * `activeCard` derives the highlighted timeline row.
 */
package dev.altevo.skyme.ui.patchnotes;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.ui.home.FlatButton;
import dev.altevo.skyme.update.Versions;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Patch notes in the SkyMe panel chrome. A version timeline sits on the
 * left, every release is a card with its date and per-kind counts, a
 * search box and kind filters narrow the log live, and the open version
 * follows the scroll in both.
 */
public class PatchNotesScreen extends Screen {

    private static final int MARGIN = 10;
    private static final int PAD = 10;
    private static final int MAX_WIDTH = 480;
    private static final int HEADER = 40;
    private static final int FILTER_HEIGHT = 14;
    private static final int BUTTON_HEIGHT = 20;
    private static final int SIDEBAR_WIDTH = 74;
    private static final int SIDEBAR_ROW = 13;
    private static final int LINE = 10;
    private static final int CARD_PAD = 8;
    private static final int CARD_GAP = 6;
    private static final int CHIP_HEIGHT = 11;
    private static final int ENTRY_INDENT = 10;
    /**
     * One wheel notch moves three text lines, 30 pixels.
     */
    private static final int SCROLL_STEP = LINE * 3;

    private final @Nullable Screen parent;
    private final List<PatchNotes.Version> versions;
    private final @Nullable String jumpTo;
    /**
     * Read once when the screen is built; `dateText` measures each release's relative age against
     * this day for as long as the screen stays open.
     */
    private final LocalDate today = LocalDate.now();

    /**
     * Screen-space geometry, recomputed by every `init` call, including the one after a window
     * resize.
     */
    private int panelX, panelY, panelWidth, panelHeight;
    private int bodyTop, bodyBottom;
    private int contentX, contentWidth;
    /**
     * True only when the panel is at least 300 pixels wide; without it the timeline is neither
     * drawn nor hit-tested.
     */
    private boolean sidebar;
    private int sidebarX;
    private int searchX, searchY, searchWidth;

    private @Nullable EditBox searchBox;
    /**
     * Raw text from the box; it survives re-`init` and is written back into the new box so a
     * resize keeps the search.
     */
    private String search = "";
    /**
     * A full set means "no filter"; `toggleKind` never lets this set become empty.
     */
    private final EnumSet<PatchNotes.Kind> shownKinds = EnumSet.allOf(PatchNotes.Kind.class);
    private final List<FilterChip> filterChips = new ArrayList<>();

    /**
     * Cards in ascending top order, one per version that kept at least one change; the y values in
     * all three lists are content-space, measured from the top of the scrolled content.
     */
    private final List<Card> cards = new ArrayList<>();
    private final List<TextLine> lines = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private int contentHeight;
    /**
     * Number of individual change entries kept by the last rebuild, shown in the footer while a
     * filter is active.
     */
    private int matchCount;

    private double scroll;
    private int maxScroll;
    private double sidebarScroll;
    private int sidebarMaxScroll;
    private boolean draggingThumb;
    /**
     * `init` runs again on every resize, so this flag makes the requested jump happen only on the
     * first layout and not snap the view back later.
     */
    private boolean jumped;

    private record FilterChip(PatchNotes.@Nullable Kind kind, int x, int y, int width,
                              Component label) {}
    private record Card(PatchNotes.Version version, int top, int bottom,
                        boolean latest, boolean installed) {}
    private record TextLine(int y, int x, FormattedCharSequence text, int color) {}
    private record Chip(int y, int x, PatchNotes.Kind kind, int count, boolean bullet) {}

    public PatchNotesScreen(@Nullable Screen parent) {
        this(parent, null);
    }

    /**
     * A non-null version opens the screen scrolled to that release's
     * card, with the timeline already on it.
     */
    public PatchNotesScreen(@Nullable Screen parent, @Nullable String jumpTo) {
        super(Component.translatable("skyme.patchNotes.title"));
        this.parent = parent;
        this.versions = PatchNotes.all();
        // Normalized with `Versions.core`, the same form `jumpToVersion` compares card versions
        // in.
        this.jumpTo = jumpTo == null ? null : Versions.core(jumpTo);
    }

    @Override
    protected void init() {
        // Example: an 854-wide window gives min(834, 480) = 480 wide, centered at x = (854 - 480)
        // / 2 = 187.
        panelWidth = Math.min(width - MARGIN * 2, MAX_WIDTH);
        panelHeight = height - MARGIN * 2;
        panelX = (width - panelWidth) / 2;
        panelY = MARGIN;
        sidebar = panelWidth >= 300;

        int footerY = panelY + panelHeight - PAD - BUTTON_HEIGHT;
        // Whatever remains after 150 pixels for icon and title goes to the search bar, held
        // between 70 and 150; a 480 panel gives 310, clamped to 150.
        searchWidth = Mth.clamp(panelWidth - PAD * 2 - 150, 70, 150);
        searchX = panelX + panelWidth - PAD - searchWidth;
        // Centers the 16-pixel search bar in the 40-pixel header: (40 - 16) / 2 = 12 pixels down.
        searchY = panelY + (HEADER - 16) / 2;
        // The borderless edit box sits 5 pixels in and 4 down inside the bar that
        // `extractRenderState` paints behind it.
        searchBox = new EditBox(font, searchX + 5, searchY + 4, searchWidth - 10, 9,
            Component.translatable("skyme.patchNotes.search"));
        searchBox.setBordered(false);
        searchBox.setTextColor(SkyMeUi.TEXT);
        searchBox.setTextShadow(false);
        searchBox.setHint(Component.translatable("skyme.patchNotes.search")
            .withColor(SkyMeUi.TEXT_MUTED & 0xFFFFFF));
        searchBox.setMaxLength(40);
        // Restored before the responder is attached, so putting back the old text cannot reset the
        // scroll; the `rebuild` further down applies it anyway.
        searchBox.setValue(search);
        // Every edit restarts the list from the top, since old offsets mean nothing once the cards
        // change.
        searchBox.setResponder(text -> {
            search = text;
            scroll = 0;
            rebuild();
        });
        addRenderableWidget(searchBox);

        // The filter row sits 6 pixels under the header and the body 6 pixels under it, so
        // `bodyTop` = `panelY` + 40 + 6 + 14 + 6 = `panelY` + 66.
        layoutFilterChips(panelY + HEADER + 6);
        bodyTop = panelY + HEADER + 6 + FILTER_HEIGHT + 6;
        bodyBottom = footerY - 6;

        sidebarX = panelX + PAD;
        // Example with `panelX` 187 and width 480: `sidebarX` 197, `contentX` = 197 + 74 + 6 =
        // 277, `contentWidth` = 187 + 480 - 10 - 5 - 277 = 375; the 5 spare pixels hold the
        // 2-pixel scrollbar.
        contentX = sidebar ? sidebarX + SIDEBAR_WIDTH + 6 : panelX + PAD;
        contentWidth = panelX + panelWidth - PAD - 5 - contentX;

        int buttonWidth = 64;
        addRenderableWidget(new FlatButton(panelX + panelWidth - PAD - buttonWidth,
            footerY, buttonWidth, BUTTON_HEIGHT, CommonComponents.GUI_DONE, this::onClose));

        // Has to follow the geometry above, because wrapping uses `contentWidth` and the scroll
        // limits use the body height.
        rebuild();
        // The jump looks up built cards, so it comes after `rebuild`; a version with no card is
        // simply not found and the list stays at the top.
        if (!jumped && jumpTo != null) {
            jumped = true;
            jumpToVersion(jumpTo);
        }
    }

    @Override
    protected void setInitialFocus() {
        // The search box does not grab focus on open; the list holds
        // wheel and keys instead, and typing or clicking still reaches the box
    }

    /**
     * Lays out an "All" chip followed by one chip per kind in enum order, each as wide as its
     * label plus 10, with 4-pixel gaps.
     */
    private void layoutFilterChips(int y) {
        filterChips.clear();
        Component allText = Component.translatable("skyme.patchNotes.kind.all");
        // both lengths share one row, so "full" has to fit the total;
        // narrow panels fall back to bare symbols
        boolean fullLabels = chipRowWidth(true) <= panelWidth - PAD * 2;
        int x = panelX + PAD;
        filterChips.add(new FilterChip(null, x, y, font.width(allText) + 10, allText));
        x += font.width(allText) + 10 + 4;
        for (PatchNotes.Kind kind : PatchNotes.Kind.values()) {
            Component label = fullLabels
                ? Component.literal(kind.symbol + " ").append(kind.label())
                : Component.literal(kind.symbol);
            int width = font.width(label) + 10;
            filterChips.add(new FilterChip(kind, x, y, width, label));
            x += width + 4;
        }
    }

    /**
     * Repeats the width and gap arithmetic of `layoutFilterChips` without placing anything; the
     * two must stay in step or the fit test will misjudge the row.
     */
    private int chipRowWidth(boolean full) {
        int total = font.width(Component.translatable("skyme.patchNotes.kind.all")) + 10;
        for (PatchNotes.Kind kind : PatchNotes.Kind.values()) {
            Component label = full
                ? Component.literal(kind.symbol + " ").append(kind.label())
                : Component.literal(kind.symbol);
            total += 4 + font.width(label) + 10;
        }
        return total;
    }

    private String query() {
        // Trimmed and lower-cased with the root locale so that matching does not depend on the
        // player's language settings.
        return search.trim().toLowerCase(Locale.ROOT);
    }

    /** Rebuilds cards and content lines for the current search and filters. */
    private void rebuild() {
        cards.clear();
        lines.clear();
        chips.clear();
        matchCount = 0;
        String query = query();
        // Compared against each version string to decide which card carries the "installed" badge.
        String installed = Versions.core(SkyMe.VERSION);
        // Text wraps inside the card padding on both sides.
        int textWidth = contentWidth - CARD_PAD * 2;
        int y = 0;
        for (int i = 0; i < versions.size(); i++) {
            PatchNotes.Version version = versions.get(i);
            // A version whose number starts with the query, or whose headline contains it, keeps
            // all of its changes in the shown kinds; otherwise only changes containing the query
            // survive. An empty query matches everything. Example: "1.2" keeps every change of
            // both "1.2.0" and "1.2.3". The version number is compared without lower-casing.
            boolean headMatch = query.isEmpty()
                || version.version().startsWith(query)
                || version.headline().toLowerCase(Locale.ROOT).contains(query);
            List<Map.Entry<PatchNotes.Kind, List<String>>> groups = new ArrayList<>();
            for (var entry : version.changes().entrySet()) {
                // Hidden kinds are dropped even when the version heading matched.
                if (!shownKinds.contains(entry.getKey())) continue;
                List<String> kept = new ArrayList<>();
                for (String change : entry.getValue()) {
                    if (headMatch || change.toLowerCase(Locale.ROOT).contains(query)) {
                        kept.add(change);
                    }
                }
                if (!kept.isEmpty()) groups.add(Map.entry(entry.getKey(), kept));
            }
            // A version that kept no change gets no card and no timeline row, even if its heading
            // matched the query.
            if (groups.isEmpty()) continue;
            int cardTop = y;
            // Reserves 8 + 10 + 3 = 21 pixels before the headline.
            y += CARD_PAD + LINE + 3; // title line with date and badges
            if (!version.headline().isEmpty()) {
                List<FormattedCharSequence> wrapped =
                    font.split(Component.literal(version.headline()), textWidth);
                for (FormattedCharSequence line : wrapped) {
                    lines.add(new TextLine(y, CARD_PAD, line, SkyMeUi.TEXT_MUTED));
                    y += LINE;
                }
            }
            for (var group : groups) {
                y += 4;
                // Each kind group opens with a colored chip carrying its entry count, then takes
                // 11 + 3 = 14 pixels.
                chips.add(new Chip(y, CARD_PAD, group.getKey(), group.getValue().size(), false));
                y += CHIP_HEIGHT + 3;
                for (String change : group.getValue()) {
                    // Counts kept entries, not wrapped lines.
                    matchCount++;
                    List<FormattedCharSequence> wrapped = font.split(entryText(change), textWidth - ENTRY_INDENT);
                    // The bullet is recorded at the entry's first line with count 0, tinted by
                    // kind; the text starts 8 pixels to the right of it.
                    chips.add(new Chip(y, ENTRY_INDENT, group.getKey(), 0, true));
                    for (FormattedCharSequence line : wrapped) {
                        lines.add(new TextLine(y, ENTRY_INDENT + 8, line, SkyMeUi.TEXT));
                        y += LINE;
                    }
                    y += 2;
                }
            }
            y += 6;
            // "Latest" is the first version in the full list, not the first card shown, so
            // filtering that version out leaves no card marked latest.
            cards.add(new Card(version, cardTop, y, i == 0, version.version().equals(installed)));
            y += CARD_GAP;
        }
        // Drops the gap after the last card; with no cards y is 0, and the max keeps the height at
        // 0 rather than -6.
        contentHeight = Math.max(0, y - CARD_GAP);
        int viewHeight = bodyBottom - bodyTop;
        // Example: 900 pixels of content in a 300-pixel body gives a `maxScroll` of 600.
        maxScroll = Math.max(0, contentHeight - viewHeight);
        // Filtering can shrink the content, so the old offset is clamped back inside the new
        // range.
        scroll = Mth.clamp(scroll, 0, maxScroll);
        // The timeline is one 13-pixel row per card; 30 cards in a 300-pixel body can scroll 390 -
        // 300 = 90 pixels.
        sidebarMaxScroll = Math.max(0, cards.size() * SIDEBAR_ROW - viewHeight);
        sidebarScroll = Mth.clamp(sidebarScroll, 0, sidebarMaxScroll);
    }

    /** A "Label: rest" item gets its label in bold; anything else stays flat. */
    private static Component entryText(String change) {
        // Example: "Fix: crash on load" has its colon at 3 and a one-word label, so "Fix:" is bold
        // and " crash on load" is not. A missing colon (-1), a colon at 0 or past 32, or more than
        // four space-separated words before it leaves the text plain.
        int colon = change.indexOf(": ");
        if (colon <= 0 || colon > 32 || change.substring(0, colon).split(" ").length > 4) {
            return Component.literal(change);
        }
        // The rest turns bold off explicitly, because appended siblings inherit the bold style of
        // the component they are appended to.
        return Component.literal(change.substring(0, colon + 1)).withStyle(ChatFormatting.BOLD)
            .append(Component.literal(change.substring(colon + 1))
                .withStyle(s -> s.withBold(false)));
    }

    /**
     * Scrolls to a version's card and puts it in the timeline spotlight.
     *
     * @return whether the version was found
     */
    public boolean jumpToVersion(String version) {
        // Only cards built under the current search and filters are searched, so a filtered-out
        // version reports false.
        String core = Versions.core(version);
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).version().version().equals(core)) {
                // Cards near the end whose top cannot reach the viewport top stop at `maxScroll`
                // instead.
                scroll = Mth.clamp(cards.get(i).top(), 0, maxScroll);
                showInSidebar(i);
                return true;
            }
        }
        return false;
    }

    /** Keeps the given timeline row visible in the sidebar. */
    private void showInSidebar(int index) {
        // Moves the timeline by the least amount that brings the row fully into view. Example:
        // index 25 has `rowTop` 325; with a 300-pixel view at scroll 0, 325 + 13 > 300, so the
        // timeline scrolls to 38.
        int viewHeight = bodyBottom - bodyTop;
        int rowTop = index * SIDEBAR_ROW;
        if (rowTop < sidebarScroll) {
            sidebarScroll = rowTop;
        } else if (rowTop + SIDEBAR_ROW > sidebarScroll + viewHeight) {
            sidebarScroll = rowTop + SIDEBAR_ROW - viewHeight;
        }
        sidebarScroll = Mth.clamp(sidebarScroll, 0, sidebarMaxScroll);
    }

    /** Index of the card whose top edge last crossed the viewport. */
    private int activeCard() {
        // -1 means there are no cards. Otherwise the first card is the default, and the last card
        // whose top is at or above the scroll line plus 4 pixels wins, because cards are in
        // ascending order. The slack keeps the card just jumped to active.
        int active = cards.isEmpty() ? -1 : 0;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).top() <= scroll + 4) active = i;
        }
        return active;
    }

    // ------------------------------------------------------------------
    // Rendering.
    // ------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: panel, header, filters and footer text first, then `super` draws the
        // search box and Done button, then the timeline and cards go on top.
        SkyMeUi.panel(graphics, panelX, panelY, panelWidth, panelHeight);

        // Header: tinted band, accent icon tile, title + subtitle.
        graphics.fill(panelX + 3, panelY + 3, panelX + panelWidth - 3,
            panelY + HEADER, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + HEADER, panelWidth - 6);
        int iconSize = HEADER - PAD * 2;
        int iconX = panelX + PAD;
        int iconY = panelY + PAD;
        SkyMeUi.inset(graphics, iconX, iconY, iconSize, iconSize, SkyMeUi.SLOT);
        PatchNotesButton.drawIcon(graphics, iconX + 2, iconY + 2);
        int titleX = iconX + iconSize + 6;
        // Big title when the space between icon and search field fits it
        Component header = Component.translatable("skyme.patchNotes.title");
        // Scaled text is twice as wide, so the large title needs double its width plus 6 pixels
        // before the search bar.
        boolean big = searchX - titleX >= font.width(header) * 2 + 6;
        graphics.pose().pushMatrix();
        // Translating before scaling makes the doubled title grow from its own origin, not from
        // the screen corner.
        graphics.pose().translate(titleX, panelY + (big ? 8 : 10));
        if (big) graphics.pose().scale(2.0F, 2.0F);
        graphics.text(font, header, 0, 0, SkyMeUi.ACCENT, false);
        graphics.pose().popMatrix();
        Component subtitle = Component.translatable("skyme.patchNotes.subtitle",
            versions.size(), Versions.core(SkyMe.VERSION));
        graphics.text(font, fit(subtitle, searchX - titleX - 4),
            titleX, panelY + (big ? 27 : 23), SkyMeUi.TEXT_MUTED, false);
        // Painted before `super` so the edit box text lands on this background; the brighter tone
        // shows focus.
        SkyMeUi.inset(graphics, searchX, searchY, searchWidth, 16,
            searchBox != null && searchBox.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);

        extractFilterChips(graphics, mouseX, mouseY);

        // Footer: the standard button rail, plus a quiet match count.
        int footerY = panelY + panelHeight - PAD - BUTTON_HEIGHT;
        Component count;
        // Without a query and with every kind shown, the footer names the installed version;
        // otherwise it reports how many entries matched.
        if (query().isEmpty() && shownKinds.size() == PatchNotes.Kind.values().length) {
            count = Component.translatable("skyme.patchNotes.footer",
                Versions.core(SkyMe.VERSION));
        } else {
            count = Component.translatable("skyme.patchNotes.matches", matchCount);
        }
        // The 72 pixels left clear are the 64-pixel Done button plus an 8-pixel gap.
        graphics.text(font, fit(count, panelWidth - PAD * 2 - 72),
            panelX + PAD + 2, footerY + 6, SkyMeUi.TEXT_MUTED, false);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        if (sidebar) extractSidebar(graphics, mouseX, mouseY);
        extractContent(graphics, mouseX, mouseY);
    }

    private void extractFilterChips(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean all = shownKinds.size() == PatchNotes.Kind.values().length;
        for (FilterChip chip : filterChips) {
            // "All" is lit only with every kind shown, and a kind chip only while filtering and
            // included, so the unfiltered state lights just "All".
            boolean active = chip.kind() == null ? all : !all && shownKinds.contains(chip.kind());
            boolean hover = over(mouseX, mouseY, chip.x(), chip.y(), chip.width(), FILTER_HEIGHT);
            int tone = chip.kind() == null ? SkyMeUi.ACCENT : chip.kind().color();
            if (active) {
                SkyMeUi.roundedFill(graphics, chip.x(), chip.y(), chip.width(), FILTER_HEIGHT, tone);
            } else {
                // An inactive chip is a rounded fill in the border or hover tone, with an inner
                // fill 1 pixel smaller on every side, leaving a thin outline.
                SkyMeUi.roundedFill(graphics, chip.x(), chip.y(), chip.width(), FILTER_HEIGHT,
                    hover ? tone : SkyMeUi.PANEL_BORDER);
                graphics.fill(chip.x() + 1, chip.y() + 1, chip.x() + chip.width() - 1,
                    chip.y() + FILTER_HEIGHT - 1, hover ? SkyMeUi.HOVER : SkyMeUi.PANEL_RAISED);
            }
            int textColor = active ? PatchNotes.Kind.chipText()
                : chip.kind() == null ? SkyMeUi.TEXT : tone;
            graphics.text(font, chip.label(), chip.x() + 5, chip.y() + 3, textColor, false);
        }
    }

    private void extractSidebar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int viewHeight = bodyBottom - bodyTop;
        SkyMeUi.inset(graphics, sidebarX, bodyTop, SIDEBAR_WIDTH, viewHeight,
            SkyMeUi.pick(SkyMeUi.PANEL_RAISED, SkyMeUi.INSET));
        int active = activeCard();
        String installed = Versions.core(SkyMe.VERSION);
        // Rows scroll under this clip, so partly visible rows stay inside the inset frame.
        graphics.enableScissor(sidebarX + 1, bodyTop + 1,
            sidebarX + SIDEBAR_WIDTH - 1, bodyBottom - 1);
        for (int i = 0; i < cards.size(); i++) {
            // Rows start 2 pixels below the body top; `mouseClicked` inverts this same formula.
            int rowTop = bodyTop + 2 + i * SIDEBAR_ROW - (int) sidebarScroll;
            if (rowTop + SIDEBAR_ROW < bodyTop || rowTop > bodyBottom) continue;
            PatchNotes.Version version = cards.get(i).version();
            // Hover counts only on the visible part of a row, so a half-clipped row cannot light
            // up from outside the frame.
            boolean hover = mouseY >= Math.max(rowTop, bodyTop)
                && mouseY < Math.min(rowTop + SIDEBAR_ROW, bodyBottom)
                && mouseX >= sidebarX && mouseX < sidebarX + SIDEBAR_WIDTH;
            if (i == active) {
                graphics.fill(sidebarX + 2, rowTop, sidebarX + SIDEBAR_WIDTH - 2,
                    rowTop + SIDEBAR_ROW - 1, SkyMeUi.withAlpha(SkyMeUi.ACCENT, 64));
                graphics.fill(sidebarX + 2, rowTop, sidebarX + 4, rowTop + SIDEBAR_ROW - 1,
                    SkyMeUi.ACCENT);
            } else if (hover) {
                graphics.fill(sidebarX + 2, rowTop, sidebarX + SIDEBAR_WIDTH - 2,
                    rowTop + SIDEBAR_ROW - 1, SkyMeUi.withAlpha(SkyMeUi.ACCENT, 32));
            }
            int number = i == active ? SkyMeUi.pick(SkyMeUi.TEXT, SkyMeUi.TEXT_ON_DARK)
                : SkyMeUi.pick(SkyMeUi.TEXT, SkyMeUi.TEXT_MUTED);
            graphics.text(font, "v" + version.version(), sidebarX + 7, rowTop + 3,
                hover ? SkyMeUi.ACCENT : number, false);
            if (version.version().equals(installed)) {
                graphics.text(font, "\u25cf", sidebarX + SIDEBAR_WIDTH - 10, rowTop + 3, SkyMeUi.GOOD, false);
            }
            if (hover && mouseY >= bodyTop && mouseY < bodyBottom) {
                // Released versions show their local date and time; unreleased ones fall back to
                // their headline.
                Component tip = version.released() == null
                    ? Component.literal(version.headline())
                    : Component.literal(version.localDate() + " \u00b7 " + version.localTime());
                graphics.setTooltipForNextFrame(font, tip, mouseX, mouseY);
            }
        }
        graphics.disableScissor();
        // The track spans the whole row list, so the thumb shows the timeline's position.
        if (sidebarMaxScroll > 0) {
            scrollBar(graphics, sidebarX + SIDEBAR_WIDTH - 3, sidebarScroll,
                sidebarMaxScroll, cards.size() * SIDEBAR_ROW, false);
        }
    }

    private void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Adding this to a content-space y gives a screen y.
        int offset = bodyTop - (int) scroll;

        if (cards.isEmpty()) {
            // "Missing" means no versions were loaded at all; otherwise the filters or the search
            // removed every card.
            Component empty = versions.isEmpty()
                ? Component.translatable("skyme.patchNotes.missing")
                : Component.translatable("skyme.patchNotes.noResults", search.trim());
            graphics.text(font, fit(empty, contentWidth), contentX + 4, bodyTop + 8, SkyMeUi.TEXT_MUTED, false);
            return;
        }

        graphics.enableScissor(contentX, bodyTop, contentX + contentWidth + 5, bodyBottom);
        for (Card card : cards) {
            int top = offset + card.top();
            int bottom = offset + card.bottom();
            // Cards wholly above or below the body are skipped.
            if (bottom < bodyTop || top > bodyBottom) continue;
            // Same outline trick as the filter chips, plus a 2-pixel stripe on the left that is
            // brighter on the latest card.
            SkyMeUi.roundedFill(graphics, contentX, top, contentWidth, bottom - top,
                card.latest() ? SkyMeUi.ACCENT_DIM : SkyMeUi.PANEL_BORDER);
            graphics.fill(contentX + 1, top + 1, contentX + contentWidth - 1, bottom - 1, SkyMeUi.PANEL_RAISED);
            graphics.fill(contentX + 1, top + 1, contentX + 3, bottom - 1,
                card.latest() ? SkyMeUi.ACCENT : SkyMeUi.ACCENT_DIM);

            PatchNotes.Version version = card.version();
            int titleY = top + CARD_PAD;
            Component title = Component.literal("v" + version.version()).withStyle(ChatFormatting.BOLD);
            graphics.text(font, title, contentX + CARD_PAD, titleY, SkyMeUi.ACCENT, false);
            int badgeX = contentX + CARD_PAD + font.width(title) + 5;
            if (card.latest()) {
                // The badge position advances by what `pill` returns plus 3, so the installed
                // badge follows the latest one.
                badgeX += SkyMeUi.pill(graphics, font, Component.translatable("skyme.patchNotes.latest"),
                    badgeX, titleY - 2, SkyMeUi.ACCENT, PatchNotes.Kind.chipText()) + 3;
            }
            if (card.installed()) {
                SkyMeUi.pill(graphics, font, Component.translatable("skyme.patchNotes.installed"),
                    badgeX, titleY - 2, SkyMeUi.GOOD, PatchNotes.Kind.chipText());
            }
            Component date = dateText(version);
            int dateWidth = font.width(date);
            // Drop the date when it would collide with the badges left of it.
            if (dateWidth <= contentWidth - CARD_PAD * 2 - (badgeX - contentX) - 50) {
                graphics.text(font, date, contentX + contentWidth - CARD_PAD - dateWidth, titleY, SkyMeUi.TEXT_MUTED, false);
            }
        }

        for (Chip chip : chips) {
            int y = offset + chip.y();
            if (y + CHIP_HEIGHT < bodyTop || y > bodyBottom) continue;
            if (chip.bullet()) {
                graphics.text(font, "\u2022", contentX + chip.x(), y, chip.kind().color(), false);
            } else {
                // A group chip reads symbol, kind label and entry count, and is sized to that text
                // plus 8.
                Component label = Component.literal(chip.kind().symbol + " ")
                    .append(chip.kind().label()).append(" " + chip.count());
                int chipWidth = font.width(label) + 8;
                SkyMeUi.roundedFill(graphics, contentX + chip.x(), y, chipWidth, CHIP_HEIGHT, chip.kind().color());
                graphics.text(font, label, contentX + chip.x() + 4, y + 2, PatchNotes.Kind.chipText(), false);
            }
        }
        for (TextLine line : lines) {
            int y = offset + line.y();
            // Lines are culled separately from cards, since a tall card can be only partly
            // visible.
            if (y + LINE < bodyTop || y > bodyBottom) continue;
            graphics.text(font, line.text(), contentX + line.x(), y, line.color(), false);
        }
        graphics.disableScissor();

        if (maxScroll > 0) {
            scrollBar(graphics, contentX + contentWidth + 2, scroll, maxScroll, contentHeight, draggingThumb);
        }
    }

    private Component dateText(PatchNotes.Version version) {
        if (version.released() == null) {
            // Versions without a release time show no date at all.
            return Component.empty();
        }
        MutableComponent text = Component.literal(
            version.localDate() + " \u00b7 " + version.localTime());
        Component relative = version.relative(today);
        // The relative phrase is added only when `version.relative` returns one for today.
        if (relative != null) text.append(" \u00b7 ").append(relative);
        return text;
    }

    /**
     * A 2-pixel scrollbar: colored thumb on a subtle track, brighter
     * while dragged.
     */
    private void scrollBar(GuiGraphicsExtractor graphics, int x, double value, int max,
                           int total, boolean dragging) {
        int viewHeight = bodyBottom - bodyTop;
        // The thumb is the visible share of the track, but never under 14 pixels. Example: a
        // 300-pixel view over 900 pixels of content gives 300 * 300 / 900 = 100. The max in the
        // divisor keeps the thumb no taller than the view when the content is short.
        int thumb = Math.max(14, viewHeight * viewHeight / Math.max(viewHeight, total));
        // Callers draw the bar only when `max` is above 0, so this division is always defined.
        // Example: value 300 of 600 puts the thumb (300 - 100) * 0.5 = 100 pixels down.
        int thumbTop = bodyTop + (int) ((viewHeight - thumb) * (value / max));
        graphics.fill(x, bodyTop, x + 2, bodyBottom, SkyMeUi.withAlpha(SkyMeUi.PANEL_BORDER, 128));
        graphics.fill(x, thumbTop, x + 2, thumbTop + thumb,
            dragging ? SkyMeUi.ACCENT : SkyMeUi.ACCENT_DIM);
    }

    /** Cuts the text to the given width and ends it with an ellipsis. */
    private Component fit(Component text, int maxWidth) {
        // Text that fits is returned with its styling intact.
        if (font.width(text) <= maxWidth) return text;
        // Clipping works on the plain string, so the shortened result loses any styling, and room
        // is kept for the ellipsis.
        String clipped = font.plainSubstrByWidth(text.getString(),
            Math.max(0, maxWidth - font.width("\u2026")));
        return Component.literal(clipped + "\u2026");
    }

    // ------------------------------------------------------------------
    // Input.
    // ------------------------------------------------------------------

    private static boolean over(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Half-open on both axes, so adjacent chips or rows never share an edge pixel.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** The wheel goes to the side the cursor is over. */
    private boolean overContent(double mouseX, double mouseY) {
        // The extra 6 pixels take in the scrollbar gutter right of the cards.
        return over(mouseX, mouseY, contentX, bodyTop, contentWidth + 6, bodyBottom - bodyTop);
    }

    private boolean overSidebar(double mouseX, double mouseY) {
        return sidebar && over(mouseX, mouseY, sidebarX, bodyTop, SIDEBAR_WIDTH, bodyBottom - bodyTop);
    }

    private void toggleKind(PatchNotes.@Nullable Kind kind) {
        boolean all = shownKinds.size() == PatchNotes.Kind.values().length;
        // Both the "All" chip and re-clicking the sole shown kind restore every kind. From the
        // full set a click isolates that one kind; while filtering, a click adds or removes it.
        // Removal is only reached with two or more kinds shown, so the set never empties.
        if (kind == null || (!all && shownKinds.size() == 1 && shownKinds.contains(kind))) {
            shownKinds.addAll(EnumSet.allOf(PatchNotes.Kind.class)); // "All" and re-selecting the only kind reset
        } else if (all) {
            shownKinds.clear();
            shownKinds.add(kind); // "only this kind"
        } else if (!shownKinds.remove(kind)) {
            shownKinds.add(kind); // Toggle in a multi-selection.
        }
        // Filtering changes every card position, so the list restarts at the top.
        scroll = 0;
        rebuild();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            double mouseX = event.x();
            double mouseY = event.y();
            // Filter chips are hit-tested first and take any left click that lands on them.
            for (FilterChip chip : filterChips) {
                if (over(mouseX, mouseY, chip.x(), chip.y(), chip.width(), FILTER_HEIGHT)) {
                    toggleKind(chip.kind());
                    return true;
                }
            }
            if (overSidebar(mouseX, mouseY)) {
                // Inverts the row placement of `extractSidebar`. Example: a click 30 pixels below
                // `bodyTop` with no timeline scroll gives (30 - 2) / 13, which is row 2.
                int row = (int) ((mouseY - bodyTop - 2 + sidebarScroll) / SIDEBAR_ROW);
                if (row >= 0 && row < cards.size()) {
                    scroll = Mth.clamp(cards.get(row).top(), 0, maxScroll);
                    return true;
                }
            }
            int viewHeight = bodyBottom - bodyTop;
            // A press in the 6-pixel gutter right of the cards starts a thumb drag and jumps the
            // thumb under the cursor at once.
            if (maxScroll > 0
                && over(mouseX, mouseY, contentX + contentWidth, bodyTop, 6, viewHeight)) {
                draggingThumb = true;
                scrollToMouse(mouseY);
                return true;
            }
            // The search box accepts a click anywhere in its bar.
            if (searchBox != null && over(mouseX, mouseY, searchX, searchY, searchWidth, 16)
                && !searchBox.isMouseOver(mouseX, mouseY)) {
                setFocused(searchBox);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingThumb) {
            scrollToMouse(event.y());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Released on every button release, even ones that began elsewhere, so a drag can never
        // stick.
        draggingThumb = false;
        return super.mouseReleased(event);
    }

    private void scrollToMouse(double mouseY) {
        int viewHeight = bodyBottom - bodyTop;
        // Uses the same thumb size as `scrollBar` and centers the thumb on the cursor. Example:
        // view 300 and thumb 100 with the cursor 150 pixels down give (150 - 50) / 200 = 0.5, so
        // scroll is 300 of 600. The max(1) covers a thumb that fills the view.
        int thumb = Math.max(14, viewHeight * viewHeight / Math.max(viewHeight, contentHeight));
        double at = (mouseY - bodyTop - thumb / 2.0) / Math.max(1, viewHeight - thumb);
        scroll = Mth.clamp(at * maxScroll, 0, maxScroll);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Over a scrollable timeline the wheel moves three rows, 39 pixels, per notch.
        if (scrollY != 0 && overSidebar(mouseX, mouseY) && sidebarMaxScroll > 0) {
            sidebarScroll = Mth.clamp(sidebarScroll - scrollY * SIDEBAR_ROW * 3, 0, sidebarMaxScroll);
            return true;
        }
        // Anywhere outside the timeline, the header included, the wheel scrolls the cards; over a
        // timeline that cannot scroll it falls through to `super` instead.
        if (scrollY != 0 && maxScroll > 0 && (overContent(mouseX, mouseY) || !overSidebar(mouseX, mouseY))) {
            scrollBy(-scrollY * SCROLL_STEP);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Wheel and key scrolling go through here, so the timeline follows the active card; thumb
     * drags and timeline clicks set `scroll` directly.
     */
    private void scrollBy(double delta) {
        scroll = Mth.clamp(scroll + delta, 0, maxScroll);
        int active = activeCard();
        if (active >= 0) showInSidebar(active);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // A focused search box owns its navigation keys (e.g. Home).
        if (getFocused() == searchBox && searchBox != null && searchBox.isFocused()) {
            return super.keyPressed(event);
        }
        // A page is the body height less 20 pixels, so a little of the previous view stays on
        // screen.
        int page = bodyBottom - bodyTop - 20;
        switch (event.key()) {
            case GLFW.GLFW_KEY_HOME -> {
                // Subtracting the current offset lands exactly at 0; End adds the full range and
                // the clamp stops it at `maxScroll`.
                scrollBy(-scroll);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                scrollBy(maxScroll);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_UP -> {
                scrollBy(-page);
                return true;
            }
            // Space pages down here, which is why `charTyped` does not send it to the search box.
            case GLFW.GLFW_KEY_PAGE_DOWN, GLFW.GLFW_KEY_SPACE -> {
                scrollBy(page);
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                scrollBy(-20);
                return true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                scrollBy(20);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typing anywhere starts a search.
        if (getFocused() == null && searchBox != null && event.codepoint() != ' ') {
            setFocused(searchBox);
        }
        return super.charTyped(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }

    @Override
    public void onClose() {
        // Hands back the screen that opened this one, which may be null.
        minecraft.gui.setScreen(parent);
    }

    // ------------------------------------------------------------------
    // Test seams.
    // ------------------------------------------------------------------

    public int cardCountForTesting() {
        return cards.size();
    }

    public int changeCountForTesting() {
        // Counts change entries, not cards.
        return matchCount;
    }

    public double scrollForTesting() {
        return scroll;
    }

    public int maxScrollForTesting() {
        return maxScroll;
    }

    public @Nullable String activeVersionForTesting() {
        int active = activeCard();
        return active < 0 ? null : cards.get(active).version().version();
    }

    /** Drives the search exactly like the box's responder does. */
    public void setSearchForTesting(String text) {
        // Setting the value fires the responder attached in `init`, so search, scroll reset and
        // rebuild happen as if typed.
        if (searchBox != null) searchBox.setValue(text);
    }

    /** Leaves exactly one kind shown; {@code null} re-shows all. */
    public void showOnlyForTesting(PatchNotes.@Nullable Kind kind) {
        // Resetting first puts every kind back; toggling a kind from that full state isolates it.
        toggleKind(null);
        if (kind != null) toggleKind(kind);
    }

    /** The center of the content column's viewport, for synthetic input. */
    public int[] contentCenterForTesting() {
        return new int[] {contentX + contentWidth / 2, (bodyTop + bodyBottom) / 2};
    }

    /**
     * The sidebar row of a version scrolled into view, for a synthetic
     * click; {@code null} when that version has no card or the sidebar
     * folds away.
     */
    public int @Nullable [] sidebarRowCenterForTesting(String version) {
        // Calling `showInSidebar` scrolls the timeline as a side effect, so the returned point is
        // computed with the same formula `extractSidebar` uses.
        if (!sidebar) return null;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).version().version().equals(version)) {
                showInSidebar(i);
                return new int[] {sidebarX + SIDEBAR_WIDTH / 2,
                    bodyTop + 2 + i * SIDEBAR_ROW - (int) sidebarScroll + SIDEBAR_ROW / 2};
            }
        }
        return null;
    }
}
