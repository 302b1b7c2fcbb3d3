/*
 * Builds a ChestListOverlay checklist of attribute shards while a shard menu is open, showing
 * shards still to gain and their bazaar cost. init wires update to inventory opens and updates and
 * to bazaar price updates, and clears the icon cache on repo reload. update walks the shard list
 * from the repo constant and derives owned counts from profile storage, tier progress from
 * AttributeShardsData and prices from MiscBazaar. It then sorts, caps the rows and hands the
 * display to the overlay. update does nothing until init has created the overlay.
 */
package dev.altevo.skyme.features.misc.attribute;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.hannimisc.ChestListOverlay;
import dev.altevo.skyme.features.misc.skyhannidata.MiscBazaar;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The attribute shard checklist beside the Attribute Menu, Hunting Box and bazaar shard pages:
 * each shard still to level with the shards it lacks to the next tier and to max (counting the
 * Hunting Box and open buy orders when set) and what they cost on the bazaar, sorted by price.
 */
public final class AttributeShardOverlay {
    public static final String HUD_ID = "misc_attribute_shards";
    /**
     * Caps drawn rows only; the header count still includes every entry.
     */
    private static final int MAX_ROWS = 60;

    /**
     * Null until init, which update and onConfigChanged check first.
     */
    private static ChestListOverlay overlay;
    /**
     * Icons are cached by internal name and cleared on repo reload, since the textures come from
     * the repo.
     */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    private AttributeShardOverlay() {}

    static AttributeConfig.AttributeShardsConfig config() {
        return Attributes.config().attributeShards;
    }

    private static boolean inShardMenu() {
        return MiscInventory.isInside(MiscInventory.ATTRIBUTE_MENU) || MiscInventory.isInside(MiscInventory.HUNTING_BOX)
                || MiscInventory.isInside(MiscInventory.BAZAAR_SHARDS);
    }

    public static void init() {
        // MiscBazaar is initialised with a condition that holds only while the checklist is
        // enabled and the player is on SkyBlock.
        MiscBazaar.init(() -> config().enabled && SkyblockState.isOnSkyblock());
        // The first supplier decides whether the overlay is enabled; the second makes it visible
        // only inside one of the three shard menus.
        overlay = new ChestListOverlay(HUD_ID, Component.translatable("skyme.misc.hud.attributeShards"),
                () -> config().enabled, () -> SkyblockState.skyblockFeaturesActive() && inShardMenu(), 200, 2, 24);
        overlay.setPreview(() -> new ChestListOverlay.Display(List.of("§bAttribute Shards"),
                List.of(new ChestListOverlay.Row(new ItemStack(Items.PRISMARINE_SHARD), "§fTiger §73→4 §e12x §6240k", List.of(), null)),
                List.of("§7Total: §6240k")));
        // Opening, updating the chest and new bazaar prices all rebuild the list, so counts and
        // costs stay current.
        MiscInventory.onFullyOpened(inventory -> update());
        MiscInventory.onUpdated(inventory -> update());
        MiscBazaar.onUpdated(AttributeShardOverlay::update);
        MiscRepo.onReload(ICONS::clear);
    }

    /** A setting changed: rebuild the list with it. */
    public static void onConfigChanged() {
        if (overlay != null) update();
    }

    /** One listed shard: its id, what it lacks and what that costs. */
    private record Entry(String internal, String name, int tier, int toNext, int toMax, double nextPrice, double maxPrice) {}

    static void update() {
        if (overlay == null) return;
        // Leaving the shard menus clears the list instead of leaving the last one shown.
        if (!inShardMenu()) {
            overlay.setDisplay(ChestListOverlay.Display.EMPTY);
            return;
        }
        var config = config();
        var profile = MiscProfileStorage.profileSpecific();
        Set<String> inMenu = MiscInventory.itemIdsInOpenChest();
        JsonObject constant = MiscRepo.getConstant(MiscRepo.ATTRIBUTE_SHARDS);
        List<Entry> entries = new ArrayList<>();
        for (String internal : shardNames(constant)) {
            var info = AttributeShardsData.shardInfo(internal);
            int total = AttributeShardsData.amountToMax(internal);
            // Skips shards missing from the table and shards whose rarity has no tiers, where the
            // total to max is 0.
            if (info == null || total <= 0) continue;
            if (config.onlyCurrentInventory && !inMenu.contains(internal)) continue;
            var stored = AttributeShardsData.storedData(internal);
            int syphoned = stored == null ? 0 : stored.amountSyphoned;
            // onlyNotUnlocked keeps only shards with nothing syphoned yet.
            if (config.onlyNotUnlocked && syphoned > 0) continue;
            // For example, 10 syphoned, 4 in the Hunting Box and 6 still on buy orders count as 20
            // owned when both options are on.
            int owned = syphoned + (config.includeHuntingBox && stored != null ? stored.amountInBox : 0)
                    + (config.includeBazaarOrders ? ordered(profile, internal) : 0);
            int[] tier = AttributeShardsData.findTierAndAmountUntilNext(internal, owned);
            // tier[2] is the count still needed to max, so 0 means maxed.
            if (tier[2] <= 0 && config.hideMaxed) continue;
            String bazaarId = MiscRepo.shardBazaarProductId(internal);
            Double unit = bazaarId == null ? null : MiscBazaar.price(bazaarId, config.overlayPriceSource.instantBuy);
            // A shard without a bazaar id or price costs 0 and therefore sorts to the top.
            double price = unit == null ? 0 : unit;
            // With a unit price of 20,000 and 12 shards to the next tier, nextPrice is 240,000.
            entries.add(new Entry(internal, MiscItems.rarityColor(info.rarity()) + info.displayName(), tier[0], tier[1], tier[2],
                    price * tier[1], price * tier[2]));
        }
        // Both orders are ascending, so the cheapest shards come first.
        Comparator<Entry> order = config.displaySortingMethod == AttributeConfig.AttributeShardSorting.PRICE_TO_MAXED
                ? Comparator.comparingDouble(Entry::maxPrice) : Comparator.comparingDouble(Entry::nextPrice);
        entries.sort(order);
        List<ChestListOverlay.Row> rows = new ArrayList<>();
        double totalPrice = 0;
        for (Entry entry : entries.subList(0, Math.min(MAX_ROWS, entries.size()))) {
            boolean toMax = config.displaySortingMethod == AttributeConfig.AttributeShardSorting.PRICE_TO_MAXED;
            double price = toMax ? entry.maxPrice() : entry.nextPrice();
            int amount = toMax ? entry.toMax() : entry.toNext();
            // The total sums only the rows shown, not entries beyond MAX_ROWS.
            totalPrice += price;
            // A maxed row shows "MAXED"; otherwise it shows current tier → target (the max tier or
            // the next one, by sorting mode), the amount and its price.
            String text = entry.name() + " §7" + entry.tier() + (entry.toMax() <= 0 ? " §a§lMAXED"
                    : "→" + (toMax ? AttributeShardsData.maxTier(entry.internal()) : entry.tier() + 1)
                    + " §e" + MiscText.addSeparators(amount) + "x §6" + MiscText.shortFormat(price));
            rows.add(new ChestListOverlay.Row(shardIcon(entry.internal()), text, List.of(
                    "§7To next tier: §e" + MiscText.addSeparators(entry.toNext()) + " §7(§6" + MiscText.shortFormat(entry.nextPrice()) + "§7)",
                    "§7To max: §e" + MiscText.addSeparators(entry.toMax()) + " §7(§6" + MiscText.shortFormat(entry.maxPrice()) + "§7)"), null));
        }
        // The header count is entries.size(), so it can exceed the number of rows drawn.
        overlay.setDisplay(rows.isEmpty() ? ChestListOverlay.Display.EMPTY : new ChestListOverlay.Display(
                List.of("§bAttribute Shards §7(" + entries.size() + ")"), rows, List.of("§7Total: §6" + MiscText.shortFormat(totalPrice))));
    }

    /** Shards still bought but not yet claimed from the bazaar. */
    private static int ordered(MiscProfileStorage.ProfileData profile, String internal) {
        // Counts remaining shards on buy orders only. For example, 64 ordered with 20 claimed adds
        // 44. A shard without a bazaar id never equals a product id and adds 0.
        if (profile == null) return 0;
        String bazaarId = MiscRepo.shardBazaarProductId(internal);
        int amount = 0;
        for (var order : profile.bazaarOrders) {
            if (!order.sell && order.productId.equals(bazaarId)) amount += order.amount - order.claimed;
        }
        return amount;
    }

    /**
     * Names keep the constant's order; elements without "internalName" are skipped.
     */
    private static List<String> shardNames(JsonObject constant) {
        List<String> names = new ArrayList<>();
        if (constant != null && constant.get("attributes") instanceof JsonArray attributes) {
            for (JsonElement element : attributes) {
                if (element instanceof JsonObject entry && entry.has("internalName")) names.add(entry.get("internalName").getAsString());
            }
        }
        return names;
    }

    /** The shard's head icon from the repo texture, or a barrier when the repo has none. */
    public static ItemStack shardIcon(String internal) {
        // The barrier fallback is cached as well, so a shard without a texture keeps it until the
        // next repo reload clears ICONS.
        return ICONS.computeIfAbsent(internal, id -> {
            JsonObject constant = MiscRepo.getConstant(MiscRepo.ATTRIBUTE_SHARDS);
            if (constant != null && constant.get("attributes") instanceof JsonArray attributes) {
                for (JsonElement element : attributes) {
                    if (element instanceof JsonObject entry && entry.has("internalName")
                            && entry.get("internalName").getAsString().equals(id) && entry.has("texture")) {
                        return MiscItems.skull(entry.get("texture").getAsString());
                    }
                }
            }
            return new ItemStack(Items.BARRIER);
        });
    }
}
