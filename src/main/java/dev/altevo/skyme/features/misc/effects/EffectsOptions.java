/*
 * Builds the YACL settings screen entries for the effects feature as a list with four entries, in
 * this order: a non-god-pot group, a buff-status group, a watched-effects list option and a
 * toggle-tint group. Every binding reads and writes through the live supplier, which is called
 * again on each get and set, so edits land in whatever config object it returns at that moment.
 * The initial config supplies the values YACL treats as defaults. The bool and color helpers build
 * translation keys the same way, and color converts packed int fields to Color values and back.
 */
package dev.altevo.skyme.features.misc.effects;

import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** YACL option groups for the Effects feature. */
public final class EffectsOptions {
    /**
     * Prefix for every translation key, so "nonGodPot.showMixins" resolves to
     * "skyme.effects.nonGodPot.showMixins", and its tooltip to the same key plus ".@Tooltip".
     */
    private static final String KEY = "skyme.effects.";

    /**
     * Not instantiable; all entry points are static.
     */
    private EffectsOptions() {}

    /**
     * Each call builds fresh Option objects, so a new screen gets its own list and does not share
     * options with earlier calls.
     */
    public static List<OptionGroup> groups(EffectsConfig initial, Supplier<EffectsConfig> live) {
        List<OptionGroup> groups = new ArrayList<>();

        // The warn-time slider only offers 30 to 300 in steps of 5, so values such as 30, 35 and
        // 40 are selectable but 32 is not. The sound volume option comes from SkyMeSoundOptions
        // and has its own binding rather than going through live.
        groups.add(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "nonGodPot"))
                .description(OptionDescription.of(Component.translatable(KEY + "nonGodPot.@Tooltip")))
                .option(bool("nonGodPot.displayEnabled", initial.nonGodPot.displayEnabled,
                        () -> live.get().nonGodPot.displayEnabled, v -> live.get().nonGodPot.displayEnabled = v))
                .option(bool("nonGodPot.showMixins", initial.nonGodPot.showMixins,
                        () -> live.get().nonGodPot.showMixins, v -> live.get().nonGodPot.showMixins = v))
                .option(bool("nonGodPot.expireWarning", initial.nonGodPot.expireWarning,
                        () -> live.get().nonGodPot.expireWarning, v -> live.get().nonGodPot.expireWarning = v))
                .option(bool("nonGodPot.expireSound", initial.nonGodPot.expireSound,
                        () -> live.get().nonGodPot.expireSound, v -> live.get().nonGodPot.expireSound = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.NON_GOD_POT_EXPIRE))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "nonGodPot.expireWarnTime"))
                        .description(OptionDescription.of(Component.translatable(KEY + "nonGodPot.expireWarnTime.@Tooltip")))
                        .binding(initial.nonGodPot.expireWarnTime, () -> live.get().nonGodPot.expireWarnTime,
                                v -> live.get().nonGodPot.expireWarnTime = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o)
                                .range(30, 300).step(5))
                        .build())
                .build());

        groups.add(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "buffStatus"))
                .description(OptionDescription.of(Component.translatable(KEY + "buffStatus.@Tooltip")))
                .option(bool("buffStatus.enabled", initial.buffStatus.enabled,
                        () -> live.get().buffStatus.enabled, v -> live.get().buffStatus.enabled = v))
                .option(bool("buffStatus.onlyProblems", initial.buffStatus.onlyProblems,
                        () -> live.get().buffStatus.onlyProblems, v -> live.get().buffStatus.onlyProblems = v))
                .build());
        // A ListOption is added to the list directly instead of being wrapped in a group. Its
        // setter copies the edited list into a new ArrayList, so the config never keeps the list
        // instance YACL hands back. New entries start as GLOWY, and the enum values are labelled
        // with BuffStatusOverlay.plainName.
        groups.add(ListOption.<NonGodPotEffect>createBuilder()
                .name(Component.translatable(KEY + "buffStatus.watched"))
                .description(OptionDescription.of(Component.translatable(KEY + "buffStatus.watched.@Tooltip")))
                .binding(initial.buffStatus.watched, () -> live.get().buffStatus.watched,
                        v -> live.get().buffStatus.watched = new ArrayList<>(v))
                .controller(o -> EnumControllerBuilder.create(o).enumClass(NonGodPotEffect.class)
                        .formatValue(v -> Component.literal(BuffStatusOverlay.plainName(v))))
                .initial(NonGodPotEffect.GLOWY)
                .collapsed(true)
                .build());

        // Alpha is edited separately from the two colours as a 0 to 255 slider, because the color
        // helper discards any alpha byte.
        groups.add(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "toggleTint"))
                .description(OptionDescription.of(Component.translatable(KEY + "toggleTint.@Tooltip")))
                .option(bool("toggleTint.enabled", initial.toggleTint.enabled,
                        () -> live.get().toggleTint.enabled, v -> live.get().toggleTint.enabled = v))
                .option(color("toggleTint.enabledColor", initial.toggleTint.enabledColor,
                        () -> live.get().toggleTint.enabledColor, v -> live.get().toggleTint.enabledColor = v))
                .option(color("toggleTint.disabledColor", initial.toggleTint.disabledColor,
                        () -> live.get().toggleTint.disabledColor, v -> live.get().toggleTint.disabledColor = v))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "toggleTint.alpha"))
                        .description(OptionDescription.of(Component.translatable(KEY + "toggleTint.alpha.@Tooltip")))
                        .binding(initial.toggleTint.alpha, () -> live.get().toggleTint.alpha,
                                v -> live.get().toggleTint.alpha = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o)
                                .range(0, 255).step(1))
                        .build())
                .build());

        return groups;
    }

    /**
     * Builds a boolean option with the coloured controller, taking its name and tooltip from KEY
     * plus the given key.
     */
    private static Option<Boolean> bool(String key, boolean initial,
                                        Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(initial, get, set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                .build();
    }

    /** Int colour field edited as an RGB picker: the alpha byte is dropped on read and write. */
    private static Option<Color> color(String key, int initial,
                                       Supplier<Integer> get, Consumer<Integer> set) {
        // Worked example: a stored value of 0x80FF0000 is masked to 0xFF0000 on read, and new
        // Color(int) turns that into an opaque red. On write, getRGB returns 0xFFFF0000, which is
        // masked to 0xFF0000 before storing. The default passed as new Color(initial) needs no
        // mask, since that constructor ignores the top byte.
        return Option.<Color>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(new Color(initial),
                        () -> new Color(get.get() & 0xFFFFFF),
                        c -> set.accept(c.getRGB() & 0xFFFFFF))
                .controller(o -> ColorControllerBuilder.create(o).allowAlpha(false))
                .build();
    }
}
