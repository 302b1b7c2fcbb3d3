/*
 * Keeps a running amount of each powder type and adds powder-cost lines to perk tooltips while the
 * Heart of the Mountain menu is open. The menu handlers and onSecond write amounts into the
 * PowderType constants, which act as shared state. onInventory reads the menu's heart and reset
 * items, while onSecond reads tab-list and sidebar lines. onTooltip looks up the hovered perk in
 * PERKS and works out its level state from lore. It then passes the cost curve, that state, the
 * config switches and a current-powder label to CurrencyPerHotxPerk.handle.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Powder-cost overlay for Heart of the Mountain perks that cost Mithril,
 * Gemstone, or Glacite Powder.
 * <p>
 * Tooltips are only handled on the client thread, and every callback runs
 * through {@link ShMining#safe(String, Runnable)}.
 */
public final class PowderPerHotmPerk {

    private PowderPerHotmPerk() {}

    /** Register menu + tooltip listeners. */
    static void init() {
        ItemTooltipCallback.EVENT.register(
                (stack, context, flag, lines) -> {
                    // A callback on any other thread is dropped, not queued, so that tooltip gets
                    // no powder lines.
                    if (!Minecraft.getInstance().isSameThread()) return;
                    ShMining.safe("hotm current powder", () -> onTooltip(stack, lines));
                });

        // The menu is read both when it is fully opened and on each later update, so amounts
        // follow item changes while it stays open.
        MiscInventory.onFullyOpened(inventory -> ShMining.safe("hotm menu", () -> onInventory(
                inventory.title, inventory.items())));
        MiscInventory.onUpdated(inventory -> ShMining.safe("hotm menu", () -> onInventory(
                inventory.title, inventory.items())));
    }

    // ------------------------------------------------------------------
    // Testable / callback-driven core
    // ------------------------------------------------------------------

    static final String INVENTORY = "Heart of the Mountain";

    static void onInventory(String title, Map<Integer, ItemStack> slots) {
        if (!SkyblockState.skyblockFeaturesActive()) return;
        if (!title.equals(INVENTORY)) return;

        ItemStack heart = null;
        ItemStack reset = null;
        // If two slots carry the same clean name, the later one in iteration order wins.
        for (ItemStack item : slots.values()) {
            var name = MiscItems.cleanName(item);
            if (name.equals("Heart of the Mountain")) heart = item;
            else if (name.equals("Reset Heart of the Mountain")) reset = item;
        }

        if (heart != null) {
            // Totals are zeroed only when the heart item is found, and before the reset item is
            // read. Reset lore then adds onto fresh totals. Without a heart item, reset lore adds
            // onto whatever totals were there before.
            for (var type : PowderType.values()) type.resetFull();
            readLines(MiscItems.cleanLore(heart), true);
        }
        if (reset != null) readLines(MiscItems.cleanLore(reset), false);
    }

    /**
     * For each lore line, the first powder type whose heart or reset pattern fully matches takes
     * the line. Heart lore replaces the current amount and reset lore adds to the total. A line
     * matching no type is ignored.
     */
    private static void readLines(List<String> lines, boolean heartLore) {
        for (String line : lines) {
            for (var type : PowderType.values()) {
                Matcher match = (heartLore ? type.heartPattern : type.resetPattern).matcher(line);
                if (!match.matches()) continue;
                long value = ShMining.formatLong(match.group("powder"));
                if (heartLore) type.setAmount(value);
                else type.addTotal(value);
                break;
            }
        }
    }

    /**
     * The sidebar is read after the tab widget, so a sidebar amount overrides the tab value for
     * the same type. For example, tab "Mithril: 12,345" and sidebar "᠅ §2Mithril: §a12,400" leave
     * Mithril at 12400.
     */
    static void onSecond(List<String> tabLines, List<String> sidebarLines) {
        if (!SkyblockState.skyblockFeaturesActive()) return;

        // Tab widget: read the lines after the "Powders:" header until the
        // first one that doesn't match.
        boolean afterTitle = false;
        for (String raw : tabLines) {
            String line = MiscText.removeColor(raw);
            // Color codes are removed and whitespace is trimmed before comparing, so an indented
            // or colored header is still found.
            if (line.trim().equals("Powders:")) {
                afterTitle = true;
                continue;
            }
            if (!afterTitle) continue;
            Matcher match = WIDGET_POWDER.matcher(line);
            // The first line that fails the pattern ends the widget, so unrelated tab lines
            // further down are never parsed as powder.
            if (!match.matches()) break;
            var type = PowderType.byDisplayName(match.group("type"));
            // A line such as "Unknown: 5" matches the pattern but has no PowderType, so it is
            // skipped without ending the loop.
            if (type != null) type.setAmount(ShMining.formatLong(match.group("amount")));
        }

        for (String line : sidebarLines) {
            Matcher match = SIDEBAR_POWDER.matcher(line);
            if (!match.matches()) continue;
            var type = PowderType.byDisplayName(match.group("type"));
            // An empty amount is skipped and the search continues, so only the first sidebar line
            // with a known type and a number is used.
            if (type == null || match.group("amount").isEmpty()) continue;
            type.setAmount(ShMining.formatLong(match.group("amount")));
            break;
        }
    }

    /**
     * These flags let tests get past the open-menu check and the shift-key check without a running
     * client.
     */
    static boolean inMenuForTesting = false;
    static boolean shiftForTesting = false;

    /** For tests — simulate the open menu and the shift key. */
    public static void setMenuForTesting(boolean inside, boolean shift) {
        inMenuForTesting = inside;
        shiftForTesting = shift;
    }

    /** For tests — drive the tooltip path directly. */
    public static void tooltipForTesting(ItemStack stack, List<Component> lines) {
        onTooltip(stack, lines);
    }

    static void onTooltip(ItemStack stack, List<Component> lines) {
        if (!SkyblockState.skyblockFeaturesActive()) return;

        ShMiningConfig config = ShMining.config();
        // Nothing is added when all four display options are off.
        if (!config.hotmCurrentPowder
                && !config.hotmPowderSpent
                && !config.hotmPowderFor10Levels
                && !config.hotmPowderToMax) return;

        // The test flag short-circuits the check, so openInventoryName is not consulted in tests.
        if (!inMenuForTesting && !MiscInventory.openInventoryName().equals(INVENTORY)) return;

        var perk = PERKS.get(MiscItems.cleanName(stack));
        if (perk == null) return;

        List<String> raw = MiscItems.lore(stack);
        List<String> clean = MiscItems.cleanLore(stack);
        // Raw lore is needed for the level line's color code, and clean lore is needed for the
        // lock text. getFirst and getLast in state() rely on both being non-empty.
        if (raw.isEmpty() || clean.isEmpty()) return;

        var state = state(perk, raw, clean);
        var type = perk.powderType();
        CurrencyPerHotxPerk.handle(
                lines,
                perk.cost(),
                state,
                "Powder",
                new CurrencyPerHotxPerk.Options(
                        config.hotmPowderSpent,
                        config.hotmPowderSpentDesign,
                        config.hotmPowderFor10Levels,
                        config.hotmCurrentPowder,
                        config.hotmPowderToMax),
                () -> type.color
                        + MiscText.addSeparators(type.current())
                        + " "
                        + type.displayName
                        + " Powder",
                shiftHeld());
    }

    static boolean shiftHeld() {
        return shiftForTesting || Minecraft.getInstance().hasShiftDown();
    }

    /**
     * There are three outcomes. If the last clean line matches NOT_UNLOCKED, the result is
     * PerkState(0, false, false). If the first raw line has no level text, it is
     * PerkState(maxLevel, true, true). Otherwise the level is parsed, and a "b" color code lowers
     * the shown level by one. For example, "§7§bLevel 5" with maxLevel 50 gives PerkState(4, true,
     * false), because the comparison uses the parsed 5, not 4.
     */
    static CurrencyPerHotxPerk.PerkState state(
            Perk perk, List<String> lore, List<String> clean) {
        boolean locked = NOT_UNLOCKED.matcher(clean.getLast()).matches();
        if (locked) return new CurrencyPerHotxPerk.PerkState(0, false, false);

        Matcher levelMatch = LEVEL.matcher(lore.getFirst());
        if (!levelMatch.matches())
            return new CurrencyPerHotxPerk.PerkState(perk.maxLevel(), true, true);

        int line = Integer.parseInt(levelMatch.group("level"));
        int display = levelMatch.group("color").equals("b") ? line - 1 : line;
        return new CurrencyPerHotxPerk.PerkState(display, true, line >= perk.maxLevel());
    }

    // ------------------------------------------------------------------
    // Patterns
    // ------------------------------------------------------------------

    private static final Pattern LEVEL = Pattern.compile("(?:§.)*§(?<color>.)Level (?<level>\\d+).*");
    /**
     * The whole last line must match: it starts with "Requires", ends with "Mountain!", or is
     * exactly "Click to unlock!".
     */
    private static final Pattern NOT_UNLOCKED =
            Pattern.compile("Requires.*|.*Mountain!|Click to unlock!");
    // Tab widget lists each powder on its own line; the sidebar shows a single
    // powder line whose amount may be empty.
    private static final Pattern WIDGET_POWDER =
            Pattern.compile("\\s*(?<type>\\w+): (?<amount>[\\d,.]+)");
    /**
     * Optional color codes, an optional " Powder" suffix and an optional colon let both sidebar
     * layouts match. Only three type names are accepted.
     */
    private static final Pattern SIDEBAR_POWDER =
            Pattern.compile("(?:§.)*᠅ §.(?<type>Gemstone|Mithril|Glacite)(?: Powder)?(?:§.)*:? (?:§.)*(?<amount>[\\d,.]*)");

    /**
     * maxLevel delegates to the cost entry, so the maximum level has a single source.
     */
    record Perk(CurrencyPerHotxPerk.Perk cost, PowderType powderType) {
        int maxLevel() {
            return cost.maxLevel();
        }
    }

    /**
     * Keys must equal the clean item name exactly, and a perk not listed gets no overlay.
     * Map.ofEntries throws on a duplicate key, which would fail class initialization. Mining
     * Master alone uses an explicit cost lambda with 10. For example, level 3 costs (3 + 7)^5 =
     * 100000.
     */
    static final Map<String, Perk> PERKS = Map.ofEntries(
            // Mithril Powder
            Map.entry("Mining Speed", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.0), PowderType.MITHRIL)),
            Map.entry("Mining Fortune", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.05), PowderType.MITHRIL)),
            Map.entry("Titanium Insanium", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.1), PowderType.MITHRIL)),
            Map.entry("Luck of the Cave", new Perk(CurrencyPerHotxPerk.Perk.pow(45, 3.07), PowderType.MITHRIL)),
            Map.entry("Efficient Miner", new Perk(CurrencyPerHotxPerk.Perk.pow(100, 2.6), PowderType.MITHRIL)),
            Map.entry("Quick Forge", new Perk(CurrencyPerHotxPerk.Perk.pow(20, 3.2), PowderType.MITHRIL)),

            // Gemstone Powder
            Map.entry("Old-School", new Perk(CurrencyPerHotxPerk.Perk.pow(20, 4.0), PowderType.GEMSTONE)),
            Map.entry("Professional", new Perk(CurrencyPerHotxPerk.Perk.pow(140, 2.3), PowderType.GEMSTONE)),
            Map.entry("Mole", new Perk(CurrencyPerHotxPerk.Perk.pow(200, 2.17883), PowderType.GEMSTONE)),
            Map.entry("Gem Lover", new Perk(CurrencyPerHotxPerk.Perk.pow(20, 4.0), PowderType.GEMSTONE)),
            Map.entry("Seasoned Mineman", new Perk(CurrencyPerHotxPerk.Perk.pow(100, 2.3), PowderType.GEMSTONE)),
            Map.entry("Fortunate Mineman", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.2), PowderType.GEMSTONE)),
            Map.entry("Blockhead", new Perk(CurrencyPerHotxPerk.Perk.pow(20, 4.0), PowderType.GEMSTONE)),
            Map.entry("Keep It Cool", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.07), PowderType.GEMSTONE)),
            Map.entry("Lonesome Miner", new Perk(CurrencyPerHotxPerk.Perk.pow(45, 3.07), PowderType.GEMSTONE)),
            Map.entry("Great Explorer", new Perk(CurrencyPerHotxPerk.Perk.pow(20, 4.0), PowderType.GEMSTONE)),
            Map.entry("Powder Buff", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.2), PowderType.GEMSTONE)),
            Map.entry("Speedy Mineman", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.2), PowderType.GEMSTONE)),
            Map.entry("Subterranean Fisher", new Perk(CurrencyPerHotxPerk.Perk.pow(40, 3.07), PowderType.GEMSTONE)),

            // Glacite Powder
            Map.entry("No Stone Unturned", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.05), PowderType.GLACITE)),
            Map.entry("Strong Arm", new Perk(CurrencyPerHotxPerk.Perk.pow(100, 2.3), PowderType.GLACITE)),
            Map.entry("Steady Hand", new Perk(CurrencyPerHotxPerk.Perk.pow(100, 2.6), PowderType.GLACITE)),
            Map.entry("Warm Heart", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.1), PowderType.GLACITE)),
            Map.entry("Surveyor", new Perk(CurrencyPerHotxPerk.Perk.pow(20, 4.0), PowderType.GLACITE)),
            Map.entry("Metal Head", new Perk(CurrencyPerHotxPerk.Perk.pow(20, 4.0), PowderType.GLACITE)),
            Map.entry("Rags to Riches", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.05), PowderType.GLACITE)),
            Map.entry("Eager Adventurer", new Perk(CurrencyPerHotxPerk.Perk.pow(100, 2.3), PowderType.GLACITE)),
            Map.entry("Crystalline", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.3), PowderType.GLACITE)),
            Map.entry("Gifts from the Departed", new Perk(CurrencyPerHotxPerk.Perk.pow(100, 2.45), PowderType.GLACITE)),
            Map.entry(
                    "Mining Master",
                    new Perk(
                            new CurrencyPerHotxPerk.Perk(10, level -> Math.pow((double) level + 7, 5.0)),
                            PowderType.GLACITE)),
            Map.entry("Dead Man's Chest", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.2), PowderType.GLACITE)),
            Map.entry("Vanguard Seeker", new Perk(CurrencyPerHotxPerk.Perk.pow(50, 3.1), PowderType.GLACITE)));
}
