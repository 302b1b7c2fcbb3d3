/*
 * Builds the config-screen entries for the attribute overlay and attribute shard features, using
 * the YACL API. groups reads starting values from root and returns two option groups with a list
 * option placed between them. Each bound option reads and writes through configSupplier, so edits
 * land on whatever config instance the supplier returns at that moment. Overlay changes call
 * AttributeOverlay.clearCache and most shard changes call AttributeShardOverlay.onConfigChanged,
 * through the overlayBool and shardBool wrappers around bool. Translation keys all sit under
 * "skyme.misc.attribute.", and each description key adds ".@Tooltip".
 */
package dev.altevo.skyme.features.misc.attribute;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Static helper only; the private constructor keeps it from being instantiated.
 */
public final class AttributeOptions {
    private AttributeOptions() {
    }

    /**
     * Values taken from root become the first argument of each binding (the option's default),
     * while the getter and setter lambdas call configSupplier.get() every time. A reset therefore
     * restores root's values, but reads and writes follow the supplier's current instance.
     */
    public static List<OptionGroup> groups(AttributeConfig root, Supplier<AttributeConfig> configSupplier) {
        // These two locals only supply the defaults; no setter writes through them.
        AttributeConfig.AttributeOverlayConfig overlay = root.attributeOverlay;
        AttributeConfig.AttributeShardsConfig shards = root.attributeShards;

        OptionGroup overlayGroup = OptionGroup.createBuilder()
                .name(Component.translatable("skyme.misc.attribute.overlay"))
                .description(OptionDescription.of(Component.translatable("skyme.misc.attribute.overlay.@Tooltip")))
                .option(bool("overlay.enabled", overlay.enabled, () -> configSupplier.get().attributeOverlay.enabled, value -> {
                    // Built with bool directly under the key "overlay.enabled", which gives the
                    // same key and refresh that overlayBool("enabled", ...) would give.
                    configSupplier.get().attributeOverlay.enabled = value;
                    // The cache is cleared after the new value is stored, so the overlay's next
                    // computation sees the change.
                    AttributeOverlay.clearCache();
                }))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable("skyme.misc.attribute.overlay.minimumLevel"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.attribute.overlay.minimumLevel.@Tooltip")))
                        .binding(overlay.minimumLevel, () -> configSupplier.get().attributeOverlay.minimumLevel, value -> {
                            // The slider controller limits this value to 0 through 10 in steps of
                            // 1, so the setter only receives whole numbers in that range.
                            configSupplier.get().attributeOverlay.minimumLevel = value;
                            AttributeOverlay.clearCache();
                        })
                        .controller(option -> IntegerSliderControllerBuilder.create(option).range(0, 10).step(1))
                        .build())
                .option(overlayBool("highlightGoodRolls", overlay.highlightGoodRolls, () -> configSupplier.get().attributeOverlay.highlightGoodRolls, value -> configSupplier.get().attributeOverlay.highlightGoodRolls = value))
                .option(overlayBool("highlightGoodAttributes", overlay.highlightGoodAttributes, () -> configSupplier.get().attributeOverlay.highlightGoodAttributes, value -> configSupplier.get().attributeOverlay.highlightGoodAttributes = value))
                .option(overlayBool("goodRollsOverrideLevel", overlay.goodRollsOverrideLevel, () -> configSupplier.get().attributeOverlay.goodRollsOverrideLevel, value -> configSupplier.get().attributeOverlay.goodRollsOverrideLevel = value))
                .option(overlayBool("ignoreList", overlay.ignoreList, () -> configSupplier.get().attributeOverlay.ignoreList, value -> configSupplier.get().attributeOverlay.ignoreList = value))
                .option(overlayBool("hideNonGoodRolls", overlay.hideNonGoodRolls, () -> configSupplier.get().attributeOverlay.hideNonGoodRolls, value -> configSupplier.get().attributeOverlay.hideNonGoodRolls = value))
                .build();

        // ListOption is itself an OptionGroup, which is why it can sit in the returned list
        // between the two plain groups. Its enum controller picks one AttributeType per entry.
        ListOption<AttributeApi.AttributeType> attributesList = ListOption.<AttributeApi.AttributeType>createBuilder()
                .name(Component.translatable("skyme.misc.attribute.overlay.attributesList"))
                .description(OptionDescription.of(Component.translatable("skyme.misc.attribute.overlay.attributesList.@Tooltip")))
                .binding(overlay.attributesList, () -> configSupplier.get().attributeOverlay.attributesList, value -> {
                    // The incoming list is copied into a new ArrayList, so the config keeps its
                    // own mutable list instead of holding the one passed to the setter.
                    configSupplier.get().attributeOverlay.attributesList = new ArrayList<>(value);
                    // The list feeds the overlay, so the cache is cleared after every edit, just
                    // as for the overlay's boolean options.
                    AttributeOverlay.clearCache();
                })
                .controller(option -> EnumControllerBuilder.create(option).enumClass(AttributeApi.AttributeType.class))
                .initial(AttributeApi.AttributeType.UNKNOWN)
                .collapsed(true)
                .build();

        // Toggles, sorting, price source and the button each trigger
        // AttributeShardOverlay.onConfigChanged. tierAsStackSize and maxTooltip, built further
        // down, only store their value.
        OptionGroup shardsGroup = OptionGroup.createBuilder()
                .name(Component.translatable("skyme.misc.attribute.shards"))
                .description(OptionDescription.of(Component.translatable("skyme.misc.attribute.shards.@Tooltip")))
                .option(shardBool("enabled", shards.enabled, () -> configSupplier.get().attributeShards.enabled, v -> configSupplier.get().attributeShards.enabled = v))
                .option(shardBool("hideMaxed", shards.hideMaxed, () -> configSupplier.get().attributeShards.hideMaxed, v -> configSupplier.get().attributeShards.hideMaxed = v))
                .option(shardBool("onlyNotUnlocked", shards.onlyNotUnlocked, () -> configSupplier.get().attributeShards.onlyNotUnlocked, v -> configSupplier.get().attributeShards.onlyNotUnlocked = v))
                .option(shardBool("includeHuntingBox", shards.includeHuntingBox, () -> configSupplier.get().attributeShards.includeHuntingBox, v -> configSupplier.get().attributeShards.includeHuntingBox = v))
                .option(shardBool("includeBazaarOrders", shards.includeBazaarOrders, () -> configSupplier.get().attributeShards.includeBazaarOrders, v -> configSupplier.get().attributeShards.includeBazaarOrders = v))
                .option(shardBool("onlyCurrentInventory", shards.onlyCurrentInventory, () -> configSupplier.get().attributeShards.onlyCurrentInventory, v -> configSupplier.get().attributeShards.onlyCurrentInventory = v))
                .option(Option.<AttributeConfig.AttributeShardSorting>createBuilder()
                        .name(Component.translatable("skyme.misc.attribute.shards.displaySortingMethod"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.attribute.shards.displaySortingMethod.@Tooltip")))
                        .binding(shards.displaySortingMethod, () -> configSupplier.get().attributeShards.displaySortingMethod, value -> {
                            // The sorting method is stored before the overlay is notified, so the
                            // rebuild uses the new order.
                            configSupplier.get().attributeShards.displaySortingMethod = value;
                            AttributeShardOverlay.onConfigChanged();
                        })
                        .controller(option -> EnumControllerBuilder.create(option).enumClass(AttributeConfig.AttributeShardSorting.class))
                        .build())
                .option(Option.<AttributeConfig.AttributeShardPriceSource>createBuilder()
                        .name(Component.translatable("skyme.misc.attribute.shards.overlayPriceSource"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.attribute.shards.overlayPriceSource.@Tooltip")))
                        .binding(shards.overlayPriceSource, () -> configSupplier.get().attributeShards.overlayPriceSource, value -> {
                            // Same store-then-notify order as the sorting option, here for the
                            // price source.
                            configSupplier.get().attributeShards.overlayPriceSource = value;
                            AttributeShardOverlay.onConfigChanged();
                        })
                        .controller(option -> EnumControllerBuilder.create(option).enumClass(AttributeConfig.AttributeShardPriceSource.class))
                        .build())
                .option(Option.<Boolean>createBuilder()
                        .name(Component.translatable("skyme.misc.attribute.shards.tierAsStackSize"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.attribute.shards.tierAsStackSize.@Tooltip")))
                        .binding(shards.tierAsStackSize, () -> configSupplier.get().attributeShards.tierAsStackSize, value -> configSupplier.get().attributeShards.tierAsStackSize = value)
                        .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                        .build())
                .option(Option.<Boolean>createBuilder()
                        .name(Component.translatable("skyme.misc.attribute.shards.maxTooltip"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.attribute.shards.maxTooltip.@Tooltip")))
                        .binding(shards.maxTooltip, () -> configSupplier.get().attributeShards.maxTooltip, value -> configSupplier.get().attributeShards.maxTooltip = value)
                        .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                        .build())
                .option(ButtonOption.createBuilder()
                        .name(Component.translatable("skyme.misc.attribute.shards.resetHuntingBox"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.attribute.shards.resetHuntingBox.@Tooltip")))
                        .text(Component.translatable("skyme.misc.attribute.shards.resetHuntingBox.button"))
                        .action(screen -> {
                            // The button binds no value. It clears the hunting-box shard data
                            // first and then notifies the overlay, so the refresh no longer counts
                            // those shards.
                            AttributeShardsData.resetHuntingBoxShards();
                            AttributeShardOverlay.onConfigChanged();
                        })
                        .build())
                .build();

        // Entries show on the screen in this order: overlay group, attribute list, shards group.
        return List.of(overlayGroup, attributesList, shardsGroup);
    }

    /**
     * Adds the "overlay." prefix and wraps the setter so the overlay cache is cleared after each
     * store. For example, "hideNonGoodRolls" resolves to the name key
     * "skyme.misc.attribute.overlay.hideNonGoodRolls".
     */
    private static Option<Boolean> overlayBool(String key, boolean initial, Supplier<Boolean> get, Consumer<Boolean> set) {
        return bool("overlay." + key, initial, get, value -> {
            // The value is stored before clearCache runs. Reversing the order could let a
            // recomputation read the old value.
            set.accept(value);
            AttributeOverlay.clearCache();
        });
    }

    /**
     * Adds the "shards." prefix and wraps the setter so AttributeShardOverlay.onConfigChanged runs
     * after each store. For example, "hideMaxed" resolves to
     * "skyme.misc.attribute.shards.hideMaxed".
     */
    private static Option<Boolean> shardBool(String key, boolean initial, Supplier<Boolean> get, Consumer<Boolean> set) {
        return bool("shards." + key, initial, get, value -> {
            // Store first, then notify, so the shard overlay rebuilds from the updated setting.
            set.accept(value);
            AttributeShardOverlay.onConfigChanged();
        });
    }

    /**
     * Shared boolean builder: key is already prefixed by the caller. For "shards.enabled" the name
     * key becomes "skyme.misc.attribute.shards.enabled" and the description key becomes
     * "skyme.misc.attribute.shards.enabled.@Tooltip". The toggle is drawn with the coloured
     * boolean controller.
     */
    private static Option<Boolean> bool(String key, boolean initial, Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable("skyme.misc.attribute." + key))
                .description(OptionDescription.of(Component.translatable("skyme.misc.attribute." + key + ".@Tooltip")))
                .binding(initial, get, set)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }
}
