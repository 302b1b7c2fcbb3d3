/*
 * Builds the bits section of a YACL settings screen as a single option group. Its toggles and
 * slider read and write fields of a BitsConfig, and the screen shows options in the order they are
 * added. A shared helper creates each boolean option from a field key. The volume control for the
 * NO_BITS sound comes from SkyMeSoundOptions.
 */
package dev.altevo.skyme.features.misc.bits;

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

public final class BitsOptions {

    /**
     * Holds static builders only, so it is never instantiated.
     */
    private BitsOptions() {}

    /**
     * Defaults are read once, when the group is built. The config supplier is called again on
     * every get and set, so the bindings always work on whichever instance it returns at that
     * moment. The result is an immutable list holding one group.
     */
    public static List<OptionGroup> groups(BitsConfig defaults, Supplier<BitsConfig> config) {
        // The messageThreshold slider allows whole numbers from 0 to 1000 in steps of 1, and it is
        // bound the same way as the toggles.
        return List.of(OptionGroup.createBuilder()
                .name(Component.translatable("skyme.misc.bits"))
                .description(OptionDescription.of(Component.translatable("skyme.misc.bits.@Tooltip")))
                .option(bool("bulkBuyCookieTime", defaults.bulkBuyCookieTime, () -> config.get().bulkBuyCookieTime, v -> config.get().bulkBuyCookieTime = v))
                .option(bool("showBitsOnCookie", defaults.showBitsOnCookie, () -> config.get().showBitsOnCookie, v -> config.get().showBitsOnCookie = v))
                .option(bool("showBitsChangeOnCookie", defaults.showBitsChangeOnCookie, () -> config.get().showBitsChangeOnCookie, v -> config.get().showBitsChangeOnCookie = v))
                .option(bool("enableWarning", defaults.enableWarning, () -> config.get().enableWarning, v -> config.get().enableWarning = v))
                .option(bool("notificationSound", defaults.notificationSound, () -> config.get().notificationSound, v -> config.get().notificationSound = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.NO_BITS))
                .option(bool("bitsGainChatMessage", defaults.bitsGainChatMessage, () -> config.get().bitsGainChatMessage, v -> config.get().bitsGainChatMessage = v))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable("skyme.misc.bits.messageThreshold"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.bits.messageThreshold.@Tooltip")))
                        .binding(defaults.messageThreshold, () -> config.get().messageThreshold, v -> config.get().messageThreshold = v)
                        .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(0, 1_000).step(1))
                        .build())
                .build());
    }

    /**
     * The translation keys come from the key argument. For example, "enableWarning" gives the name
     * "skyme.misc.bits.enableWarning" and the tooltip "skyme.misc.bits.enableWarning.@Tooltip".
     * The controller shows the value in colour.
     */
    private static Option<Boolean> bool(String key, boolean defaultValue, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable("skyme.misc.bits." + key))
                .description(OptionDescription.of(Component.translatable("skyme.misc.bits." + key + ".@Tooltip")))
                .binding(defaultValue, getter, setter)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }
}
