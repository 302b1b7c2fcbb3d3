package dev.altevo.skyme.features.misc.menus;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.features.misc.hannimisc.ChestListOverlay;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.misc.warpmenu.SkyMeWarpMap;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Travel-scroll missing-finder. While a warp menu is open, lists the travel scrolls the player lacks
 * (the warps they cannot reach) with each one's lowest BIN, so a missing scroll can be bought on the
 * auction house.
 *
 * <p>Fires on the Fast Travel menu and on any {@code {Island} Warps} menu. Each slot's lore is scanned:
 * a {@code Warp not unlocked!} marker flags a locked warp, and the {@code /warp <alias>} command names
 * the scroll needed, mapped to its SkyBlock id for the lowest-BIN lookup.
 *
 * <p>Inside the Fast Travel menu this yields to the SkyMe Warp Map while the map wants to show.
 */
public final class TravelScrollHelper {
    public static final String HUD_ID = "misc_travel_scrolls";

    /** The Fast Travel menu or any "Warps" menu with an island prefix. */
    static final Pattern MENU = Pattern.compile("Fast Travel|.+ Warps");
    /** A warps-menu slot's {@code /warp <alias>} lore line. */
    static final Pattern WARP = Pattern.compile("/warp (\\w+)");
    /** Warp alias → the travel-scroll SkyBlock id that grants it. */
    static final Map<String, String> SCROLLS = new LinkedHashMap<>();
    private static final Pattern FAST_TRAVEL = Pattern.compile("Fast Travel");
    private static ChestListOverlay overlay;

    static {
        // Scroll alias → id mapping (a few aliases resolve to the same scroll).
        scroll("ARACHNE_SANCTUARY", "arachne");
        scroll("BASE_CAMP", "basecamp", "camp");
        scroll("BAYOU", "bayou");
        scroll("CRYSTAL_HOLLOWS", "crystals", "ch");
        scroll("CRYSTAL_NUCLEUS", "nucleus");
        scroll("DANGER_1", "spider");
        scroll("DANGER_2", "nether", "crimson", "isle");
        scroll("DANGER_3", "end");
        scroll("DRAGONTAIL", "dragontail");
        scroll("DRAGON_NEST", "drag");
        scroll("FARMING_1", "barn");
        scroll("FARMING_2", "desert", "mushroom_desert");
        scroll("FORAGING_1", "park");
        scroll("FORGE", "forge");
        scroll("HUB_CASTLE", "castle");
        scroll("HUB_CRYPTS", "crypt", "crypts");
        scroll("HUB_DA", "da");
        scroll("HUB_WIZARD_TOWER", "wizard_tower", "wizard");
        scroll("LOTUS_ATOLL", "lotus");
        scroll("MINING_1", "gold");
        scroll("MINING_2", "deep");
        scroll("MINING_3", "dwarves", "mines");
        scroll("MURKWATER", "murkwater");
        scroll("MUSEUM", "museum");
        scroll("NETHER_FORTRESS_BOSS", "kuudra");
        scroll("PARK_CAVE", "howl");
        scroll("PARK_JUNGLE", "jungle");
        scroll("RIFT_WIZARD_TOWER", "rift");
        scroll("SCARLETON", "scarleton");
        scroll("SMOLDERING_CHAMBERS", "smold", "smoldering", "tomb");
        scroll("SPIDERS_DEN_TOP", "top", "nest");
        scroll("TORRHUS_CANYON", "torrhus");
        scroll("TORRHUS_SAFARI_ENTRANCE", "safari");
        scroll("TORRHUS_SPRINGS", "springs");
        scroll("TRAPPER_DEN", "trapper");
        scroll("VOID_SEPULTURE", "void");
        scroll("WASTELAND", "wasteland");
    }

    private TravelScrollHelper() {
    }

    /**
     * For example, scroll("HUB_CRYPTS", "crypt", "crypts") maps both aliases to
     * "HUB_CRYPTS_TRAVEL_SCROLL". A repeated alias would overwrite its earlier mapping.
     */
    private static void scroll(String key, String... aliases) {
        for (String alias : aliases) SCROLLS.put(alias, key + "_TRAVEL_SCROLL");
    }

    private static boolean enabled() {
        return SkyMeConfigManager.get().misc.menus.travelScrollHelper;
    }

    static void init() {
        // Request lowest-BIN prices while the helper can be shown.
        PriceService.addDemand(PriceService.Source.LOWEST_BINS, () -> SkyblockState.skyblockFeaturesActive() && enabled());
        overlay = new ChestListOverlay(HUD_ID, Component.translatable("skyme.misc.menus.travelScrollHelper.hud"),
                TravelScrollHelper::enabled,
                // Show on any travel menu; inside Fast Travel, only while the Warp Map doesn't want the panel.
                () -> enabled() && SkyblockState.skyblockFeaturesActive()
                        && MiscInventory.isInside(MENU)
                        && (!MiscInventory.isInside(FAST_TRAVEL) || !SkyMeWarpMap.wanted()),
                200, 6, 40);
        // Sample so the preview shows the total-price line and priced/unpriced rows.
        overlay.setPreview(() -> new ChestListOverlay.Display(List.of("§bMissing Travel Scrolls §7(2)"),
                List.of(new ChestListOverlay.Row(new ItemStack(Items.PAPER), " §7- §aTravel Scroll to the End §6120k", List.of(), null),
                        new ChestListOverlay.Row(new ItemStack(Items.PAPER), " §7- §aTravel Scroll to Hub Castle §cnot on AH", List.of(), null)),
                List.of("§7Total on AH: §6120k")));
        // Rescan a tick after a travel menu opens; clear immediately when the menu isn't a travel menu.
        MiscInventory.onFullyOpened(inventory -> {
            // Only a whole-title match triggers a scan. Any other menu clears the panel, so an
            // earlier scan's list does not carry over.
            if (!MENU.matcher(inventory.title).matches()) {
                overlay.setDisplay(ChestListOverlay.Display.EMPTY);
            } else Scheduler.schedule(TravelScrollHelper::scan, 1);
        });
    }

    static void scan() {
        // Rebuilds the panel from the open chest's current items and replaces whatever was shown
        // before.
        overlay.setDisplay(display(missingScrolls(MiscInventory.chestItems())));
    }

    /** The travel-scroll ids the player is missing, scanned from a warps menu's slot lores. */
    static List<String> missingScrolls(List<ItemStack> items) {
        // Result is in first-seen order with no duplicates. Aliases not in SCROLLS are ignored, so
        // an unmapped warp never appears.
        List<String> missing = new ArrayList<>();
        for (ItemStack stack : items) {
            if (stack == null || stack.isEmpty()) continue;
            // A slot counts as locked if any of its lore lines holds the marker, wherever that
            // line sits relative to the /warp line.
            boolean locked = false;
            List<String> warps = new ArrayList<>();
            for (Component line : InvItemUtils.getLore(stack)) {
                String text = ChatFormatting.stripFormatting(line.getString());
                // Lines whose stripped text is null are skipped rather than matched.
                if (text == null) continue;
                if (text.contains("Warp not unlocked!")) locked = true;
                Matcher match = WARP.matcher(text);
                while (match.find()) warps.add(match.group(1).toLowerCase(Locale.ROOT));
            }
            if (!locked) continue; // an already-unlocked warp — no scroll needed
            for (String alias : warps) {
                String id = SCROLLS.get(alias);
                // Two slots naming the same scroll add it only once.
                if (id != null && !missing.contains(id)) missing.add(id);
            }
        }
        return missing;
    }

    /**
     * The display model for the missing scrolls: each row is a scroll icon with the name and its lowest
     * BIN, and a footer totalling what the AH-known rows would cost.
     */
    static ChestListOverlay.Display display(List<String> missing) {
        // With nothing missing the panel is EMPTY, with no header or footer.
        if (missing.isEmpty()) return ChestListOverlay.Display.EMPTY;
        List<Line> lines = new ArrayList<>();
        double total = 0;
        for (String id : missing) {
            OptionalDouble lowest = PriceService.lowestBin(id);
            // The total sums only scrolls that have a lowest BIN, so unpriced rows add nothing.
            if (lowest.isPresent()) total += lowest.getAsDouble();
            String name = name(id);
            String price = lowest.isPresent() ? "§6" + MiscText.shortFormat(Math.round(lowest.getAsDouble())) : "§cnot on AH";
            ItemStack icon = SkyblockItemIndex.icon(id);
            // Clicking types "/ahs" followed by the display name from name(), which may be the
            // formatted fallback.
            List<String> lore = List.of("§a" + name, "§7Lowest BIN: " + price, "", "§eClick to search the auction house!");
            // Unpriced scrolls get Double.MAX_VALUE as their sort key, which places them after
            // every priced one.
            lines.add(new Line(lowest.orElse(Double.MAX_VALUE), new ChestListOverlay.Row(
                    icon != null ? icon : new ItemStack(Items.PAPER),
                    " §7- §a" + name + " " + price, lore, () -> CommandLinks.typeInChat("/ahs " + name))));
        }
        // Cheapest scrolls first, "not on AH" last. Stable, so ties keep discovery order.
        lines.sort((a, b) -> Double.compare(a.price(), b.price()));
        List<ChestListOverlay.Row> rows = new ArrayList<>();
        for (Line line : lines) rows.add(line.row());
        // The header counts all missing scrolls, priced or not. The footer appears only when total
        // > 0, so an all-unpriced list has none.
        return new ChestListOverlay.Display(List.of("§bMissing Travel Scrolls §7(" + missing.size() + ")"),
                rows, total > 0 ? List.of("§7Total on AH: §6" + MiscText.shortFormat(Math.round(total))) : List.of());
    }

    /** A scroll's display name (from the index), with a formatted-id fallback. */
    static String name(String scrollId) {
        // Index names may carry formatting codes, which are stripped for the row text and search
        // command.
        String known = SkyblockItemIndex.nameOf(scrollId);
        if (known != null) return ChatFormatting.stripFormatting(known);
        // For example, "HUB_CASTLE_TRAVEL_SCROLL" becomes "Travel Scroll hub castle".
        return "Travel Scroll " + scrollId.replace("_TRAVEL_SCROLL", "").replace('_', ' ').toLowerCase(Locale.ROOT);
    }

    /** Pure seam for tests: the missing scroll ids for a warps menu's contents. */
    public static List<String> missingScrollsForTesting(List<ItemStack> items) {
        return missingScrolls(items);
    }

    /** Pure seam for tests: the rendered panel for a set of missing scroll ids. */
    public static ChestListOverlay.Display displayForTesting(List<String> missingIds) {
        return display(missingIds);
    }

    /** A display line paired with its lowest-BIN price, so display() can sort cheapest-first. */
    private record Line(double price, ChestListOverlay.Row row) {
    }
}
