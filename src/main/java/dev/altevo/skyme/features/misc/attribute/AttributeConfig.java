/*
 * Holds the settings for two attribute features, each as a nested object with public mutable
 * fields and default values: an item overlay and a shard listing. The overlay options filter
 * attributes by type and minimum level and control how good rolls are highlighted. The shard
 * options choose which shards appear, how they are sorted, and which bazaar price is used. The two
 * enums turn their constant names into translated display text through I18n keys.
 */
package dev.altevo.skyme.features.misc.attribute;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

public class AttributeConfig {
    public AttributeOverlayConfig attributeOverlay = new AttributeOverlayConfig();
    public AttributeShardsConfig attributeShards = new AttributeShardsConfig();

    public static class AttributeOverlayConfig {
        public boolean enabled = true;
        /**
         * Starts with every AttributeType, copied into an ArrayList because the List.of result
         * cannot be changed.
         */
        public List<AttributeApi.AttributeType> attributesList = new ArrayList<>(List.of(AttributeApi.AttributeType.values()));
        public int minimumLevel = 0;
        public boolean highlightGoodRolls = true;
        public boolean highlightGoodAttributes = false;
        public boolean goodRollsOverrideLevel = true;
        public boolean ignoreList = false;
        public boolean hideNonGoodRolls = false;

    }

    public static class AttributeShardsConfig {
        public boolean enabled = true;
        public boolean hideMaxed = true;
        public boolean onlyNotUnlocked = true;
        public boolean includeHuntingBox = false;
        public boolean includeBazaarOrders = true;
        public boolean onlyCurrentInventory = false;
        public AttributeShardSorting displaySortingMethod = AttributeShardSorting.PRICE_TO_NEXT_TIER;
        public AttributeShardPriceSource overlayPriceSource = AttributeShardPriceSource.INSTANT_BUY;
        public boolean tierAsStackSize = true;
        public boolean maxTooltip = true;
    }

    public enum AttributeShardSorting {
        PRICE_TO_NEXT_TIER,
        PRICE_TO_MAXED;

        @Override
        public String toString() {
            // Builds the key from the constant name, for example
            // skyme.misc.attribute.sorting.PRICE_TO_MAXED.
            return I18n.get("skyme.misc.attribute.sorting." + this.name());
        }
    }

    public enum AttributeShardPriceSource {
        INSTANT_BUY(true),
        SELL_ORDER(false);

        /**
         * True only for INSTANT_BUY, so callers can choose the price side without comparing
         * constants.
         */
        public final boolean instantBuy;

        AttributeShardPriceSource(boolean instantBuy) {
            this.instantBuy = instantBuy;
        }

        @Override
        public String toString() {
            // Builds the key from the constant name, for example
            // skyme.misc.attribute.priceSource.SELL_ORDER.
            return I18n.get("skyme.misc.attribute.priceSource." + this.name());
        }
    }
}
