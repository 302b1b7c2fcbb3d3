/*
 * Exposes MusicManager's private nextSongDelay field for reading and writing through a getter and
 * setter that the mixin system generates.
 */
package dev.altevo.skyme.mixin.misc.hudqol;

import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MusicManager.class)
public interface HudQolMusicManagerAccessor {
    @Accessor("nextSongDelay")
    int skyme$getNextSongDelay();

    @Accessor("nextSongDelay")
    void skyme$setNextSongDelay(int delay);
}
