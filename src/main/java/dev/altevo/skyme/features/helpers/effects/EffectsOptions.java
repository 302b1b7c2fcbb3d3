/*
 * Builds the YACL option groups for four effect helpers: compact damage numbers, rare-drop special
 * effects, the Crystal Hollows chest highlight and a single cat toggle. Each option takes its
 * default from the draft config passed in. Its getter and setter call the working supplier every
 * time they run, so they always read and write whatever config that supplier returns at that
 * moment. The shared bool and color helpers build the name and tooltip keys from one prefix, so
 * most options follow the same key pattern.
 */
package dev.altevo.skyme.features.helpers.effects;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;
import dev.altevo.skyme.features.superanimations.SuperAnimationsOptions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * The YACL option groups for the effects helpers.
 */
public final class EffectsOptions {
    /**
     * Prefix for every translation key here. For example, "compactDamage.enabled" becomes
     * "skyme.helpers.effects.compactDamage.enabled", and its tooltip key adds ".@Tooltip" to the
     * end.
     */
    private static final String KEY = "skyme.helpers.effects.";

    /**
     * Holds only static builders and is never instantiated.
     */
    private EffectsOptions() {
    }

    /**
     * @param draft   the config whose current values become the options' defaults
     * @param working resolves to the config the options read and write when used
     */
    public static List<OptionGroup> groups(EffectsConfig draft, Supplier<EffectsConfig> working) {
        // Groups are appended in a fixed order: compact damage, special effects, crystal hollows,
        // then cat.
        List<OptionGroup> groups = new ArrayList<>();
        // The draft sub-object is read here only to supply defaults. The getters and setters below
        // reach through working.get() on each use and keep no reference to this object.
        EffectsConfig.CompactDamage compactDamage = draft.compactDamage;
        // Every group starts collapsed. The max precision slider allows 3 to 10. The decimal
        // places slider allows -1 to 4, and any negative value is shown with the translated "off"
        // label instead of a number, so -1 means off while 0 to 4 display as digits.
        groups.add(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "compactDamage"))
                .description(OptionDescription.of(Component.translatable(KEY + "compactDamage.@Tooltip")))
                .collapsed(true)
                .option(bool("compactDamage.enabled", compactDamage.enabled,
                        () -> working.get().compactDamage.enabled, value -> working.get().compactDamage.enabled = value))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "compactDamage.maxPrecision"))
                        .description(OptionDescription.of(Component.translatable(
                                KEY + "compactDamage.maxPrecision.@Tooltip")))
                        .binding(compactDamage.maxPrecision,
                                () -> working.get().compactDamage.maxPrecision,
                                value -> working.get().compactDamage.maxPrecision = value)
                        .controller(option -> IntegerSliderControllerBuilder.create(option)
                                .range(3, 10)
                                .step(1))
                        .build())
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "compactDamage.decimalPlaces"))
                        .description(OptionDescription.of(Component.translatable(
                                KEY + "compactDamage.decimalPlaces.@Tooltip")))
                        .binding(compactDamage.decimalPlaces,
                                () -> working.get().compactDamage.decimalPlaces,
                                value -> working.get().compactDamage.decimalPlaces = value)
                        .controller(option -> IntegerSliderControllerBuilder.create(option)
                                .range(-1, 4)
                                .step(1)
                                .formatValue(value -> value < 0
                                        ? Component.translatable(KEY + "compactDamage.decimalPlaces.off")
                                        : Component.literal(String.valueOf(value))))
                        .build())
                .option(color("compactDamage.normalDamageColor", compactDamage.normalDamageColor,
                        () -> working.get().compactDamage.normalDamageColor,
                        value -> working.get().compactDamage.normalDamageColor = value))
                .option(color("compactDamage.critDamageGradientStart", compactDamage.critDamageGradientStart,
                        () -> working.get().compactDamage.critDamageGradientStart,
                        value -> working.get().compactDamage.critDamageGradientStart = value))
                .option(color("compactDamage.critDamageGradientEnd", compactDamage.critDamageGradientEnd,
                        () -> working.get().compactDamage.critDamageGradientEnd,
                        value -> working.get().compactDamage.critDamageGradientEnd = value))
                .build());

        // This group mixes booleans bound to the config with options built elsewhere: the
        // rare-drop switch, the simulate entry and the sound volume for SPECIAL_EFFECTS. Those
        // come ready-made and do not use draft or working.
        EffectsConfig.SpecialEffects specialEffects = draft.specialEffects;
        // The options sit under their group in the order they are added, so the sound volume
        // appears just before the item-name toggle.
        groups.add(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "specialEffects"))
                .description(OptionDescription.of(Component.translatable(KEY + "specialEffects.@Tooltip")))
                .collapsed(true)
                .option(bool("specialEffects.rareDungeonDropEffects", specialEffects.rareDungeonDropEffects,
                        () -> working.get().specialEffects.rareDungeonDropEffects,
                        value -> working.get().specialEffects.rareDungeonDropEffects = value))
                .option(bool("specialEffects.rareDropEffects", specialEffects.rareDropEffects,
                        () -> working.get().specialEffects.rareDropEffects,
                        value -> working.get().specialEffects.rareDropEffects = value))
                .option(SuperAnimationsOptions.rareDropSwitch())
                .option(SuperAnimationsOptions.rareDropSimulate())
                .option(bool("specialEffects.rareDyeDropEffects", specialEffects.rareDyeDropEffects,
                        () -> working.get().specialEffects.rareDyeDropEffects,
                        value -> working.get().specialEffects.rareDyeDropEffects = value))
                .option(bool("specialEffects.trophyDropEffects", specialEffects.trophyDropEffects,
                        () -> working.get().specialEffects.trophyDropEffects,
                        value -> working.get().specialEffects.trophyDropEffects = value))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SPECIAL_EFFECTS))
                .option(bool("specialEffects.displayItemName", specialEffects.displayItemName,
                        () -> working.get().specialEffects.displayItemName,
                        value -> working.get().specialEffects.displayItemName = value))
                .build());

        // The chest highlight color is stored as a packed ARGB int with alpha kept. new
        // Color(value, true) reads the top byte as alpha, and the setter stores getRGB() unmasked.
        // So 0x80FF0000 keeps its alpha of 128 on a round trip, unlike colors built by the color
        // helper.
        EffectsConfig.CrystalHollows crystalHollows = draft.crystalHollows;
        // Unlike the two groups above, this group sets no description.
        groups.add(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "crystalHollows"))
                .collapsed(true)
                .option(bool("crystalHollows.chestHighlighter", crystalHollows.chestHighlighter,
                        () -> working.get().crystalHollows.chestHighlighter,
                        value -> working.get().crystalHollows.chestHighlighter = value))
                .option(Option.<Color>createBuilder()
                        .name(Component.translatable(KEY + "crystalHollows.chestHighlightColor"))
                        .description(OptionDescription.of(Component.translatable(
                                KEY + "crystalHollows.chestHighlightColor.@Tooltip")))
                        .binding(new Color(crystalHollows.chestHighlightColor, true),
                                () -> new Color(working.get().crystalHollows.chestHighlightColor, true),
                                value -> working.get().crystalHollows.chestHighlightColor = value.getRGB())
                        .controller(option -> ColorControllerBuilder.create(option).allowAlpha(true))
                        .build())
                .build());

        // Binds the top-level cat boolean rather than a nested section. Its key "cat" gives the
        // option name "skyme.helpers.effects.cat", while the group uses "cat.group".
        groups.add(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "cat.group"))
                .collapsed(true)
                .option(bool("cat", draft.cat,
                        () -> working.get().cat, value -> working.get().cat = value))
                .build());
        // Always holds exactly four groups. The list is a new ArrayList built on each call, so
        // callers may change it.
        return groups;
    }

    /**
     * Creates a boolean toggle whose name and tooltip both come from the key, shown with a
     * coloured controller. The current value is the default, and get and set form the live
     * binding.
     */
    private static Option<Boolean> bool(String key, boolean current,
                                        Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(current, get, set)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }

    /**
     * Creates an opaque color picker for a config field stored as a 24-bit RGB int.
     */
    private static Option<Color> color(String key, int current,
                                       Supplier<Integer> get, Consumer<Integer> set) {
        // new Color(int) ignores any alpha bits and treats the value as fully opaque. On save,
        // getRGB() returns alpha in the top byte, and the 0xFFFFFF mask drops it. For example,
        // pure red comes back as 0xFFFF0000 and is stored as 0x00FF0000. The controller disallows
        // alpha, so nothing is lost by the mask.
        return Option.<Color>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(new Color(current), () -> new Color(get.get()), color -> set.accept(color.getRGB() & 0xFFFFFF))
                .controller(option -> ColorControllerBuilder.create(option).allowAlpha(false))
                .build();
    }
}
