/*
 * Keeps, for each SkyBlock item id, what upgrades the item accepts: star count, dungeon flag,
 * recombobulator exclusion, gemstone slots, essence type, prestige target, and booster and power
 * scroll support. init registers update once as the callback for the items resource from
 * PriceService and also starts SkinTargets. update rebuilds the whole map and swaps it into the
 * volatile field, so get never sees a half-built map.
 */
package dev.altevo.skyme.features.items.enchants;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class UpgradeItemData {
    /**
     * locked is true when the slot lists any unlock costs.
     */
    record Slot(String type, boolean locked) {
    }

    record Info(int stars, boolean dungeonItem, boolean recombExcluded, List<Slot> gemstoneSlots,
                String essence, String prestigeName, boolean canHaveBooster, boolean canHavePowerScroll) {
    }

    private static volatile Map<String, Info> items = Map.of();
    private static volatile boolean requested = false;

    private UpgradeItemData() {
    }

    public static synchronized void init() {
        if (requested) return;
        requested = true;
        PriceService.onItemsResource(UpgradeItemData::update);
        SkinTargets.init();
    }

    static @Nullable Info get(String itemId) {
        // Returns null for an empty id and for ids with no upgrade data.
        return itemId.isEmpty() ? null : items.get(itemId);
    }

    public static void update(JsonArray resources) {
        Map<String, Info> building = new HashMap<>(resources.size());
        // The first pass maps ids to display names, so a prestige target can later be shown by
        // name.
        Map<String, String> idToName = new HashMap<>();
        for (JsonElement el : resources) {
            try {
                JsonObject item = el.getAsJsonObject();
                if (item.has("id") && item.has("name"))
                    idToName.put(item.get("id").getAsString(), item.get("name").getAsString());
            } catch (Exception ignored) {
            }
        }
        for (JsonElement el : resources) {
            // Each element has its own try, so one malformed entry is dropped without losing the
            // rest.
            try {
                JsonObject item = el.getAsJsonObject();
                if (!item.has("id")) continue;
                // The number of upgrade_costs entries is taken as the star count.
                int stars = item.has("upgrade_costs") ? item.getAsJsonArray("upgrade_costs").size() : 0;
                boolean dungeon = item.has("dungeon_item") && item.get("dungeon_item").getAsBoolean();
                // True only when can_recombobulate is present and false; an absent key means no
                // exclusion.
                boolean noRecomb = item.has("can_recombobulate") && !item.get("can_recombobulate").getAsBoolean();
                List<Slot> slots = new ArrayList<>();
                if (item.has("gemstone_slots"))
                    for (JsonElement slot : item.getAsJsonArray("gemstone_slots")) {
                        JsonObject s = slot.getAsJsonObject();
                        slots.add(new Slot(s.get("slot_type").getAsString(), s.has("costs") && !s.getAsJsonArray("costs").isEmpty()));
                    }
                String essence = "";
                // The essence type comes from the first star's costs; if several entries name one,
                // the last wins.
                if (stars > 0)
                    for (JsonElement cost : item.getAsJsonArray("upgrade_costs").get(0).getAsJsonArray()) {
                        JsonObject c = cost.getAsJsonObject();
                        if (c.has("essence_type")) essence = c.get("essence_type").getAsString();
                    }
                String prestigeName = "";
                if (item.has("prestige") && item.getAsJsonObject("prestige").has("item_id")) {
                    String prestigeId = item.getAsJsonObject("prestige").get("item_id").getAsString();
                    // Falls back to the raw id when the prestige target has no known name.
                    prestigeName = idToName.getOrDefault(prestigeId, prestigeId);
                }
                boolean booster = item.has("can_have_booster") && item.get("can_have_booster").getAsBoolean();
                boolean powerScroll = item.has("can_have_power_scroll") && item.get("can_have_power_scroll").getAsBoolean();
                // Items with none of these properties are left out, so get returns null for them.
                if (stars == 0 && !dungeon && !noRecomb && slots.isEmpty() && prestigeName.isEmpty() && !booster && !powerScroll)
                    continue;
                building.put(item.get("id").getAsString(), new Info(stars, dungeon, noRecomb, List.copyOf(slots), essence, prestigeName, booster, powerScroll));
            } catch (Exception ignored) {
            }
        }
        // Published as an immutable copy that replaces the previous map in one assignment.
        items = Map.copyOf(building);
    }
}
