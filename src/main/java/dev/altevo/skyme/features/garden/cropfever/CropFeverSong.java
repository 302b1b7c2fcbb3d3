/*
 * Plays a user-chosen OGG or MP3 as a non-positional, tickable sound whose volume follows
 * CropFeverHype.songFade(). The instance stops itself when that envelope reaches zero. resolve
 * supplies a synthetic stream-type Sound instead of looking up a sound definition. file()
 * validates the configured file name on each call. openStream wraps the file in Looping, which
 * reopens it from the start whenever the decoder runs dry.
 */
package dev.altevo.skyme.features.garden.cropfever;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

import org.jspecify.annotations.Nullable;

/** Streams the configured song file from SkyMe's sound folder. */
public final class CropFeverSong extends AbstractTickableSoundInstance {

    static final Identifier ID = SkyMe.id("crop_fever_song");
    /**
     * Derives a sounds/<path>.ogg location from ID.
     */
    public static final Identifier STREAM_PATH = ID.withPath((path) -> "sounds/" + path + ".ogg");
    private final float baseVolume;

    CropFeverSong(float volume) {
        // The RECORDS category means the player's records volume setting also applies.
        super(SoundEvent.createVariableRangeEvent(ID), SoundSource.RECORDS, SoundInstance.createUnseededRandom());
        baseVolume = volume;
        this.volume = volume;
        // The instance itself does not loop; repetition comes from the Looping stream.
        looping = false;
        // A relative sound with no attenuation plays at the same level wherever the player stands.
        relative = true;
        attenuation = Attenuation.NONE;
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        // The arguments are volume 1, pitch 1, weight 1, file type, stream true, preload false and
        // attenuation distance 16.
        sound = new Sound(ID, ConstantFloat.of(1F), ConstantFloat.of(1F), 1, Sound.Type.FILE, true, false, 16);
        return new WeighedSoundEvents(ID, null);
    }

    @Override
    public void tick() {
        float fade = CropFeverHype.songFade();
        // Stopping at zero ends playback once the fever ends or becomes inactive.
        if (fade <= 0) stop();
        else volume = baseVolume * fade;
    }

    /**
     * The configured leaf name is resolved here, on demand, so a restart is unnecessary after the
     * config changes. Path separators are refused to keep the stream below SkyMe's sound directory.
     */
    static @Nullable Path file() {
        String name = CropFeverHype.config().songFile;
        // Rejecting "..", "/" and "\" leaves only a plain file name inside the sounds folder.
        if (name == null || name.isBlank() || name.contains("..") || name.contains("/")
            || name.contains("\\")) return null;
        Path candidate = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("sounds")
            .resolve(name.trim());
        // The extension is tested on the untrimmed name while the path uses the trimmed one, so
        // "song.ogg " with a trailing space is rejected.
        String lower = name.toLowerCase(Locale.ROOT);
        return (lower.endsWith(".mp3") || lower.endsWith(".ogg")) && Files.isRegularFile(candidate)
            ? candidate : null;
    }

    /** Opens the configured song as a looping stream, or null when none is usable. */
    public static @Nullable AudioStream openStream() throws IOException {
        Path file = file();
        return file == null ? null : new Looping(file);
    }

    /** OGGs use Minecraft's normal decoder; MP3s use the javazoom decoder. */
    private static AudioStream open(Path path) throws IOException {
        // If building the decoder fails, the input stream is closed before rethrowing; on success
        // the decoder owns it.
        InputStream source = Files.newInputStream(path);
        try {
            return path.toString().toLowerCase(Locale.ROOT).endsWith(".mp3")
                ? new Mp3AudioStream(source)
                : new JOrbisAudioStream(source);
        } catch (IOException | RuntimeException failure) {
            source.close();
            throw failure;
        }
    }

    private static final class Looping implements AudioStream {
        private final Path path;
        private AudioStream current;

        Looping(Path path) throws IOException {
            this.path = path;
            current = open(path);
        }

        @Override
        public AudioFormat getFormat() {
            return current.getFormat();
        }

        @Override
        public ByteBuffer read(int requestedBytes) throws IOException {
            ByteBuffer data = current.read(requestedBytes);
            // An empty buffer means the decoder reached the end.
            if (data.hasRemaining()) return data;
            // The old decoder is closed and a fresh one opened from the file's start, so playback
            // repeats. A failed reopen throws IOException to the caller, and the result of the
            // second read is returned even if it is empty.
            current.close();
            current = open(path);
            return current.read(requestedBytes);
        }

        @Override
        public void close() throws IOException {
            current.close();
        }
    }
}
