/*
 * On sign edit screens whose fourth line reads "speed cap!", treats the first line as a preset
 * name. While rendering, it shows the value that name maps to in green. When editing finishes, it
 * replaces the first line with that value. Both hooks first require Skyblock features to be active
 * and SpeedPresets to be enabled.
 */
package dev.altevo.skyme.mixin.helpers;

import dev.altevo.skyme.features.helpers.navigation.SpeedPresets;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSignEditScreen.class)
public abstract class HelpersNavSignEditScreenMixin extends Screen {
    /**
     * The sign's lines: index 0 holds the preset name and index 3 the marker.
     */
    @Shadow @Final private String[] messages;

    @Unique private static final String SPEED_INPUT_MARKER = "speed cap!";

    protected HelpersNavSignEditScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void skyme$navExtractSpeedPreset(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a, CallbackInfo info) {
        if (!SkyblockState.skyblockFeaturesActive() || !this.isSpeedInputSign() || !SpeedPresets.enabled()) {
            return;
        }
        SpeedPresets presets = SpeedPresets.getInstance();
        if (presets.hasPreset(this.messages[0])) {
            // For a name "fast" mapped to 400, this shows "fast » 400".
            graphics.centeredText(this.font,
                    Component.literal(String.format("%s » %d", this.messages[0], presets.getPreset(this.messages[0]))).withStyle(ChatFormatting.GREEN),
                    graphics.guiWidth() / 2,
                    55,
                    0xFFFFFFFF);
        }
    }

    @Inject(method = "onDone", at = @At("HEAD"))
    private void skyme$navFinishEditing(CallbackInfo info) {
        if (!SkyblockState.skyblockFeaturesActive() || !this.isSpeedInputSign() || !SpeedPresets.enabled()) {
            return;
        }
        SpeedPresets presets = SpeedPresets.getInstance();
        if (presets.hasPreset(this.messages[0])) {
            // A first line "fast" mapped to 400 becomes "400"; names with no preset are left as
            // typed.
            this.messages[0] = String.valueOf(presets.getPreset(this.messages[0]));
        }
    }

    @Unique
    private boolean isSpeedInputSign() {
        // Exact, case-sensitive comparison with no trimming, so "Speed cap!" or a trailing space
        // does not count as a speed sign.
        return this.messages[3].equals(SPEED_INPUT_MARKER);
    }
}
