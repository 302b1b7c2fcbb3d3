/*
 * Builds the YACL option group for the buff alerts. group() lays out a toggle, a minutes slider
 * and a sound-volume option for each buff, in that order, first the God Potion and then the
 * Booster Cookie. The two private builders, bool() and minutes(), produce those toggles and
 * sliders. Values taken from current only seed each binding's default. Reads and writes go through
 * lambdas that resolve supplier.get() every time they run, so they always touch whichever config
 * object the supplier returns at that moment.
 */
package dev.altevo.skyme.features.misc.buffs;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * The Buffs Alert config group under Misc: grouped by timed buff (God Potion, Booster Cookie), each with
 * its own enable toggle, warn threshold (minutes), and the sound option from
 * {@link dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions#volume}.
 */
public final class BuffAlertsOptions {

    /**
     * Prefix shared by both builders: the option key is appended for the name, plus ".@Tooltip"
     * for the description, e.g. "skyme.misc.buffAlerts.cookieAlert.@Tooltip".
     */
    private static final String KEY = "skyme.misc.buffAlerts.";

    private BuffAlertsOptions() {
    }

    /** The YACL group (options pull from `supplier.get()` each call, so the caller's config swap is fine). */
    public static OptionGroup group(BuffAlertsConfig current, Supplier<BuffAlertsConfig> supplier) {
        // The ranges differ per buff: the God Potion slider runs from 1 to 1440 minutes (one day),
        // and the cookie slider from 10 to 5760 minutes (four days), which keeps the cookie
        // default of 1440 inside it.
        return OptionGroup.createBuilder()
                .name(Component.translatable("skyme.misc.buffAlerts"))
                .description(OptionDescription.of(Component.translatable("skyme.misc.buffAlerts.@Tooltip")))
                .option(bool("godPotionAlert", current.godPotionAlert,
                        () -> supplier.get().godPotionAlert, value -> supplier.get().godPotionAlert = value))
                .option(minutes("godPotionWarnMinutes", current.godPotionWarnMinutes,
                        () -> supplier.get().godPotionWarnMinutes, value -> supplier.get().godPotionWarnMinutes = value,
                        1, 24 * 60))
                .option(SkyMeSoundOptions.volume(SkyMeSound.GOD_POTION_ALERT))
                .option(bool("cookieAlert", current.cookieAlert,
                        () -> supplier.get().cookieAlert, value -> supplier.get().cookieAlert = value))
                .option(minutes("cookieWarnMinutes", current.cookieWarnMinutes,
                        () -> supplier.get().cookieWarnMinutes, value -> supplier.get().cookieWarnMinutes = value,
                        10, 4 * 24 * 60))
                .option(SkyMeSoundOptions.volume(SkyMeSound.BOOSTER_COOKIE_ALERT))
                .build();
    }

    private static Option<Boolean> bool(String key, boolean initial, Supplier<Boolean> get,
            Consumer<Boolean> set) {
        // The first binding argument is YACL's default value, so resetting an option restores the
        // value the config held when the group was built.
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(initial, get, set)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }

    private static Option<Integer> minutes(String key, int initial, Supplier<Integer> get,
            Consumer<Integer> set, int min, int max) {
        // The slider steps one minute at a time and clamps to the min and max passed in by
        // group().
        return Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(initial, get, set)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(min, max).step(1))
                .build();
    }

}
