/*
 * Builds a YACL integer slider option for one sound. The slider runs from 0 to MAX_PERCENT in
 * steps of 5 and reads and writes through the sound's percent accessors. Values show as a
 * percentage, or as a red "off" label at zero.
 */
package dev.altevo.skyme.features.sounds.skyme;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class SkyMeSoundOptions {

    private SkyMeSoundOptions() {
    }

    /**
     * The binding's default is DEFAULT_PERCENT. Saving through setPercent removes map entries
     * equal to 100, so a reset leaves no stored value behind.
     */
    public static Option<Integer> volume(SkyMeSound sound) {
        return Option.<Integer>createBuilder()
                .name(Component.translatable("skyme.sounds.option.volume", sound.label()))
                .description(OptionDescription.of(
                        Component.translatable("skyme.sounds.option.volume.@Tooltip", sound.label())))
                .binding(SkyMeSound.DEFAULT_PERCENT, sound::percent, sound::setPercent)
                .controller(option -> IntegerSliderControllerBuilder.create(option)
                        .range(0, SkyMeSound.MAX_PERCENT)
                        .step(5)
                        .formatValue(SkyMeSoundOptions::percent))
                .build();
    }

    /**
     * A value of null or at most 0 shows the translated "off" text in red. A positive value such
     * as 75 shows as "75%".
     */
    public static Component percent(Integer percent) {
        return percent == null || percent <= 0
                ? Component.translatable("options.off").withStyle(ChatFormatting.RED)
                : Component.literal(percent + "%");
    }
}
