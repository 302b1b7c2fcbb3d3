/*
 * Registers three key bindings and, at the end of every client tick, turns their queued presses
 * into edits of the shared camera config: one flips the hurt-cam switch, and the other two step
 * the multiplier up or down by 0.1. Each edit is saved at once and shown in the action bar when a
 * player exists. The static tilt, hurtDir and heartBlink helpers take the vanilla value and return
 * the adjusted one, reading the config afresh on each call so a key press takes effect straight
 * away.
 */
package dev.altevo.skyme.features.misc;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Key bindings that toggle the hurt cam and raise or lower its multiplier,
 * reporting the new state in the action bar.
 */
@SuppressWarnings("UnstableApiUsage")
public final class BetterHurtCam {
    /**
     * Styled copies are built once, so the shared vanilla components keep their own style.
     */
    private static final Component ON = CommonComponents.OPTION_ON.copy().withStyle(ChatFormatting.BOLD, ChatFormatting.GREEN);
    private static final Component OFF = CommonComponents.OPTION_OFF.copy().withStyle(ChatFormatting.BOLD, ChatFormatting.RED);

    private static KeyMapping toggle;
    private static KeyMapping plus;
    private static KeyMapping minus;

    private BetterHurtCam() {}

    /**
     * Registers the bindings and one tick listener; call it once during client setup.
     */
    public static void init() {
        toggle = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.skyme.hurtcam.toggle", InputConstants.Type.KEYSYM, 297, SkyMe.KEYBINDING_CATEGORY));
        plus = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.skyme.hurtcam.plus", InputConstants.Type.KEYSYM, 296, SkyMe.KEYBINDING_CATEGORY));
        minus = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.skyme.hurtcam.minus", InputConstants.Type.KEYSYM, 295, SkyMe.KEYBINDING_CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // consumeClick takes one queued press per call, so the loop applies every press since
            // the last tick; two toggle presses in one tick flip twice and end where they began.
            while (toggle.consumeClick()) {
                SkyMeConfig.Camera camera = config();
                camera.hurtCamEnabled = !camera.hurtCamEnabled;
                SkyMeConfigManager.save();
                // The config is changed and saved even with no player; only the message is
                // skipped.
                if (minecraft.player != null) {
                    minecraft.player.sendOverlayMessage(Component.translatable("skyme.hurtcam.toggled")
                        .append(" ").append(camera.hurtCamEnabled ? ON : OFF));
                }
            }
            while (plus.consumeClick()) modifyMultiplier(minecraft, 0.1);
            while (minus.consumeClick()) modifyMultiplier(minecraft, -0.1);
        });
    }

    private static void modifyMultiplier(Minecraft client, double amount) {
        // Example: 1.0 plus one press gives 1.1, shown as "1.10" by getMultiplierText.
        config().hurtCamMultiplier += amount;
        SkyMeConfigManager.save();
        if (client.player != null) client.player.sendOverlayMessage(getMultiplierText());
    }

    private static Component getMultiplierText() {
        MutableComponent multiplierText = Component.literal("%.2f".formatted(config().hurtCamMultiplier))
            .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_AQUA);
        return Component.translatable("skyme.hurtcam.multiplierChanged").append(multiplierText);
    }

    /** Whether the hearts still flash white when hit (off with heartBlink off). */
    public static boolean heartBlink(boolean blink) {
        return blink && config().heartBlink;
    }

    /** The hurt-cam tilt, scaled by the multiplier; none while the hurt cam is off. */
    public static float tilt(float tilt) {
        SkyMeConfig.Camera camera = config();
        // Example: a vanilla tilt of 14 with a multiplier of 1.5 gives 21.0; with the hurt cam off
        // the result is 0 whatever the multiplier.
        return camera.hurtCamEnabled ? (float) (tilt * camera.hurtCamMultiplier) : 0;
    }

    /** The way the tilt leans: toward the hit (YAW_BASED), or always the same way (OLD). */
    public static float hurtDir(float hurtDir) {
        // Returning 0 drops the hit direction, so every hit leans the tilt the same way.
        return config().hurtCamType == SkyMeConfig.HurtCamType.OLD ? 0 : hurtDir;
    }

    public static SkyMeConfig.Camera config() {
        return SkyMeConfigManager.get().camera;
    }
}
