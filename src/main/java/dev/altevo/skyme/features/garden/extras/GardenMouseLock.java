/*
 * Toggles a view-angle lock from a key that init registers with no default binding, and re-applies
 * the stored yaw and pitch at the end of every client tick while the lock holds. All state is
 * static and shared between the key handling and the per-tick check, so init must run before the
 * first tick touches the key.
 */
package dev.altevo.skyme.features.garden.extras;

import dev.altevo.skyme.SkyMe;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Garden mouse lock: a key toggles locking the view angle while farming; while locked, the player's
 * yaw and pitch are held where they were (the lock lifts when the farming tool is put away, when
 * that option is on, or when the player leaves the ground, when that option is on).
 */
public final class GardenMouseLock {
    private static KeyMapping key;
    private static boolean locked = false;
    private static float yaw;
    private static float pitch;

    private GardenMouseLock() {
    }

    public static void init() {
        key = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.skyme.gardenMouseLock", InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(), SkyMe.KEYBINDING_CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(GardenMouseLock::onTick);
    }

    static void onTick(Minecraft client) {
        var player = client.player;
        // Every queued press is drained and flips the lock once, so two presses in one tick leave
        // it unchanged. Presses outside the garden are still consumed but ignored.
        while (key.consumeClick()) {
            if (player == null || !GardenExtras.inGarden()) continue;
            locked = !locked;
            yaw = player.getYRot();
            pitch = player.getXRot();
            SkyMe.message(Component.literal(locked ? "§aMouse locked." : "§cMouse unlocked."));
        }
        if (!locked || player == null) return;
        var config = GardenExtras.config().mouseLock;
        if (!GardenExtras.inGarden() || config.lockMouseTool && !GardenExtras.hasFarmingToolInHand()) {
            locked = false;
            return;
        }
        // While the player is off the ground with this option on, the angles are left free but the
        // lock stays, so they snap back to the stored values on landing.
        if (config.lockMouseGroundOnly && !player.onGround()) return;
        player.setYRot(yaw);
        player.setXRot(pitch);
    }

}
