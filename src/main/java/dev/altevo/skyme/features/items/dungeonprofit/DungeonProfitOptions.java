/*
 * Builds the YACL "Dungeon Profit" option group, where every option's binding reads and writes one
 * field of the live config block passed in and uses the matching field of the defaults block as
 * its reset value. Toggles go through the shared ItemsCategory.bool helper, the neutral threshold
 * uses a plain integer field, and the four palette colors share one enum-cycler helper that turns
 * ChatFormatting constant names into readable labels. Translation keys for names and tooltips are
 * built under the "skyme.items.dungeonProfit." prefix.
 */
package dev.altevo.skyme.features.items.dungeonprofit;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.altevo.skyme.config.ItemsCategory;
import dev.altevo.skyme.config.ItemsConfig;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * The YACL options for dungeon profit and Croesus, bound to live {@link ItemsConfig.DungeonProfit} fields so
 * edits are written back.
 */
public final class DungeonProfitOptions {
    /**
     * Private so the class is only used through its static methods.
     */
    private DungeonProfitOptions() {
    }

    /** The "Dungeon Profit" group, bound to the live {@code current} block with {@code defaults} for reset. */
    public static OptionGroup create(ItemsConfig.DungeonProfit defaults, ItemsConfig.DungeonProfit current) {
        // Each setter lambda assigns straight into a field of current, so an edit lands in that
        // same object and its getter reads the new value back. The options appear in the order
        // they are added here.
        return OptionGroup.createBuilder()
                .name(Component.translatable("skyme.items.dungeonProfit"))
                .option(ItemsCategory.bool("dungeonProfit.enableProfitCalculator", defaults.enableProfitCalculator,
                        () -> current.enableProfitCalculator, v -> current.enableProfitCalculator = v))
                .option(ItemsCategory.bool("dungeonProfit.croesusProfit", defaults.croesusProfit,
                        () -> current.croesusProfit, v -> current.croesusProfit = v))
                .option(ItemsCategory.bool("dungeonProfit.includeKismet", defaults.includeKismet,
                        () -> current.includeKismet, v -> current.includeKismet = v))
                .option(ItemsCategory.bool("dungeonProfit.includeEssence", defaults.includeEssence,
                        () -> current.includeEssence, v -> current.includeEssence = v))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable("skyme.items.dungeonProfit.neutralThreshold"))
                        .description(OptionDescription.of(Component.translatable(
                                "skyme.items.dungeonProfit.neutralThreshold.@Tooltip")))
                        .binding(defaults.neutralThreshold, () -> current.neutralThreshold,
                                v -> current.neutralThreshold = v)
                        .controller(IntegerFieldControllerBuilder::create)
                        .build())
                .option(color("neutralColor", defaults.neutralColor, () -> current.neutralColor,
                        v -> current.neutralColor = v))
                .option(color("profitColor", defaults.profitColor, () -> current.profitColor,
                        v -> current.profitColor = v))
                .option(color("lossColor", defaults.lossColor, () -> current.lossColor,
                        v -> current.lossColor = v))
                .option(color("incompleteColor", defaults.incompleteColor, () -> current.incompleteColor,
                        v -> current.incompleteColor = v))
                .option(ItemsCategory.bool("dungeonProfit.sbaDungeonProfitOverlay", defaults.sbaDungeonProfitOverlay,
                        () -> current.sbaDungeonProfitOverlay, v -> current.sbaDungeonProfitOverlay = v))
                .option(ItemsCategory.bool("dungeonProfit.showKismetFeatherLoss", defaults.showKismetFeatherLoss,
                        () -> current.showKismetFeatherLoss, v -> current.showKismetFeatherLoss = v))
                .build();
    }

    /** Builds a bound {@link ChatFormatting} color cycler for one of the profit palette colors. */
    private static Option<ChatFormatting> color(String name, ChatFormatting defaults,
            Supplier<ChatFormatting> getter, Consumer<ChatFormatting> setter) {
        // The name and tooltip keys both come from the name argument, so "profitColor" gives
        // "skyme.items.dungeonProfit.profitColor" and
        // "skyme.items.dungeonProfit.profitColor.@Tooltip", and each color needs both keys in the
        // language file.
        return Option.<ChatFormatting>createBuilder()
                .name(Component.translatable("skyme.items.dungeonProfit." + name))
                .description(OptionDescription.of(Component.translatable("skyme.items.dungeonProfit." + name
                        + ".@Tooltip")))
                .binding(defaults, getter, setter)
                .controller(opt -> EnumControllerBuilder.create(opt).enumClass(ChatFormatting.class)
                        .formatValue(v -> {
                            // Lowercasing uses Locale.ENGLISH so the label does not depend on the
                            // system locale, and underscores become spaces, turning DARK_GREEN
                            // into "dark green".
                            String lower = v.name().toLowerCase(Locale.ENGLISH).replace('_', ' ');
                            // Only the first character is uppercased, so "dark green" is shown as
                            // "Dark green". charAt(0) cannot fail because enum constant names are
                            // never empty.
                            return Component.literal(Character.toUpperCase(lower.charAt(0)) + lower.substring(1));
                        }))
                .build();
    }
}
