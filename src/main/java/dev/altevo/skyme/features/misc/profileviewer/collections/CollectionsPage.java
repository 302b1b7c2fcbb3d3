/*
 * Builds one progress bar per collection category, counting how many of that category's
 * collections the whole co-op has pushed past their last tier threshold. Each collection's tier
 * comes from checking the co-op total against its ascending threshold list. That total is summed
 * over every member of the profile, and the tooltip lists each collection with its tier and
 * amount. The message for absent data is decided once in the constructor and returned by
 * missingData.
 */
package dev.altevo.skyme.features.misc.profileviewer.collections;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.extra.InfoBoxPage;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.utils.Collection;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The classic Collections page: per category, how many collections the co-op has maxed, with each
 * collection's amount and tier in the tooltip.
 */
public class CollectionsPage extends InfoBoxPage {
    private static final Map<String, ItemStack> ICONS = Map.of(
            "FARMING", new ItemStack(Items.WHEAT), "MINING", new ItemStack(Items.STONE_PICKAXE),
            "COMBAT", new ItemStack(Items.STONE_SWORD), "FORAGING", new ItemStack(Items.JUNGLE_SAPLING),
            "FISHING", new ItemStack(Items.FISHING_ROD), "RIFT", new ItemStack(Items.MYCELIUM));

    private final @Nullable String missing;

    public CollectionsPage(JsonObject hypixelProfile, JsonObject member) {
        Map<String, List<Collection>> collections = ProfileViewerScreen.getCollections();
        // An empty collection list takes precedence over the member lacking a "collection" object;
        // boxes are still built either way from whatever categories exist.
        this.missing = collections.isEmpty() ? "Hypixel's collections list didn't download – reopen /pv"
                : !member.has("collection") ? "No collection data – the player's Collections API is off" : null;
        for (Map.Entry<String, List<Collection>> category : collections.entrySet()) {
            int maxed = 0;
            List<Component> tooltip = new ArrayList<>();
            // Turns an upper-case key such as "FARMING" into "Farming".
            String name = category.getKey().charAt(0) + category.getKey().substring(1).toLowerCase(Locale.ROOT);
            tooltip.add(title(name + " Collections"));
            for (Collection collection : category.getValue()) {
                long amount = coopAmount(hypixelProfile, member, collection.id());
                // tier ends as the number of thresholds the amount reaches: with thresholds 50,
                // 100, 250 an amount of 120 stops at tier 2, while 300 runs off the end at tier 3.
                int tier = 0;
                while (tier < collection.tiers().size() && amount >= collection.tiers().getInt(tier)) tier++;
                // Maxed only when every threshold is reached; a collection with no thresholds
                // never counts, so it can't inflate the maxed count.
                boolean done = tier >= collection.tiers().size() && !collection.tiers().isEmpty();
                if (done) maxed++;
                // Maxed lines are gold and the rest gray; tier 0 prints as "0" because there is no
                // numeral for it.
                tooltip.add(line((done ? "§6" : "§7") + collection.name() + " " + (tier == 0 ? "0" : ProfileViewerUtils.decimalToRoman(tier))
                        + " §8" + ProfileViewerUtils.numLetterFormat(amount)));
            }
            int total = category.getValue().size();
            // Fill is maxed/total, forced to 0 for an empty category to avoid dividing by zero,
            // and the bar is complete only when at least one collection exists and all are maxed.
            // Unknown categories fall back to a painting, and the stack is copied so the shared
            // static icon isn't handed to the box.
            boxes.add(Box.bar(ICONS.getOrDefault(category.getKey(), new ItemStack(Items.PAINTING)).copy(),
                    "§a" + name + " " + maxed + "/" + total, total == 0 ? 0 : (double) maxed / total, maxed == total && total > 0, tooltip));
        }
    }

    /** The collection's amount summed over every member, as the game counts it. */
    private static long coopAmount(JsonObject hypixelProfile, JsonObject member, String id) {
        // Without a "members" object the member's own amount is used, read by dotted path with 0
        // as the default.
        if (!(hypixelProfile.get("members") instanceof JsonObject members)) return PvJson.getLong(member, "collection." + id, 0);
        long total = 0;
        for (Map.Entry<String, JsonElement> entry : members.entrySet()) {
            // Members with no collection object, or no primitive value for this id, add nothing to
            // the sum.
            if (entry.getValue() instanceof JsonObject other && other.get("collection") instanceof JsonObject amounts
                    && amounts.get(id) instanceof JsonElement amount && amount.isJsonPrimitive()) {
                total += amount.getAsLong();
            }
        }
        return total;
    }

    @Override
    public @Nullable String missingData() {
        return missing;
    }
}
