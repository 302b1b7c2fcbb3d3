// Stand-in for the game's sound event entry (game not available here): the sounds one event can play and its subtitle.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import org.jspecify.annotations.Nullable;

public class WeighedSoundEvents {
    private final Identifier location;
    private final @Nullable Component subtitle;
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(Identifier location, @Nullable String subtitle) {
        this.location = location;
        this.subtitle = subtitle == null ? null : Component.translatable(subtitle);
    }

    public void addSound(Sound sound) {
        sounds.add(sound);
    }

    public @Nullable Sound getSound(RandomSource random) {
        int total = sounds.stream().mapToInt(Sound::getWeight).sum();
        // With no weight this gives null, where the game gives its empty placeholder sound.
        if (total <= 0) return null;
        int pick = random.nextInt(total);
        for (Sound sound : sounds) {
            pick -= sound.getWeight();
            if (pick < 0) return sound;
        }
        return null;
    }

    public @Nullable Component getSubtitle() {
        return subtitle;
    }

    public Identifier getLocation() {
        return location;
    }
}
