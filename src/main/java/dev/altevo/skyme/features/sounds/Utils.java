package dev.altevo.skyme.features.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

public final class Utils {

    private Utils() {
    }

    /**
     * Sounds that are already playing won't have their volume changed.
     * Refreshing the master volume forces all current sounds to update.
     */
    public static void updateExistingSounds() {
        // MASTER scales every category, so refreshing it reaches playing sounds of all categories.
        Minecraft.getInstance().getSoundManager().refreshCategoryVolume(SoundSource.MASTER);
    }
}
