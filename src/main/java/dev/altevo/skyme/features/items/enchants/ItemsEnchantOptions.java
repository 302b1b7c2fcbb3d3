/*
 * Builds the config screen option groups for enchant tooltips, item cooldowns and item
 * quality-of-life toggles. Every method takes two ItemsConfig objects. The first supplies each
 * option's default value, and the second is the one read and written while the screen is open.
 * Setters that change how enchant text is drawn also call EnchantManager.markCacheDirty so cached
 * results are rebuilt. The dirty and color helpers bundle that call, while plain
 * ItemsCategory.bool options only store the value. Labels use the translation key
 * skyme.items.<key>, and descriptions add a .@Tooltip suffix.
 */
package dev.altevo.skyme.features.items.enchants;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.altevo.skyme.config.ItemsCategory;
import dev.altevo.skyme.config.ItemsConfig;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Holds only static builders, so it is final and its constructor is private.
 */
public final class ItemsEnchantOptions {
    private ItemsEnchantOptions() {
    }

    /**
     * Lays out the enchant group in screen order: feature toggles, the layout choice, lore and
     * highlight flags, then a color and bold pair for each enchant tier, and last the comma color
     * and style. c is read only for defaults; every getter and setter goes through q, so defaults
     * stay fixed while edits land in p.
     */
    public static OptionGroup enchants(ItemsConfig items, ItemsConfig p) {
        ItemsConfig.Enchants c = items.enchants;
        ItemsConfig.Enchants q = p.enchants;
        return OptionGroup.createBuilder()
                .name(Component.translatable("skyme.items.enchants"))
                .option(ItemsCategory.bool("enchants.enabled", c.enabled, () -> q.enabled, v -> {
                    q.enabled = v;
                    // Turning the feature on or off changes every enchant tooltip, so the cache is
                    // flagged together with the stored value.
                    EnchantManager.markCacheDirty();
                }))
                .option(ItemsCategory.bool("enchants.showMissingEnchants", c.showMissingEnchants,
                        () -> q.showMissingEnchants, v -> q.showMissingEnchants = v))
                .option(ItemsCategory.bool("enchants.showMissingEnchantLevels", c.showMissingEnchantLevels,
                        () -> q.showMissingEnchantLevels, v -> q.showMissingEnchantLevels = v))
                .option(ItemsCategory.bool("enchants.showMissingUpgrades", c.showMissingUpgrades,
                        () -> q.showMissingUpgrades, v -> q.showMissingUpgrades = v))
                .option(ItemsCategory.bool("enchants.hideVanillaEnchants", c.hideVanillaEnchants,
                        () -> q.hideVanillaEnchants, v -> q.hideVanillaEnchants = v))
                .option(Option.<ItemsConfig.Enchants.Layout>createBuilder()
                        .name(Component.translatable("skyme.items.enchants.layout"))
                        .description(OptionDescription.of(Component.translatable("skyme.items.enchants.layout.@Tooltip")))
                        .binding(c.layout, () -> q.layout, v -> {
                            q.layout = v;
                            // The layout enum changes how enchant lines are arranged, so it flags
                            // the cache like dirty does; it is built inline because dirty only
                            // handles booleans.
                            EnchantManager.markCacheDirty();
                        })
                        .controller(opt -> EnumControllerBuilder.create(opt).enumClass(ItemsConfig.Enchants.Layout.class))
                        .build())
                .option(dirty("enchants.hideEnchantmentLore", c.hideEnchantmentLore,
                        () -> q.hideEnchantmentLore, v -> q.hideEnchantmentLore = v))
                .option(dirty("enchants.highlightEnchantments", c.highlightEnchantments,
                        () -> q.highlightEnchantments, v -> q.highlightEnchantments = v))
                .option(color("enchants.ultimateColor", c.ultimateColor,
                        () -> q.ultimateColor, v -> q.ultimateColor = v))
                .option(dirty("enchants.ultimateBold", c.ultimateBold,
                        () -> q.ultimateBold, v -> q.ultimateBold = v))
                .option(dirty("enchants.perfectBold", c.perfectBold,
                        () -> q.perfectBold, v -> q.perfectBold = v))
                .option(color("enchants.greatColor", c.greatColor,
                        () -> q.greatColor, v -> q.greatColor = v))
                .option(dirty("enchants.greatBold", c.greatBold,
                        () -> q.greatBold, v -> q.greatBold = v))
                .option(color("enchants.goodColor", c.goodColor,
                        () -> q.goodColor, v -> q.goodColor = v))
                .option(dirty("enchants.goodBold", c.goodBold,
                        () -> q.goodBold, v -> q.goodBold = v))
                .option(color("enchants.poorColor", c.poorColor,
                        () -> q.poorColor, v -> q.poorColor = v))
                .option(dirty("enchants.poorBold", c.poorBold,
                        () -> q.poorBold, v -> q.poorBold = v))
                .option(color("enchants.commaColor", c.commaColor,
                        () -> q.commaColor, v -> q.commaColor = v))
                .option(dirty("enchants.defaultCommaStyle", c.defaultCommaStyle,
                        () -> q.defaultCommaStyle, v -> q.defaultCommaStyle = v))
                .build();
    }

    /**
     * A single toggle; its setter stores the value without touching the enchant cache.
     */
    public static OptionGroup cooldowns(ItemsConfig items, ItemsConfig p) {
        return OptionGroup.createBuilder()
                .name(Component.translatable("skyme.items.cooldowns"))
                .option(ItemsCategory.bool("cooldowns.enabled", items.cooldowns.enabled,
                        () -> p.cooldowns.enabled, v -> p.cooldowns.enabled = v))
                .build();
    }

    /**
     * Appends to a builder owned by the caller and returns that same builder, so the caller keeps
     * chaining and builds the group itself. Only replaceRomanNumerals goes through dirty; the
     * other three options only set their field.
     */
    public static OptionGroup.Builder addQolOptions(OptionGroup.Builder builder, ItemsConfig items, ItemsConfig p) {
        ItemsConfig.Qol qc = items.qol;
        ItemsConfig.Qol qq = p.qol;
        return builder
                .option(ItemsCategory.bool("qol.showSkyblockItemId", qc.showSkyblockItemId,
                        () -> qq.showSkyblockItemId, v -> qq.showSkyblockItemId = v))
                .option(dirty("qol.replaceRomanNumerals", qc.replaceRomanNumerals,
                        () -> qq.replaceRomanNumerals, v -> qq.replaceRomanNumerals = v))
                .option(ItemsCategory.bool("qol.dontReplaceRomanNumeralsInItemName", qc.dontReplaceRomanNumeralsInItemName,
                        () -> qq.dontReplaceRomanNumeralsInItemName, v -> qq.dontReplaceRomanNumeralsInItemName = v))
                .option(ItemsCategory.bool("qol.hideSoulweaverSkulls", qc.hideSoulweaverSkulls,
                        () -> qq.hideSoulweaverSkulls, v -> qq.hideSoulweaverSkulls = v));
    }

    /**
     * Wraps ItemsCategory.bool so the setter first stores the value and only then marks the
     * enchant cache dirty, so the flag is never raised before the value it depends on has changed.
     */
    private static Option<Boolean> dirty(String key, boolean def, Supplier<Boolean> pending, Consumer<Boolean> set) {
        return ItemsCategory.bool(key, def, pending, v -> {
            set.accept(v);
            EnchantManager.markCacheDirty();
        });
    }

    /**
     * Colors are kept as ARGB ints in the config but edited as java.awt.Color; the true flag makes
     * Color read the top byte as alpha rather than ignoring it.
     */
    private static Option<Color> color(String key, int def, IntSupplier pending, IntConsumer set) {
        return Option.<Color>createBuilder()
                .name(Component.translatable("skyme.items." + key))
                .description(OptionDescription.of(Component.translatable("skyme.items." + key + ".@Tooltip")))
                .binding(new Color(def, true), () -> new Color(pending.getAsInt(), true), v -> {
                    // Forces the alpha byte to 0xFF so stored colors are always opaque: a pick of
                    // 0x8055FF55 is saved as 0xFF55FF55.
                    set.accept(v.getRGB() | 0xFF000000);
                    EnchantManager.markCacheDirty();
                })
                .controller(ColorControllerBuilder::create)
                .build();
    }
}
