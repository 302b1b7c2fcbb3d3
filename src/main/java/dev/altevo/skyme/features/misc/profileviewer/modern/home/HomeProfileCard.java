/*
 * Builds the home page's player card from SkyBlock profile JSON and draws it as seven fixed rows:
 * player, status, guild, socials, weight, SkyBlock level and bank. The constructor reads leveling,
 * emblem unlocks, bank balances and banking transactions into fields once, while rank, status,
 * guild and socials come from HomeLive and both weights from HomeWeight each time the card is
 * drawn. Each render rebuilds the list of clickable rectangles, and mouseClicked tests a left
 * click against the ones from the latest render, so nothing is clickable until render has run.
 * Clicking the weight row flips a static flag shared by every card. Clicking a social badge either
 * opens a confirm-link screen or copies the value, which shows "Copied" for two seconds.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.home;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerTextWidget;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.ui.SkyMeUi;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Player identity and the live status block (rank, Hypixel status, guild,
 * socials, weights, SkyBlock level with emblems, bank).
 *
 * <p>The weight row toggles between Senither and Lily on click.</p>
 */
public final class HomeProfileCard {
    /**
     * Inner padding of the card, in GUI units, used for both the left inset and the right inset.
     */
    private static final int PAD = 5;
    /**
     * Height of one row, and the step between rows; height() and every hit rectangle depend on it.
     */
    private static final int LINE = 11;
    /**
     * Used only by bankTooltip, after each transaction's epoch-millisecond time is converted to
     * the system default zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm", Locale.ENGLISH);

    // Session-level: once you click it to Lily, it stays Lily. Static so the
    // choice survives switching profiles. Default is Senither.
    private static boolean lily;

    /**
     * Supplies rank, status, guild and socials at draw time; its lines carry a state, text, color
     * and tooltip.
     */
    private final HomeLive live;
    private final HomeWeight weight;
    private final String playerName;
    /**
     * Raw leveling XP, or -1 when the member has none; the shown level is this divided by 100.
     */
    private final int levelXp;
    /**
     * Number of distinct emblem ids gathered by the constructor.
     */
    private final int emblemsUnlocked;
    private final @Nullable String selectedEmblem;
    /**
     * True whenever the profile has a banking object, even if it lists no transactions.
     */
    private final boolean bankApi;
    private final double coopBank;
    /**
     * -1 when the member has no personal bank account; such a value hides the personal part of the
     * bank row and tooltip.
     */
    private final double personalBank;
    private final boolean coop;
    /**
     * Sorted newest first by the constructor; bankTooltip shows at most the first seven.
     */
    private final List<Transaction> transactions = new ArrayList<>();
    /**
     * Clickable areas from the latest render, in the order they were drawn.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Epoch milliseconds of the last clipboard copy; render shows "Copied" for 2000 ms after it.
     */
    private long copiedAt;

    public HomeProfileCard(JsonObject root,
                           JsonObject member,
                           ProfileViewerTextWidget textWidget,
                           HomeLive live,
                           HomeWeight weight,
                           String playerName) {
        this.live = live;
        this.weight = weight;
        this.playerName = playerName;
        // A missing value gives -1, which every later use treats as unknown. Example: 4537 XP is
        // level 45, with 37 of 100 XP toward level 46.
        this.levelXp = (int) PvJson.getLong(member, "leveling.experience", -1L);
        JsonObject leveling = PvJson.object(member, "leveling");
        // Emblem unlocks land in a handful of places depending on the member.
        Set<String> emblems = new LinkedHashSet<>();
        // All three fields go into one LinkedHashSet, so an id listed in more than one field
        // counts only once.
        for (String field : List.of("emblem_unlocks", "unlocked_emblems", "emblems")) {
            addIds(emblems, leveling != null ? leveling.get(field) : null);
        }
        // Only string entries whose upper-cased text contains EMBLEM or SYMBOL count. They are
        // stored upper-cased, so they merge with the earlier ids only when the casing already
        // matches.
        for (JsonElement element : PvJson.array(leveling, "completed_tasks")) {
            if (element.isJsonPrimitive()) {
                String task = element.getAsString().toUpperCase(Locale.ROOT);
                if (task.contains("EMBLEM") || task.contains("SYMBOL")) {
                    emblems.add(task);
                }
            }
        }
        this.emblemsUnlocked = emblems.size();
        // selected_symbol wins; selected_emblem is read only when it is null or blank, and a blank
        // result becomes null.
        String selected = PvJson.getString(leveling, "selected_symbol");
        if (selected == null || selected.isBlank()) {
            selected = PvJson.getString(leveling, "selected_emblem");
        }
        this.selectedEmblem = selected == null || selected.isBlank() ? null : selected;

        JsonObject banking = PvJson.object(root, "banking");
        this.bankApi = banking != null;
        // The co-op balance is taken from the text widget, not from the banking object read here.
        this.coopBank = textWidget.bank();
        this.personalBank = PvJson.getDouble(member, "profile.bank_account", -1.0d);
        // Co-op means the members object has more than one entry; a missing or non-object members
        // value gives false.
        this.coop = root.get("members") instanceof JsonObject m && m.size() > 1;
        for (JsonElement element : PvJson.array(banking, "transactions")) {
            if (element instanceof JsonObject tx) {
                // String.valueOf turns a missing name into the text "null", which is mapped to an
                // empty name below. The regex removes each § together with the character after it,
                // so "§aBob" becomes "Bob".
                String name = String.valueOf(PvJson.getString(tx, "initiator_name")).replaceAll("§.", "").trim();
                transactions.add(new Transaction(
                        String.valueOf(PvJson.getString(tx, "action")),
                        PvJson.getDouble(tx, "amount", 0.0d),
                        name.equals("null") ? "" : name,
                        PvJson.getLong(tx, "timestamp", 0L)));
            }
        }
        // Newest first; transactions without a timestamp get 0 and sink to the end.
        transactions.sort((a, b) -> Long.compare(b.time(), a.time()));
    }

    /** A Hypixel unlock field is either an array of ids, or a map keyed by id. */
    private static void addIds(Set<String> target, @Nullable JsonElement value) {
        // Array elements count when they are primitives, or objects that have an "id" string;
        // anything else is ignored.
        if (value instanceof JsonArray array) {
            for (JsonElement element : array) {
                if (element.isJsonPrimitive()) {
                    target.add(element.getAsString());
                } else if (element instanceof JsonObject obj && PvJson.getString(obj, "id") != null) {
                    target.add(PvJson.getString(obj, "id"));
                }
            }
        } else if (value instanceof JsonObject map) {
            for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
                // Map entries are skipped only when their value is the boolean false. Example:
                // {"A":true,"B":false,"C":3} adds A and C.
                boolean falsy = entry.getValue().isJsonPrimitive()
                        && entry.getValue().getAsJsonPrimitive().isBoolean()
                        && !entry.getValue().getAsBoolean();
                if (!falsy) {
                    target.add(entry.getKey());
                }
            }
        }
    }

    private int rows() {
        // Fixed count; height() and the render layout both assume exactly these seven rows.
        return 7; // player, status, guild, socials, weight, level, bank
    }

    public int height(int width) {
        // Width is ignored: 17 + 7 × 11 + 2 + 5 = 101.
        return 17 + rows() * LINE + 2 + PAD;
    }

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int ox, int oy, int width) {
        // Cleared each frame, so only areas drawn this frame can be clicked and a resized card
        // never leaves stale rectangles.
        hits.clear();
        PvKit.card(graphics, ox, oy, width, height(width));
        PvKit.label(graphics, "Player", ox + PAD, oy + PAD, true);
        int rx = ox + PAD;
        int rw = width - PAD * 2;
        // The first row starts 12 below the "Player" label.
        int row = oy + PAD + 12;

        HomeLive.Line rank = live.rank();
        Component rankPart = live.rankPrefix();
        // With a rank prefix the name always takes nameColor. Without one it takes nameColor only
        // when the rank is READY, otherwise light grey. The mask drops alpha, because withColor
        // takes RGB.
        MutableComponent playerRow = rankPart != null
                ? Component.empty().append(rankPart)
                        .append(Component.literal(playerName).withColor(live.nameColor() & 0xFFFFFF))
                : Component.literal(playerName).withColor((rank.state() == HomeLive.State.READY
                        ? live.nameColor() : 0xFFE6EAF0) & 0xFFFFFF);
        PvKit.icon(graphics, new ItemStack(Items.NAME_TAG), rx, row - 1, 9);
        PvKit.text(graphics, playerRow, rx + 12, row, 0xFFE6EAF0);
        // While the rank isn't READY, its text is shown at the right edge of the name row.
        if (rank.state() != HomeLive.State.READY) {
            PvKit.textRight(graphics, rank.text(), rx + rw, row, rank.color());
        }
        // The hover area reaches 3 units past the row on each side, the same rectangle the weight
        // row uses for its click area.
        if (PvKit.hovered(mouseX, mouseY, rx - 3, row - 1, rw + 6, LINE)) {
            PvKit.tooltip(graphics, rank.tooltip(), mouseX, mouseY);
        }
        row += LINE;

        // Status + guild.
        row = liveRow(graphics, mouseX, mouseY, rx, row, rw, new ItemStack(Items.CLOCK), "Status", live.status());
        row = liveRow(graphics, mouseX, mouseY, rx, row, rw, new ItemStack(Items.BELL), "Guild", live.guild());

        // Socials.
        PvKit.icon(graphics, new ItemStack(Items.WRITABLE_BOOK), rx, row - 1, 9);
        graphics.text(PvKit.font(), "Socials", rx + 13, row, 0xFFA3ACB9, false);
        List<HomeLive.Social> socials = live.socials();
        // Badges start 6 units after the "Socials" label.
        int cx = rx + 13 + PvKit.font().width("Socials") + 6;
        // While player data isn't READY, this row shows the rank line's text and tooltip in place
        // of badges.
        if (live.playerState() != HomeLive.State.READY) {
            HomeLive.Line lost = live.rank();
            PvKit.textRight(graphics, lost.text(), rx + rw, row, 0xFFA3ACB9);
            if (PvKit.hovered(mouseX, mouseY, rx - 3, row - 1, rw + 6, LINE)) {
                PvKit.tooltip(graphics, lost.tooltip(), mouseX, mouseY);
            }
        } else if (socials.isEmpty()) {
            PvKit.textRight(graphics, "None linked", rx + rw, row, 0xFFA3ACB9);
        } else {
            for (HomeLive.Social social : socials) {
                String short_ = shortName(social.key());
                int bw = PvKit.font().width(short_) + 6;
                // The first badge that would pass the right edge stops the loop, so it and every
                // later social get no badge and no click area.
                if (cx + bw > rx + rw) {
                    break;
                }
                boolean hovered = PvKit.hovered(mouseX, mouseY, cx, row - 2, bw, LINE);
                SkyMeUi.roundedFill(graphics, cx, row - 2, bw, LINE, hovered ? 0xFF262C37 : 0xFF181C23);
                if (hovered) {
                    graphics.outline(cx, row - 2, bw, LINE, SkyMeUi.ACCENT);
                }
                graphics.text(PvKit.font(), short_, cx + 3, row, socialColor(social.key()), true);
                if (hovered) {
                    PvKit.tooltip(graphics, socialTooltip(social), mouseX, mouseY);
                }
                // The click area matches the drawn badge; clicks go through openSocial.
                hits.add(new Hit(cx, row - 2, bw, LINE, () -> openSocial(social)));
                cx += bw + 3;
            }
        }
        row += LINE;

        // Weight (toggles) + level (folds in emblems).
        HomeWeight.Result w = lily ? weight.lily() : weight.senither();
        // A null result shows the unavailable reason in place of total and stage.
        String value = w == null
                ? weight.unavailableReason()
                : PvKit.full(Math.round(w.total())) + " " + w.stage();
        boolean weightHover = PvKit.statRow(graphics, new ItemStack(Items.ANVIL),
                (lily ? "Lily" : "Senither") + " Weight", PvKit.fit(value, rw / 2 + 10),
                w == null ? 0xFFA3ACB9 : w.stageColor(), rx, row, rw, mouseX, mouseY);
        if (weightHover) {
            // Copies the tooltip into a new list so the click hint can be appended.
            List<Component> tip = new ArrayList<>(w != null ? w.tooltip()
                    : List.of(Component.literal(weight.unavailableReason()).withStyle(ChatFormatting.GRAY)));
            tip.add(Component.literal("Click: show " + (lily ? "Senither" : "Lily") + " weight")
                    .withStyle(ChatFormatting.DARK_GRAY));
            PvKit.tooltip(graphics, tip, mouseX, mouseY);
        }
        // The click area spans the whole row and is added whether or not the row is hovered.
        hits.add(new Hit(rx - 3, row - 1, rw + 6, LINE, () -> lily = !lily));
        row += LINE;

        // Example: 4537 XP with a selected emblem gives "45 · " and the prettified emblem; -1
        // gives an en dash.
        String levelValue = levelXp >= 0
                ? (levelXp / 100) + (selectedEmblem != null ? " \u00b7 " + HomeLive.pretty(selectedEmblem) : "")
                : "\u2013";
        if (PvKit.statRow(graphics, new ItemStack(Items.EXPERIENCE_BOTTLE), "SkyBlock Level",
                PvKit.fit(levelValue, rw / 2 + 10), levelXp >= 0 ? PvKit.levelColor(levelXp / 100) : 0xFFA3ACB9,
                rx, row, rw, mouseX, mouseY)) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(levelXp >= 0
                    ? "SkyBlock Level " + (levelXp / 100)
                    : "SkyBlock Level unknown \u2013 Hypixel didn't send it").withStyle(ChatFormatting.AQUA));
            if (levelXp >= 0) {
                // With 4537 XP this reads "37 / 100 XP to level 46".
                tip.add(Component.literal((levelXp % 100) + " / 100 XP to level " + (levelXp / 100 + 1))
                        .withStyle(ChatFormatting.GRAY));
            }
            tip.add(Component.literal("Emblems unlocked: " + emblemsUnlocked).withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal("Selected emblem: " + (selectedEmblem != null ? HomeLive.pretty(selectedEmblem) : "none"))
                    .withStyle(ChatFormatting.GRAY));
            PvKit.tooltip(graphics, tip, mouseX, mouseY);
        }
        row += LINE;

        // Compact co-op balance, followed by the personal balance when it is 0 or more; "API off"
        // when there is no banking object.
        String bankValue = bankApi
                ? PvKit.compact(coopBank) + (personalBank >= 0 ? " \u00b7 " + PvKit.compact(personalBank) + " personal" : "")
                : "API off";
        if (PvKit.statRow(graphics, PvSkulls.PIGGY_BANK, "Bank", PvKit.fit(bankValue, rw / 2 + 20),
                bankApi ? 0xFFFFAA00 : 0xFFA3ACB9, rx, row, rw, mouseX, mouseY)) {
            PvKit.tooltip(graphics, bankTooltip(), mouseX, mouseY);
        }

        // Drawn last, at the card's top-right corner, for two seconds after a copy.
        if (System.currentTimeMillis() - copiedAt < 2000L) {
            PvKit.textRight(graphics, "Copied", ox + width - PAD, oy + PAD, 0xFF55FF55);
        }
    }

    private int liveRow(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int row, int width,
                        ItemStack icon, String label, HomeLive.Line line) {
        // Only a READY Status row gets the 4×4 dot beside its label. It is green when the line's
        // color is exactly that green, grey when the text is "Hidden", and red otherwise.
        if (line.state() == HomeLive.State.READY && label.equals("Status")) {
            int dot = line.color() == 0xFF55FF55 ? 0xFF55FF55
                    : line.text().equals("Hidden") ? 0xFF8A8F99 : 0xFFFF5555;
            graphics.fill(x + 13 + PvKit.font().width(label) + 4, row + 2, x + 13 + PvKit.font().width(label) + 8, row + 6, dot);
        }
        // The value is fitted into the row width less the label width and 30 units.
        if (PvKit.statRow(graphics, icon, label, PvKit.fit(line.text(), width - PvKit.font().width(label) - 30),
                line.color(), x, row, width, mouseX, mouseY)) {
            PvKit.tooltip(graphics, line.tooltip(), mouseX, mouseY);
        }
        return row + LINE;
    }

    private List<Component> bankTooltip() {
        List<Component> tip = new ArrayList<>();
        // With no banking object, only this single note is shown.
        if (!bankApi) {
            tip.add(Component.literal("The player's Banking API is off").withStyle(ChatFormatting.GRAY));
            return tip;
        }
        // "Co-op bank" is used when the profile has more than one member.
        tip.add(Component.literal((coop ? "Co-op bank: " : "Bank: ") + PvKit.full(coopBank) + " coins")
                .withStyle(ChatFormatting.GOLD));
        if (personalBank >= 0) {
            tip.add(Component.literal("Personal bank: " + PvKit.full(personalBank) + " coins")
                    .withStyle(ChatFormatting.GOLD));
        }
        tip.add(Component.empty());
        if (transactions.isEmpty()) {
            tip.add(Component.literal("No recent transactions").withStyle(ChatFormatting.DARK_GRAY));
            return tip;
        }
        tip.add(Component.literal("Recent transactions").withStyle(ChatFormatting.WHITE));
        // At most the seven newest transactions, relying on the constructor's sort.
        for (Transaction tx : transactions.subList(0, Math.min(7, transactions.size()))) {
            // Any action other than WITHDRAW, in any case, counts as a deposit, including a
            // missing action read as "null".
            boolean deposit = !tx.action().equalsIgnoreCase("WITHDRAW");
            // A zero timestamp gives no date and no relative age.
            String when = tx.time() > 0
                    ? DATE.format(Instant.ofEpochMilli(tx.time()).atZone(ZoneId.systemDefault())) + " (" + HomeLive.ago(tx.time()) + ")"
                    : "";
            tip.add(Component.literal(deposit ? "+" : "-").withStyle(deposit ? ChatFormatting.GREEN : ChatFormatting.RED)
                    .append(Component.literal(PvKit.compact(tx.amount())).withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(tx.who().isEmpty() ? "" : " " + tx.who()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(when.isEmpty() ? "" : " " + when).withStyle(ChatFormatting.DARK_GRAY)));
        }
        return tip;
    }

    private static String shortName(String key) {
        // Unknown keys are shown as they are.
        return switch (key) {
            case "DISCORD" -> "DC";
            case "TWITCH" -> "Twitch";
            case "YOUTUBE" -> "YT";
            case "TWITTER" -> "X";
            case "INSTAGRAM" -> "IG";
            case "TIKTOK" -> "TT";
            case "HYPIXEL" -> "Forums";
            default -> key;
        };
    }

    private static int socialColor(String key) {
        // HYPIXEL and any unknown key get the orange default.
        return switch (key) {
            case "DISCORD" -> 0xFF7289DA;
            case "TWITCH" -> 0xFFAA77FF;
            case "YOUTUBE" -> 0xFFFF5555;
            case "TWITTER" -> 0xFFE6EAF0;
            case "INSTAGRAM" -> 0xFFFF77AA;
            case "TIKTOK" -> 0xFFFF55AA;
            default -> 0xFFFFAA00;
        };
    }

    private static List<Component> socialTooltip(HomeLive.Social social) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(social.name()).withStyle(ChatFormatting.WHITE));
        tip.add(Component.literal(social.value()).withStyle(ChatFormatting.GRAY));
        // The last line picks a click hint: copy for DISCORD, open for any other social with a
        // link, copy otherwise.
        if (social.key().equals("DISCORD")) {
            tip.add(Component.literal("Click to copy").withStyle(ChatFormatting.DARK_GRAY));
        } else if (social.link() != null) {
            tip.add(Component.literal("Click to open in your browser (asks first)").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tip.add(Component.literal("Not a web link; click to copy").withStyle(ChatFormatting.DARK_GRAY));
        }
        return tip;
    }

    private void openSocial(HomeLive.Social social) {
        Minecraft minecraft = Minecraft.getInstance();
        URI link = social.link();
        // Opening needs both a link and a current screen to return to. In every other case the
        // value is copied and copiedAt is stamped.
        if (link != null && minecraft.gui.screen() != null) {
            ConfirmLinkScreen.confirmLinkNow(minecraft.gui.screen(), link);
        } else {
            minecraft.keyboardHandler.setClipboard(social.value());
            copiedAt = System.currentTimeMillis();
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0, the left button, is handled; other buttons are never consumed.
        if (button != 0) {
            return false;
        }
        // Loops over a snapshot of the hits. The first match in draw order runs and consumes the
        // click, so socials are tested before the weight row.
        for (Hit hit : List.copyOf(hits)) {
            if (PvKit.hovered((int) mouseX, (int) mouseY, hit.x(), hit.y(), hit.width(), hit.height())) {
                hit.action().run();
                return true;
            }
        }
        return false;
    }

    /**
     * Plain strings for checks. Both weights are listed whichever is toggled, and the bank line
     * gives the co-op balance only.
     */
    public List<String> textsForTesting() {
        List<String> texts = new ArrayList<>();
        texts.add("Rank " + live.rank().text());
        texts.add("Status " + live.status().text());
        texts.add("Guild " + live.guild().text());
        for (HomeLive.Social social : live.socials()) {
            texts.add("Social " + social.name());
        }
        HomeWeight.Result senither = weight.senither();
        HomeWeight.Result lilyResult = weight.lily();
        if (senither != null) {
            texts.add("Senither Weight " + PvKit.full(Math.round(senither.total())) + " " + senither.stage());
        }
        if (lilyResult != null) {
            texts.add("Lily Weight " + PvKit.full(Math.round(lilyResult.total())) + " " + lilyResult.stage());
        }
        texts.add("Emblems " + emblemsUnlocked + (selectedEmblem != null ? " " + selectedEmblem : ""));
        texts.add("Bank " + (bankApi ? PvKit.compact(coopBank) : "API off"));
        texts.add("Transactions " + transactions.size());
        return texts;
    }

    /**
     * who is the cleaned initiator name or empty, and time is epoch milliseconds or 0 when
     * missing.
     */
    private record Transaction(String action, double amount, String who, long time) {
    }

    /**
     * A screen-space rectangle plus the action that a left click inside it runs.
     */
    private record Hit(int x, int y, int width, int height, Runnable action) {
    }
}
