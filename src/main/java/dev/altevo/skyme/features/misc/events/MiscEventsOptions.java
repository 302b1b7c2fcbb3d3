/*
 * Builds the YACL option groups for the events features: enchanted clock, fruit bowl, cake counter
 * and kick duration, returned in that order. Each option's binding takes its default value from
 * the config passed in, while its getter and setter both call the pending supplier, so edits land
 * on whatever object that supplier returns at the moment of each call. Plain toggles and colour
 * pickers go through two private helpers, which derive the name and tooltip translation keys from
 * one shared prefix.
 */
package dev.altevo.skyme.features.misc.events;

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
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/// YACL option groups for [MiscEventsConfig]
public final class MiscEventsOptions {
    /**
     * Every translation key is this prefix plus a dotted suffix, and each tooltip key appends
     * ".@Tooltip" to its option's key.
     */
    private static final String PREFIX = "skyme.misc.events.";

    private MiscEventsOptions() {
    }

    /**
     * Returns an immutable list of four groups. The config argument supplies only defaults. The
     * pending supplier is called on every read and write, so it must return a non-null config
     * whenever the screen reads or applies an option.
     */
    public static List<OptionGroup> groups(MiscEventsConfig config, Supplier<MiscEventsConfig> pending) {
        // Kept as a builder rather than built at once, because the boost loop and the repeat
        // slider below append to it; it is built only in the return statement.
        var clock = OptionGroup.createBuilder()
                .name(Component.translatable(PREFIX + "enchantedClock"))
                .description(OptionDescription.of(Component.translatable(PREFIX + "enchantedClock.@Tooltip")))
                .option(bool("enchantedClock.reminder", config.enchantedClock.reminder,
                        () -> pending.get().enchantedClock.reminder, v -> pending.get().enchantedClock.reminder = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.ENCHANTED_CLOCK));
        // Adds one toggle per boost type, in enum declaration order, mapping whether that type is
        // in reminderBoosts to true or false. A new enum constant gets its toggle with no change
        // here, and its toString() is passed as the label's translation argument.
        for (MiscEventsConfig.SimpleBoostType type : MiscEventsConfig.SimpleBoostType.values()) {
            clock.option(Option.<Boolean>createBuilder()
                    .name(Component.translatable(PREFIX + "enchantedClock.remind", type.toString()))
                    .description(OptionDescription.of(Component.translatable(PREFIX + "enchantedClock.remind.@Tooltip")))
                    .binding(config.enchantedClock.reminderBoosts.contains(type),
                            () -> pending.get().enchantedClock.reminderBoosts.contains(type),
                            selected -> {
                                // The list is changed in place, so the pending config must hold a
                                // mutable list here.
                                List<MiscEventsConfig.SimpleBoostType> reminders = pending.get().enchantedClock.reminderBoosts;
                                // The contains check keeps the list free of duplicates when the
                                // setter runs with true for a type that is already present, for
                                // example when options are applied again.
                                if (selected && !reminders.contains(type)) {
                                    reminders.add(type);
                                } else if (!selected) {
                                    // remove(Object) drops only the first matching entry, which is
                                    // enough while the add branch keeps entries unique.
                                    reminders.remove(type);
                                }
                            })
                    .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                    .build());
        }
        // Appended after the per-boost toggles, so it shows last in the group; the slider takes
        // whole values from 0 to 60.
        clock.option(Option.<Integer>createBuilder()
                .name(Component.translatable(PREFIX + "enchantedClock.repeatReminder"))
                .description(OptionDescription.of(Component.translatable(PREFIX + "enchantedClock.repeatReminder.@Tooltip")))
                .binding(config.enchantedClock.repeatReminder, () -> pending.get().enchantedClock.repeatReminder,
                        v -> pending.get().enchantedClock.repeatReminder = v)
                .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 60).step(1))
                .build());

        // Both colours are stored as ints and edited through the color helper, which forces them
        // opaque.
        OptionGroup fruitBowl = OptionGroup.createBuilder()
                .name(Component.translatable(PREFIX + "fruitBowl"))
                .description(OptionDescription.of(Component.translatable(PREFIX + "fruitBowl.@Tooltip")))
                .option(bool("fruitBowl.playerHighlighter", config.fruitBowl.playerHighlighter,
                        () -> pending.get().fruitBowl.playerHighlighter, v -> pending.get().fruitBowl.playerHighlighter = v))
                .option(color("fruitBowl.canColor", config.fruitBowl.canColor,
                        () -> pending.get().fruitBowl.canColor, v -> pending.get().fruitBowl.canColor = v))
                .option(color("fruitBowl.canNotColor", config.fruitBowl.canNotColor,
                        () -> pending.get().fruitBowl.canNotColor, v -> pending.get().fruitBowl.canNotColor = v))
                .option(bool("fruitBowl.display", config.fruitBowl.display,
                        () -> pending.get().fruitBowl.display, v -> pending.get().fruitBowl.display = v))
                .build();

        // Each enum option lets the user pick from every constant of its enum class.
        OptionGroup cakeCounter = OptionGroup.createBuilder()
                .name(Component.translatable(PREFIX + "cakeCounter"))
                .description(OptionDescription.of(Component.translatable(PREFIX + "cakeCounter.@Tooltip")))
                .option(bool("cakeCounter.soulFoundAlert", config.cakeCounter.soulFoundAlert,
                        () -> pending.get().cakeCounter.soulFoundAlert, v -> pending.get().cakeCounter.soulFoundAlert = v))
                .option(Option.<MiscEventsConfig.OfflineStatsMode>createBuilder()
                        .name(Component.translatable(PREFIX + "cakeCounter.offlineStatsMode"))
                        .description(OptionDescription.of(Component.translatable(PREFIX + "cakeCounter.offlineStatsMode.@Tooltip")))
                        .binding(config.cakeCounter.offlineStatsMode, () -> pending.get().cakeCounter.offlineStatsMode,
                                v -> pending.get().cakeCounter.offlineStatsMode = v)
                        .controller(o -> EnumControllerBuilder.create(o).enumClass(MiscEventsConfig.OfflineStatsMode.class))
                        .build())
                .option(Option.<MiscEventsConfig.OfflineTrackingMode>createBuilder()
                        .name(Component.translatable(PREFIX + "cakeCounter.offlineTrackingMode"))
                        .description(OptionDescription.of(Component.translatable(PREFIX + "cakeCounter.offlineTrackingMode.@Tooltip")))
                        .binding(config.cakeCounter.offlineTrackingMode, () -> pending.get().cakeCounter.offlineTrackingMode,
                                v -> pending.get().cakeCounter.offlineTrackingMode = v)
                        .controller(o -> EnumControllerBuilder.create(o).enumClass(MiscEventsConfig.OfflineTrackingMode.class))
                        .build())
                .build();

        // The warn time slider takes whole values from 5 to 300, and its default comes from the
        // config passed in.
        OptionGroup kickDuration = OptionGroup.createBuilder()
                .name(Component.translatable(PREFIX + "kickDuration"))
                .description(OptionDescription.of(Component.translatable(PREFIX + "kickDuration.@Tooltip")))
                .option(bool("kickDuration.enabled", config.kickDuration.enabled,
                        () -> pending.get().kickDuration.enabled, v -> pending.get().kickDuration.enabled = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.KICK_DURATION))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(PREFIX + "kickDuration.warnTime"))
                        .description(OptionDescription.of(Component.translatable(PREFIX + "kickDuration.warnTime.@Tooltip")))
                        .binding(config.kickDuration.warnTime, () -> pending.get().kickDuration.warnTime,
                                v -> pending.get().kickDuration.warnTime = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(5, 300).step(1))
                        .build())
                .build();

        // Only clock is built here; the other three groups were already built above.
        return List.of(clock.build(), fruitBowl, cakeCounter, kickDuration);
    }

    /**
     * Name key is PREFIX + key and tooltip key is that plus ".@Tooltip"; for example
     * "fruitBowl.display" gives "skyme.misc.events.fruitBowl.display" and
     * "skyme.misc.events.fruitBowl.display.@Tooltip".
     */
    private static Option<Boolean> bool(String key, boolean initial, Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(PREFIX + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + key + ".@Tooltip")))
                .binding(initial, get, set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                .build();
    }

    /**
     * Bridges int-stored colours to a Color picker. The default and the getter wrap the int with
     * hasAlpha true, so its top byte is read as alpha. The setter ORs in 0xFF000000, so every
     * stored value is fully opaque: a picked 0x80FF8800 is stored as 0xFFFF8800.
     */
    private static Option<Color> color(String key, int initial, Supplier<Integer> get, Consumer<Integer> set) {
        return Option.<Color>createBuilder()
                .name(Component.translatable(PREFIX + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + key + ".@Tooltip")))
                .binding(new Color(initial, true),
                        () -> new Color(get.get(), true),
                        c -> set.accept(c.getRGB() | 0xFF000000))
                .controller(o -> ColorControllerBuilder.create(o).allowAlpha(false))
                .build();
    }
}
