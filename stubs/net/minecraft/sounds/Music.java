// Stand-in for Minecraft's Music (game not available here): a music track with the delay range before it plays and whether it replaces what plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public record Music(Holder<SoundEvent> event, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
}
