package dev.altevo.skyme.features.helpers.effects;

import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The rare-drop celebration: the item activation animation, a particle emitter on the
 * player and a sound, all fired from the one call.
 */
public final class SpecialEffects {
    /**
     * The client instance is taken once, at class initialisation.
     */
    private static final Minecraft CLIENT = Minecraft.getInstance();

    // Weak, so the remembered stack does not keep an otherwise unused item alive.
    private static WeakReference<ItemStack> item = new WeakReference<>(ItemStack.EMPTY);

    private SpecialEffects() {
    }

    /**
     * The item of the last effect, or EMPTY when item names are not displayed.
     * Null once the stack has been collected.
     */
    public static @Nullable ItemStack item() {
        return item.get();
    }

    /**
     * The stack is remembered before the animation starts, so item() already reports it during the
     * effect.
     */
    static void displaySpecialEffect(ItemStack stack, SimpleParticleType burst) {
        // Only remember the stack when its name should be displayed.
        item = new WeakReference<>(EffectsFeatures.config().specialEffects.displayItemName
                ? stack
                : ItemStack.EMPTY);
        CLIENT.gameRenderer.displayItemActivation(stack);
        // The particles and the sound need a player. The item activation animation plays even
        // without one.
        if (CLIENT.player != null) {
            // The emitter follows the player for 30 ticks.
            CLIENT.particleEngine.createTrackingEmitter(CLIENT.player, burst, 30);
            // SPECIAL_EFFECTS is the same sound key whose volume option appears in the special
            // effects group.
            SkyMeSounds.play(SkyMeSound.SPECIAL_EFFECTS,
                    () -> CLIENT.player.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f));
        }
    }
}
