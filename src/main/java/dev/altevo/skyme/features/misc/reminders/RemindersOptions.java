/*
 * Builds two YACL option groups: HUD line toggles for the reminder center, and alert toggles that
 * each sit next to their sound volume option, followed by a lead-time slider. Each option takes
 * its reset value from a defaults instance and reads and writes through the supplier. The live
 * config is fetched on every get or set, not captured once. Translation keys are the KEY prefix
 * plus the field name, with ".@Tooltip" added for descriptions.
 */
package dev.altevo.skyme.features.misc.reminders;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Config screen groups for the reminder center and its alerts.
 */
public final class RemindersOptions {

    /**
     * Prefix for every translation key here. For example, "showForge" becomes
     * "skyme.reminders.showForge" and "skyme.reminders.showForge.@Tooltip", so each name passed to
     * bool needs both language entries.
     */
    private static final String KEY = "skyme.reminders.";

    private RemindersOptions() {
    }

    /**
     * defaults only supplies reset values. Changes go to whatever config.get() returns when the
     * screen reads or writes.
     */
    public static List<OptionGroup> groups(RemindersConfig defaults, Supplier<RemindersConfig> config) {
        // The slider's range of 1–10 in steps of 1 matches the clamp in Reminders.checkEvents, so
        // the screen cannot store a value that would then be silently clamped. The two named
        // groups are returned in display order.
        return List.of(
                OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "center"))
                        .description(OptionDescription.of(Component.translatable(KEY + "center.@Tooltip")))
                        .option(bool("center", defaults.center,
                                () -> config.get().center, value -> config.get().center = value))
                        .option(bool("showForge", defaults.showForge,
                                () -> config.get().showForge, value -> config.get().showForge = value))
                        .option(bool("showKat", defaults.showKat,
                                () -> config.get().showKat, value -> config.get().showKat = value))
                        .option(bool("showGodPotion", defaults.showGodPotion,
                                () -> config.get().showGodPotion, value -> config.get().showGodPotion = value))
                        .option(bool("showCookie", defaults.showCookie,
                                () -> config.get().showCookie, value -> config.get().showCookie = value))
                        .option(bool("showDarkAuction", defaults.showDarkAuction,
                                () -> config.get().showDarkAuction, value -> config.get().showDarkAuction = value))
                        .option(bool("showJacob", defaults.showJacob,
                                () -> config.get().showJacob, value -> config.get().showJacob = value))
                        .option(bool("showMinions", defaults.showMinions,
                                () -> config.get().showMinions, value -> config.get().showMinions = value))
                        .build(),
                OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "alerts"))
                        .description(OptionDescription.of(Component.translatable(KEY + "alerts.@Tooltip")))
                        .option(bool("forgeReminder", defaults.forgeReminder,
                                () -> config.get().forgeReminder, value -> config.get().forgeReminder = value))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.FORGE_DONE))
                        .option(bool("katReminder", defaults.katReminder,
                                () -> config.get().katReminder, value -> config.get().katReminder = value))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.KAT_DONE))
                        .option(bool("darkAuctionAlert", defaults.darkAuctionAlert,
                                () -> config.get().darkAuctionAlert, value -> config.get().darkAuctionAlert = value))
                        .option(bool("jacobAlert", defaults.jacobAlert,
                                () -> config.get().jacobAlert, value -> config.get().jacobAlert = value))
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("skyme.reminders.eventAlertMinutes"))
                                .description(OptionDescription.of(Component.translatable("skyme.reminders.eventAlertMinutes.@Tooltip")))
                                .binding(defaults.eventAlertMinutes,
                                        () -> config.get().eventAlertMinutes,
                                        value -> config.get().eventAlertMinutes = value)
                                .controller(option -> IntegerSliderControllerBuilder.create(option).range(1, 10).step(1))
                                .build())
                        .option(SkyMeSoundOptions.volume(SkyMeSound.EVENT_SOON))
                        .build()
        );
    }

    /**
     * Uses the same key for the name and, with ".@Tooltip" added, for the description. The toggle
     * uses the coloured boolean controller.
     */
    private static Option<Boolean> bool(String key, boolean defaultValue,
                                        Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(defaultValue, getter, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }
}
