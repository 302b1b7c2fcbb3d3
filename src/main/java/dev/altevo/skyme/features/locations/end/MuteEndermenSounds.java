/*
 * Filters sound playback: onSound returns false for the five listed enderman sounds when the mute
 * option is on and the player is in the End, and true otherwise.
 */
package dev.altevo.skyme.features.locations.end;

import dev.altevo.skyme.features.locations.LocationsFeatures;

import it.unimi.dsi.fastutil.objects.ObjectSet;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class MuteEndermenSounds {
    private static final ObjectSet<Identifier> MUTED_SOUNDS = ObjectSet.of(
            SoundEvents.ENDERMAN_AMBIENT.location(),
            SoundEvents.ENDERMAN_DEATH.location(),
            SoundEvents.ENDERMAN_HURT.location(),
            SoundEvents.ENDERMAN_SCREAM.location(),
            SoundEvents.ENDERMAN_STARE.location()
    );

    public static void init() {
    }

    public static boolean onSound(SoundEvent event) {
        // Every sound plays while the option is off or outside the End.
        if (!LocationsFeatures.config().end.muteEndermanSounds || !LocationsFeatures.isInTheEnd()) {
            return true;
        }
        // Sounds are matched by their identifier.
        return !MUTED_SOUNDS.contains(event.location());
    }
}
