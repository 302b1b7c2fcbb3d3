/*
 * Builds the left-hand player card of the profile viewer. The constructor parses the profile JSON
 * and the stats widget once into a fixed list of icon/label/value rows with tooltips. render then
 * draws, each frame, a model area, a profile-switch button and as many rows as fit below it. When
 * the card is built from a PvContext, it also keeps a HomeLive and a HomeWeight, and shownRows
 * splices their Status, Guild and Weight rows into a copy of the list at draw time. render,
 * overProfileButton and modelHeight share the same layout arithmetic, so the button hit test lines
 * up with what is drawn.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerTextWidget;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeLive;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeWeight;
import dev.altevo.skyme.ui.SkyMeUi;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public final class PlayerCard {
    /**
     * Upper bound for modelHeight; the model area never grows past this however tall the card is.
     */
    private static final int MAX_MODEL_HEIGHT = 92;
    /**
     * Public so callers can place the profile dropdown under the button.
     */
    public static final int PROFILE_BUTTON_HEIGHT = 14;
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);

    /**
     * Filled only by the constructor; shownRows copies it before inserting live rows, so this base
     * list never changes after construction.
     */
    private final List<Row> rows = new ArrayList<>();
    private final String profileLabel;
    private final int level;
    private final @Nullable HomeLive live;
    private final @Nullable HomeWeight weight;

    /** One profile in the profile dropdown. */
    public record ProfileChoice(String name, String gameMode, boolean selected) {
        /**
         * For example, name "Apple" with mode "ironman" gives "Apple ♲", while a null or
         * unrecognised mode gives the bare name.
         */
        public String label() {
            String mark = PlayerCard.gameModeMark(gameMode);
            return mark.isEmpty() ? name : name + " " + mark;
        }
    }

    private record Row(ItemStack icon, String label, String value, int color, List<Component> tooltip) {
    }

    /** Builds the card with live data (status, guild, rank badge and weight). */
    public PlayerCard(PvContext context) {
        // Passing a HomeLive is what enables the Status, Guild and Weight rows and the model
        // overlays.
        this(context.hypixelProfile(), context.playerProfile(), context.stats(), HomeLive.of(context));
    }

    /** Rows + every tooltip parsed once. */
    public PlayerCard(JsonObject hypixelProfile, JsonObject playerProfile, ProfileViewerTextWidget stats) {
        // With a null HomeLive, no weight is parsed and shownRows returns the base rows unchanged.
        this(hypixelProfile, playerProfile, stats, null);
    }

    private PlayerCard(JsonObject hypixelProfile, JsonObject playerProfile, ProfileViewerTextWidget stats,
                       @Nullable HomeLive live) {
        this.live = live;
        HomeWeight parsed;
        // Weight is parsed only when live data is on; any exception while parsing leaves weight
        // null, so the Weight row is skipped instead of breaking card construction.
        try {
            parsed = live != null ? new HomeWeight(playerProfile) : null;
        } catch (Exception ignored) {
            parsed = null;
        }
        weight = parsed;
        // string returns "" for a missing or non-primitive key, so gameMode is never null below.
        String gameMode = string(hypixelProfile, "game_mode");
        this.profileLabel = stats.profileName()
                + (PlayerCard.gameModeMark(gameMode).isEmpty() ? "" : " " + PlayerCard.gameModeMark(gameMode));
        this.level = stats.skyblockLevel();
        // Level row first
        long xp = playerProfile.get("leveling") instanceof JsonObject leveling
                && leveling.get("experience") instanceof JsonElement element ? element.getAsLong() : -1;
        if (xp >= 0) {
            long progress = xp % 100;
            rows.add(new Row(new ItemStack(Items.EXPERIENCE_BOTTLE), "Level", String.valueOf(xp / 100),
                    PvKit.levelColor((int) (xp / 100)), List.of(
                    Component.literal("SkyBlock Level " + xp / 100).withStyle(ChatFormatting.AQUA),
                    Component.literal(progress + " / 100 XP to level " + (xp / 100 + 1)).withStyle(ChatFormatting.GRAY))));
        } else {
            rows.add(new Row(new ItemStack(Items.EXPERIENCE_BOTTLE), "Level", "?", 0xFFA3ACB9,
                    List.of(Component.literal("No SkyBlock level data").withStyle(ChatFormatting.GRAY))));
        }
        rows.add(new Row(new ItemStack(Items.GOLD_NUGGET), "Purse", PvKit.compact(stats.purse()),
                0xFFFFAA00, List.of(Component.literal("Purse: " + PvKit.full(stats.purse()) + " coins").withStyle(ChatFormatting.GOLD))));
        // Only the presence of a banking object is checked; without it the Bank row reads "API
        // off" in grey instead of showing stats.bank().
        boolean bankingOn = hypixelProfile.get("banking") instanceof JsonObject;
        rows.add(new Row(PvSkulls.PIGGY_BANK, "Bank", bankingOn ? PvKit.compact(stats.bank()) : "API off",
                bankingOn ? 0xFFFFAA00 : 0xFFA3ACB9, bankingOn
                ? List.of(Component.literal("Bank: " + PvKit.full(stats.bank()) + " coins").withStyle(ChatFormatting.GOLD))
                : List.of(Component.literal("The player's Banking API is off").withStyle(ChatFormatting.GRAY))));
        // Tooltip order is a headline, a line saying what the sum includes, then the stats
        // widget's own breakdown lines appended after them.
        List<Component> networthTip = new ArrayList<>();
        networthTip.add(Component.literal("Networth: " + PvKit.full(stats.networth()) + " coins").withStyle(ChatFormatting.GOLD));
        networthTip.add(Component.literal("Purse + bank + items (bazaar / lowest BIN prices)").withStyle(ChatFormatting.DARK_GRAY));
        networthTip.addAll(stats.networthTooltip());
        rows.add(new Row(new ItemStack(Items.EMERALD), "Networth", PvKit.compact(stats.networth()),
                0xFF55FF55, networthTip));
        // A negative value from the stats widget is shown as "?".
        int magicalPower = stats.magicalPower();
        rows.add(new Row(PvSkulls.ACCESSORY_BAG, "Magical Power",
                magicalPower >= 0 ? PvKit.full(magicalPower) : "?", 0xFF55FFFF,
                List.of(Component.literal("Magical Power from the accessory bag").withStyle(ChatFormatting.AQUA))));
        // The Fairy Souls row is only added when total_collected exists, so the row count varies
        // between profiles.
        if (playerProfile.get("fairy_soul") instanceof JsonObject fairy
                && fairy.get("total_collected") instanceof JsonElement collected) {
            rows.add(new Row(PvSkulls.FAIRY_SOUL, "Fairy Souls", String.valueOf(collected.getAsInt()), 0xFFFF55FF,
                    List.of(Component.literal(collected.getAsInt() + " Fairy Souls collected").withStyle(ChatFormatting.LIGHT_PURPLE))));
        }
        if (playerProfile.get("profile") instanceof JsonObject profile) {
            if (profile.get("first_join") instanceof JsonElement firstJoin && firstJoin.isJsonPrimitive()) {
                // first_join is read as epoch milliseconds; the row shows month and year in the
                // system time zone, and the tooltip shows the full date and the whole days elapsed
                // up to now.
                Instant join = Instant.ofEpochMilli(firstJoin.getAsLong());
                long days = ChronoUnit.DAYS.between(join, Instant.now());
                rows.add(new Row(new ItemStack(Items.CLOCK), "Joined", MONTH.format(join.atZone(ZoneId.systemDefault())),
                        0xFFE6EAF0, List.of(
                        Component.literal("Joined " + DAY.format(join.atZone(ZoneId.systemDefault()))).withStyle(ChatFormatting.WHITE),
                        Component.literal(PvKit.full(days) + " days ago").withStyle(ChatFormatting.GRAY))));
            }
            // The Cookie row is added only when the flag is a primitive; a missing flag yields no
            // row rather than "None".
            if (profile.get("cookie_buff_active") instanceof JsonElement cookie && cookie.isJsonPrimitive()) {
                boolean cookied = cookie.getAsBoolean();
                rows.add(new Row(new ItemStack(Items.COOKIE), "Cookie", cookied ? "Active" : "None",
                        cookied ? 0xFF55FF55 : 0xFFA3ACB9, List.of(Component.literal(cookied
                        ? "Booster Cookie active" : "No Booster Cookie")
                        .withStyle(cookied ? ChatFormatting.GREEN : ChatFormatting.GRAY))));
            }
        }
        // Count members that have not left the profile
        int members = 0;
        List<Component> profileTip = new ArrayList<>();
        // Counts member entries that are JSON objects without a deletion_notice; zero or one such
        // member both read as "Solo".
        if (hypixelProfile.get("members") instanceof JsonObject memberMap) {
            for (String id : memberMap.keySet()) {
                if (memberMap.get(id) instanceof JsonObject member && !member.has("deletion_notice")) {
                    members++;
                }
            }
        }
        profileTip.add(Component.literal(members <= 1 ? "Solo profile" : "Co-op of " + members).withStyle(ChatFormatting.WHITE));
        // Only non-empty modes get a line; gameModeName shows unknown mode keys as they are.
        if (!gameMode.isEmpty()) {
            profileTip.add(Component.literal("Game mode: " + gameModeName(gameMode)).withStyle(ChatFormatting.GRAY));
        }
        rows.add(new Row(new ItemStack(Items.CAKE), "Profile", members <= 1 ? "Solo" : "Co-op " + members,
                0xFFE6EAF0, profileTip));
    }

    public String profileLabel() {
        return profileLabel;
    }

    public int level() {
        return level;
    }

    /**
     * Model block height for a card rect.
     */
    public static int modelHeight(int cardHeight) {
        // Subtracts the space taken by the button and stats below the model, then clamps:
        // cardHeight 200 gives 71, 150 gives 21 raised to 60, and 300 gives 171 capped at 92.
        return Math.clamp(cardHeight - 129, 60, MAX_MODEL_HEIGHT);
    }

    /**
     * @return whether the profile-picker button is hovered
     */
    public boolean render(GuiGraphicsExtractor graphics, int x, int y, int cardWidth, int cardHeight,
                          int mouseX, int mouseY, boolean dropdownOpen) {
        int modelH = modelHeight(cardHeight);
        // Profile switcher button sits below the model
        int buttonY = y + modelH + 4;
        boolean buttonHovered = PvKit.hovered(mouseX, mouseY, x, buttonY, cardWidth, PROFILE_BUTTON_HEIGHT);
        SkyMeUi.control(graphics, x, buttonY, cardWidth, PROFILE_BUTTON_HEIGHT, buttonHovered || dropdownOpen, true);
        // The label is trimmed to cardWidth - 16 to leave room for the arrow drawn at cardWidth -
        // 9; (14 - 9) / 2 + 1 = 3 centres the 9-pixel font in the 14-pixel button.
        graphics.text(PvKit.font(), PvKit.fit("◆ " + profileLabel, cardWidth - 16),
                x + 4, buttonY + (PROFILE_BUTTON_HEIGHT - 9) / 2 + 1, SkyMeUi.TEXT, false);
        graphics.text(PvKit.font(), dropdownOpen ? "▴" : "▾",
                x + cardWidth - 9, buttonY + (PROFILE_BUTTON_HEIGHT - 9) / 2 + 1, SkyMeUi.TEXT_MUTED, false);
        // Tooltips are suppressed while the dropdown is open so they do not cover its entries.
        if (buttonHovered && !dropdownOpen) {
            PvKit.tooltip(graphics, List.of(Component.literal("Switch profile").withStyle(ChatFormatting.WHITE)), mouseX, mouseY);
        }
        // Rank badge / status dot on the model - not while the dropdown is open (it floats on top)
        if (!dropdownOpen && live != null && live.requested()) {
            drawModelOverlays(graphics, x, y, cardWidth, cardHeight, mouseX, mouseY);
        }
        // The stats panel fills from 4 px below the button to the bottom of the card rect.
        int statsTop = buttonY + PROFILE_BUTTON_HEIGHT + 4;
        int statsHeight = y + cardHeight - statsTop;
        PvKit.card(graphics, x, statsTop, cardWidth, statsHeight);
        int rowY = statsTop + 5;
        for (Row row : shownRows()) {
            // Rows are 11 px tall on a 12 px pitch and stop before crossing the panel bottom minus
            // 2 px. With statsHeight 100, rows start at offsets 5, 17 … 77, and the next one at 89
            // would end at 100 > 98, so 7 rows show.
            if (rowY + 11 > statsTop + statsHeight - 2) {
                break;
            }
            boolean hovered = PvKit.statRow(graphics, row.icon(), row.label(), row.value(), row.color(), x + 4, rowY,
                    cardWidth - 8, mouseX, mouseY);
            if (hovered && !dropdownOpen) {
                PvKit.tooltip(graphics, row.tooltip(), mouseX, mouseY);
            }
            rowY += 12;
        }
        // Only the button hover is reported back; row and overlay tooltips are handled here.
        return buttonHovered;
    }

    /** Fast-reference rows, with deferred Status / Guild / Weight spliced in. */
    private List<Row> shownRows() {
        HomeLive live = this.live;
        if (live == null) {
            return rows;
        }
        // Status and Guild go right after Magical Power once they are requested; Weight follows them.
        List<Row> shown = new ArrayList<>(rows);
        // The anchor is the index after the last "Magical Power" row. The constructor always adds
        // that row fifth, so inserts normally start at index 5; if no such row existed they would
        // go at index 0.
        int anchor = 0;
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).label().equals("Magical Power")) {
                anchor = i + 1;
            }
        }
        // Status and Guild are inserted only after live.requested() is true. The anchor is
        // advanced past each so Weight lands after them.
        if (live.requested()) {
            HomeLive.Line status = live.status();
            shown.add(anchor++, new Row(new ItemStack(Items.CLOCK), "Status", status.text(), status.color(), status.tooltip()));
            HomeLive.Line guild = live.guild();
            shown.add(anchor++, new Row(new ItemStack(Items.BELL), "Guild", guild.text(), guild.color(), guild.tooltip()));
        }
        HomeWeight weight = this.weight;
        // The Weight row depends only on a Senither result; the Lily result is optional and
        // appears only inside this row's tooltip.
        HomeWeight.Result senither = weight != null ? weight.senither() : null;
        if (senither != null) {
            List<Component> tooltip = new ArrayList<>(senither.tooltip());
            HomeWeight.Result lily = weight.lily();
            if (lily != null) {
                // Lily weight is folded into the Senither tooltip
                tooltip.add(Component.empty());
                // The & 0xFFFFFF mask drops the alpha byte, since withColor takes an RGB value.
                tooltip.add(Component.literal("Lily Weight: ").withStyle(ChatFormatting.WHITE)
                        .append(Component.literal(PvKit.full(Math.round(lily.total()))).withStyle(ChatFormatting.GOLD))
                        .append(Component.literal(" (" + lily.stage() + ")").withColor(lily.stageColor() & 0xFFFFFF)));
            }
            // The row shows the rounded Senither total, compacted, in its stage colour.
            shown.add(anchor, new Row(new ItemStack(Items.ANVIL), "Weight",
                    PvKit.compact(Math.round(senither.total())), senither.stageColor(), tooltip));
        }
        return shown;
    }

    /**
     * The rank badge on the model and the online dot - both taken from HomeLive.
     */
    private void drawModelOverlays(GuiGraphicsExtractor graphics, int x, int y, int cardWidth, int cardHeight,
                                   int mouseX, int mouseY) {
        HomeLive live = this.live;
        if (live == null) {
            return;
        }
        int modelH = modelHeight(cardHeight);
        Component prefix = live.rankPrefix();
        if (prefix != null) {
            // The badge text is the rank prefix's plain string, trimmed and recoloured with the
            // name colour minus alpha.
            MutableComponent badge = Component.literal(prefix.getString().trim()).withColor(live.nameColor() & 0xFFFFFF);
            // The 6 px adds padding around the text. The badge is right-aligned 3 px inside the
            // card and sits 14 px above the model's bottom edge; its hover box is 11 px tall.
            int width = PvKit.font().width(badge) + 6;
            int badgeX = x + cardWidth - 3 - width;
            int badgeY = y + modelH - 14;
            SkyMeUi.pill(graphics, PvKit.font(), badge, badgeX, badgeY, 0xC0000000, live.nameColor());
            if (PvKit.hovered(mouseX, mouseY, badgeX, badgeY, width, 11)) {
                PvKit.tooltip(graphics, live.rank().tooltip(), mouseX, mouseY);
            }
        }
        HomeLive.Line status = live.status();
        // The dot is drawn only once the status is READY. Green status colour gives a green dot,
        // the text "Hidden" gives grey, and anything else gives red.
        if (status.state() == HomeLive.State.READY) {
            int color = status.color() == 0xFF55FF55 ? 0xFF55FF55
                    : status.text().equals("Hidden") ? 0xFF8A8F99 : 0xFFFF5555;
            int dotX = x + cardWidth - 8;
            int dotY = y + 5;
            // A 6 px dark square behind the 4 px dot forms a 1 px outline; the 8x8 hover box is a
            // little larger than the dot to make it easier to hit.
            graphics.fill(dotX - 1, dotY - 1, dotX + 5, dotY + 5, 0xC0000000);
            graphics.fill(dotX, dotY, dotX + 4, dotY + 4, color);
            if (PvKit.hovered(mouseX, mouseY, dotX - 2, dotY - 2, 8, 8)) {
                PvKit.tooltip(graphics, status.tooltip(), mouseX, mouseY);
            }
        }
    }

    /**
     * Whether the (mouseX, mouseY) point is on the profile-picker button.
     */
    public static boolean overProfileButton(double mouseX, double mouseY, int x, int y, int cardWidth, int cardHeight) {
        // Repeats render's button placement. The test is half-open, so the pixel at x + cardWidth
        // or buttonY + 14 is outside.
        int buttonY = y + modelHeight(cardHeight) + 4;
        return mouseX >= x && mouseX < x + cardWidth && mouseY >= buttonY && mouseY < buttonY + PROFILE_BUTTON_HEIGHT;
    }

    public List<String> linesForTesting() {
        // Returns one "label value" string per shown row in display order, such as "Level 123",
        // including any spliced live rows.
        return shownRows().stream().map(r -> r.label() + " " + r.value()).toList();
    }

    /**
     * Symbol shown after the profile name for a game mode.
     */
    public static String gameModeMark(@Nullable String mode) {
        // A null mode is treated like an unknown one and gives no mark.
        if (mode == null) {
            return "";
        }
        return switch (mode) {
            case "ironman" -> "♲";
            case "island" -> "☀";
            case "bingo" -> "Ⓑ";
            default -> "";
        };
    }

    /**
     * Unlike gameModeMark, unknown modes fall back to the raw key instead of "".
     */
    private static String gameModeName(String mode) {
        return switch (mode) {
            case "ironman" -> "Ironman";
            case "island" -> "Stranded";
            case "bingo" -> "Bingo";
            default -> mode;
        };
    }

    private static String string(JsonObject json, String key) {
        // Returns "" for a missing key, a JSON null, or an object or array value.
        return json.get(key) instanceof JsonElement element && element.isJsonPrimitive() ? element.getAsString() : "";
    }
}
