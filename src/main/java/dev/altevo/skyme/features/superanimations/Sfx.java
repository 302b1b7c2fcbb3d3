/*
 * Plays and schedules client-side UI sound cues for animations. Every public cue builds a layered
 * sound from SoundEvents and passes each layer to play, which either plays it at once or queues a
 * Pending entry with a nanoTime deadline. update has to be called repeatedly to release queued
 * entries whose deadline has passed, and clear drops any that are still waiting. playNow applies
 * the configured volume percentage, records the cue name in a bounded history, and hands a
 * non-positional sound instance to the Minecraft sound manager. takePlayedForTesting drains that
 * history.
 */
package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Static-only holder; the private constructor blocks instances, and all state lives in the two
 * static lists.
 */
public final class Sfx {

    /**
     * at is an absolute System.nanoTime deadline, not a delay; name is the tag written to the
     * history when the entry finally plays.
     */
    private record Pending(long at, SoundEvent sound, float pitch, float volume, String name) {
    }

    /**
     * Delayed layers in the order they were queued; only play adds to it, and only update and
     * clear remove from it.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /** Most recent playback names, kept for test assertions. */
    private static final List<String> PLAYED = new ArrayList<>();

    private Sfx() {
    }

    /**
     * Due entries are moved to a separate list through the iterator and played only after the scan
     * finishes. They play in queue order, not deadline order, so entries due at 0.09s and 0.05s
     * that both fall within one update play in the order they were queued.
     */
    static void update() {
        // Skips reading the clock and allocating the due list when nothing is queued.
        if (PENDING.isEmpty()) return;
        long now = System.nanoTime();
        Iterator<Pending> it = PENDING.iterator();
        List<Pending> due = new ArrayList<>();
        while (it.hasNext()) {
            Pending p = it.next();
            // Uses <= so an entry whose deadline equals the current reading plays now rather than
            // on the next update.
            if (p.at <= now) {
                due.add(p);
                it.remove();
            }
        }
        for (Pending p : due) playNow(p.sound, p.pitch, p.volume, p.name);
    }

    /**
     * Queued sounds are dropped without playing and without being recorded; the played-name
     * history is left as it is.
     */
    static void clear() {
        PENDING.clear();
    }

    /**
     * A zero or negative delay plays at once. A positive delay is turned into nanoseconds and
     * truncated, so 0.07s becomes 70,000,000 ns added to the current nanoTime.
     */
    private static void play(SoundEvent sound, float pitch, float volume, float delaySeconds, String name) {
        if (delaySeconds <= 0f) {
            playNow(sound, pitch, volume, name);
            return;
        }
        PENDING.add(new Pending(System.nanoTime() + (long) (delaySeconds * 1e9), sound, pitch, volume, name));
    }

    /**
     * Unwraps the holder straight away, so queued entries always store a plain SoundEvent.
     */
    private static void play(Holder<SoundEvent> sound, float pitch, float volume, float delaySeconds, String name) {
        play(sound.value(), pitch, volume, delaySeconds, name);
    }

    /** General-purpose emitter with an optional delay. */
    static void sound(SoundEvent sound, float pitch, float volume, float delaySeconds, String name) {
        play(sound, pitch, volume, delaySeconds, name);
    }

    static void sound(Holder<SoundEvent> sound, float pitch, float volume, float delaySeconds, String name) {
        play(sound, pitch, volume, delaySeconds, name);
    }

    private static void playNow(SoundEvent sound, float pitch, float volume, String name) {
        // The config value is a percentage, so a layer volume of 0.45 with the setting at 50 gives
        // 0.225.
        float adjustedVolume = volume * SkyMeConfigManager.get().superAnimations.volume / 100f;
        // The name is recorded before the mute check, so cues still show up in the history when
        // the configured volume is zero. The history keeps at most 200 names by dropping the
        // oldest.
        synchronized (PLAYED) {
            PLAYED.add(name);
            if (PLAYED.size() > 200) PLAYED.removeFirst();
        }
        // Anything at or below 0.001 after scaling is skipped, which is how a zero volume setting
        // silences every cue.
        if (adjustedVolume <= 0.001f) return;
        // Pitch is held to 0.5–2.0 and volume capped at 1, so pitches worked out above 2.0 play at
        // 2.0.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(sound, Math.clamp(pitch, 0.5f, 2.0f), Math.min(1f, adjustedVolume)));
    }

    /**
     * Equal-temperament step in which 12 semitones double the pitch; note(0.70f, 7) = 0.70 ×
     * 2^(7/12) ≈ 1.049.
     */
    private static float note(float basePitch, int semitones) {
        return basePitch * (float) Math.pow(2D, semitones / 12D);
    }

    /** Soft tick. */
    public static void tick() {
        play(SoundEvents.NOTE_BLOCK_HAT, 1.9f, 0.35f, 0f, "tick");
    }

    /**
     * Tick at a specific pitch point — progression is heard, not just seen.
     *
     * @param progress animation progress in [0,1]; higher is later (urgent)
     */
    public static void tick(float progress) {
        // Progress 0 gives pitch 1.5 at volume 0.45 plus a cowbell. Progress 1 gives pitch 2.0 at
        // volume 0.30 with no cowbell, since the bell only sounds below 0.35.
        float p = Math.clamp(progress, 0f, 1f);
        play(SoundEvents.NOTE_BLOCK_HAT, 1.5f + 0.5f * p, 0.45f - 0.15f * p, 0f, "tick");
        if (p < 0.35f) play(SoundEvents.NOTE_BLOCK_COW_BELL, 1.9f, 0.12f, 0f, "tick");
    }

    /** Confirmation blip — the user acted. */
    public static void click() {
        play(SoundEvents.NOTE_BLOCK_PLING, 1.5f, 0.5f, 0f, "click");
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f, 0.35f, 0.02f, "click");
    }

    /** Light whoosh. */
    public static void whoosh() {
        play(SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 0.6f, 0f, "whoosh");
        play(SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.80f, 0.5f, 0.05f, "whoosh");
    }

    /** Bright sparkly arpeggio. */
    public static void chime() {
        // Five notes 70 ms apart, the last at 0.28s, rising from 0.70 to about 0.70 × 2^(16/12) ≈
        // 1.76; the amethyst layer plays right away under them.
        int[] steps = {0, 4, 7, 12, 16};
        for (int i = 0; i < steps.length; i++) {
            play(SoundEvents.NOTE_BLOCK_CHIME, note(0.70f, steps[i]), 0.45f, i * 0.07f, "chime");
        }
        play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 0.9f, 0f, "chime");
    }

    /**
     * Bell melody — major triad up, a soft upper response, then the resolve.
     */
    public static void fanfare() {
        // Eight bells 90 ms apart, the last at 0.63s. The top offset of 19 gives 0.60 × 2^(19/12)
        // ≈ 1.80, still inside the pitch clamp.
        int[] seq = {0, 4, 7, 12, 7, 12, 16, 19};
        for (int i = 0; i < seq.length; i++) {
            play(SoundEvents.NOTE_BLOCK_BELL, note(0.60f, seq[i]), 0.40f, i * 0.09f, "fanfare");
        }
        play(SoundEvents.PLAYER_LEVELUP, 1.0f, 0.5f, 0.05f, "fanfare");
    }

    /** Deflating bass line — descending notes. */
    public static void bust() {
        // Notes fall at 0, 0.12 and 0.24s, and the didgeridoo comes in at 0.30s after the last
        // bass note.
        int[] seq = {7, 4, 0};
        for (int i = 0; i < seq.length; i++) {
            play(SoundEvents.NOTE_BLOCK_BASS, note(0.90f, seq[i]), 0.60f, i * 0.12f, "bust");
        }
        play(SoundEvents.NOTE_BLOCK_DIDGERIDOO, 0.6f, 0.35f, 0.30f, "bust");
    }

    /** Low thud — the moment things collapse. */
    public static void thud() {
        play(SoundEvents.ANVIL_LAND, 1.6f, 0.25f, 0f, "thud");
        play(SoundEvents.NOTE_BLOCK_BASEDRUM, 0.6f, 0.7f, 0f, "thud");
    }

    /** Heavy impact — big reveal, collapse, catastrophic failure. */
    public static void boom() {
        play(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.8f, 0.8f, 0f, "boom");
        play(SoundEvents.GENERIC_EXPLODE, 1.4f, 0.25f, 0.02f, "boom");
    }

    /** Tinkly coin sparkles — tally animations. */
    public static void coin() {
        // Random pitch in [1.4, 1.9), so repeated coins during a tally don't sound the same.
        float pitch = 1.4f + ThreadLocalRandom.current().nextFloat() * 0.5f;
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, pitch, 0.30f, 0f, "coin");
    }

    /** Signature sparkle — micro-celebrations. */
    public static void twinkle() {
        float pitch = 1.0f + ThreadLocalRandom.current().nextFloat() * 0.3f;
        play(SoundEvents.FIREWORK_ROCKET_TWINKLE, pitch, 0.45f, 0f, "twinkle");
    }

    /** Tier-up cue. Rises with {@code tier}. */
    public static void tierUp(int tier) {
        // The arpeggio root rises 0.1 per tier, and the top note is twice the root. Tier 3 gives
        // 0.9 → 1.8, while tier 5 gives 1.1 → 2.2, which the clamp flattens to 2.0.
        float top = 0.6f + tier * 0.10f;
        int[] seq = {0, 4, 7, 12};
        for (int i = 0; i < seq.length; i++) {
            play(SoundEvents.NOTE_BLOCK_PLING, note(top, seq[i]), 0.45f, i * 0.05f, "tier");
        }
        // Extra layers add up: tier 2 adds the twinkle, tier 3 also the toast, tier 4 also the
        // totem. The amethyst pitch reaches the 2.0 clamp at tier 6.
        play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f + tier * 0.2f, 0.9f, 0f, "tier");
        if (tier >= 2) play(SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.1f, 0.5f, 0.15f, "tier");
        if (tier >= 3) play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.1f, 0.35f, 0.10f, "tier");
        if (tier >= 4) play(SoundEvents.TOTEM_USE, 1.3f, 0.35f, 0.20f, "tier");
    }

    /** The final reveal — escalates with tier: a chime for low tiers, a fanfare plus extra effects for high ones. */
    public static void reveal(int tier) {
        // Tier 0 or below plays only the chime; 1 adds the toast; 2 swaps in the fanfare; 3 and up
        // also add the totem. Layers from chime or fanfare are recorded under their own names, not
        // "reveal".
        if (tier >= 2) fanfare(); else chime();
        if (tier >= 1) play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.4f, 0.10f, "reveal");
        if (tier >= 3) play(SoundEvents.TOTEM_USE, 1.0f, 0.45f, 0.05f, "reveal");
    }

    // ── data-driven helpers ──────────

    /** Single layered sound with explicit delay, for choreographed multi-layer cues. */
    public static void layer(SoundEvent sound, float pitch, float volume, float delaySeconds, String tag) {
        // The tag becomes the history name, so callers choose how these layers show up in
        // takePlayedForTesting.
        play(sound, pitch, volume, delaySeconds, tag);
    }

    public static void layer(Holder<SoundEvent> sound, float pitch, float volume, float delaySeconds, String tag) {
        play(sound, pitch, volume, delaySeconds, tag);
    }

    /** Arpeggiate a sound over semitone offsets from {@code basePitch}. */
    public static void arpeggio(Holder<SoundEvent> sound, float basePitch, int[] semitones, float stepSeconds, float volume, String tag) {
        // Note i is delayed i × stepSeconds, so the first note always plays at once. An empty
        // array plays nothing, and a step of zero sounds every note together.
        for (int i = 0; i < semitones.length; i++) {
            play(sound, note(basePitch, semitones[i]), volume, i * stepSeconds, tag);
        }
    }

    // ── per-animation signatures ─────

    /** Lunge — a forward whoosh. */
    public static void swing() {
        play(SoundEvents.PLAYER_ATTACK_SWEEP, 1.3f, 0.35f, 0f, "swing");
    }

    /** A blade tapping ice — sharp glass-adjacent tick. */
    public static void iceHit() {
        play(SoundEvents.GLASS_HIT, 0.8f, 0.9f, 0f, "iceHit");
        play(SoundEvents.AMETHYST_BLOCK_HIT, 0.7f + ThreadLocalRandom.current().nextFloat() * 0.2f, 0.8f, 0.01f, "iceHit");
    }

    /** Crystal shatter — glass break + boom. */
    public static void shatter() {
        play(SoundEvents.GLASS_BREAK, 0.7f, 1.0f, 0f, "shatter");
        play(SoundEvents.GLASS_BREAK, 1.1f, 0.8f, 0.04f, "shatter");
        play(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 0.8f, 0.02f, "shatter");
        // The boom layers are recorded as "boom", so a shatter appears in the history under both
        // names.
        boom();
    }

    /** Slot-machine card click. */
    public static void slotPop() {
        float pitch = 1.4f + ThreadLocalRandom.current().nextFloat() * 0.3f;
        play(SoundEvents.ITEM_PICKUP, pitch, 0.5f, 0f, "slotPop");
    }

    /** Charging cue. */
    public static void charge() {
        play(SoundEvents.BEACON_POWER_SELECT, 1.4f, 0.55f, 0f, "charge");
    }

    /** Grunt-chop — blade + effort. */
    public static void chop() {
        play(SoundEvents.AXE_STRIP, 0.8f, 0.9f, 0f, "chop");
        play(SoundEvents.SILVERFISH_DEATH, 0.9f + ThreadLocalRandom.current().nextFloat() * 0.3f, 0.45f, 0.02f, "chop");
    }

    /** Tense warning — two heartbeats, the second slightly higher. */
    public static void heartbeat() {
        play(SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.8f, 0f, "heartbeat");
        // The second beat is queued 0.45s later, so it needs update to keep running for it to be
        // heard.
        play(SoundEvents.WARDEN_HEARTBEAT, 1.15f, 0.8f, 0.45f, "heartbeat");
    }

    /** Anticipation hush — soft breath. */
    public static void wisp() {
        play(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 0.6f, 0.6f, 0f, "wisp");
        play(SoundEvents.NOTE_BLOCK_CHIME, 0.5f, 0.2f, 0.10f, "wisp");
    }

    /** Grand pop. */
    public static void pop() {
        play(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.2f, 0.9f, 0f, "pop");
        play(SoundEvents.FIREWORK_ROCKET_BLAST, 1.1f, 0.6f, 0.02f, "pop");
    }

    /** Volcanic rumble — lava ambience + low fire. */
    public static void rumble() {
        play(SoundEvents.LAVA_AMBIENT, 0.6f, 1.0f, 0f, "rumble");
        play(SoundEvents.FIRE_AMBIENT, 0.7f, 0.8f, 0.05f, "rumble");
    }

    /** Magma bubble pop. */
    public static void lavaPop() {
        play(SoundEvents.LAVA_POP, 0.8f + ThreadLocalRandom.current().nextFloat() * 0.4f, 0.6f, 0f, "lavaPop");
    }

    /** Final blowout — explosion + blaze + lava pop. */
    public static void eruption() {
        // As with shatter, the opening layers are recorded as "boom" before the two "eruption"
        // layers.
        boom();
        play(SoundEvents.BLAZE_SHOOT, 0.7f, 0.8f, 0.02f, "eruption");
        play(SoundEvents.LAVA_POP, 0.6f, 0.9f, 0.08f, "eruption");
    }

    /** Steam burst — fire extinguish + lava. */
    public static void steam() {
        play(SoundEvents.LAVA_EXTINGUISH, 0.8f, 0.8f, 0f, "steam");
        play(SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.5f, 0.1f, "steam");
    }

    /** Bouncy — slime spring under a banjo plink. */
    public static void boing() {
        int[] seq = {0, 7, 2, 9};
        for (int i = 0; i < seq.length; i++) {
            play(SoundEvents.NOTE_BLOCK_BANJO, note(0.70f, seq[i]), 0.45f, i * 0.05f, "boing");
        }
        play(SoundEvents.SLIME_JUMP, 1.3f, 0.6f, 0f, "boing");
    }

    /** Refreeze — settling snow, glass and a chime. */
    public static void refreeze() {
        play(SoundEvents.POWDER_SNOW_PLACE, 0.8f, 0.9f, 0f, "refreeze");
        play(SoundEvents.GLASS_PLACE, 1.4f, 0.6f, 0.05f, "refreeze");
        play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 0.9f, 0.12f, "refreeze");
    }

    /** Stuck — soft woody thud + flat plucks. */
    public static void stuck() {
        play(SoundEvents.SHIELD_BLOCK, 0.7f, 0.8f, 0f, "stuck");
        play(SoundEvents.NOTE_BLOCK_BANJO, 0.55f, 0.4f, 0.05f, "stuck");
        play(SoundEvents.NOTE_BLOCK_BANJO, 0.60f, 0.3f, 0.12f, "stuck");
    }

    /** Comic scurry — quick silverfish skitters. */
    public static void scurry() {
        play(SoundEvents.SILVERFISH_AMBIENT, 1.4f, 0.6f, 0f, "scurry");
        for (int i = 0; i < 4; i++) {
            // Four skitters at 0.08, 0.20, 0.32 and 0.44s, each 0.1 higher, from 1.3 to 1.6.
            play(SoundEvents.SILVERFISH_STEP, 1.3f + i * 0.10f, 0.5f, 0.08f + i * 0.12f, "scurry");
        }
    }

    /** Puff — pufferfish blowout + extinguish wisp. */
    public static void poof() {
        play(SoundEvents.PUFFER_FISH_BLOW_OUT, 1.2f, 0.8f, 0f, "poof");
        play(SoundEvents.FIRE_EXTINGUISH, 1.7f, 0.35f, 0.02f, "poof");
    }

    /** Deflate — fire out + sad descending drone. */
    public static void fizzle() {
        play(SoundEvents.FIRE_EXTINGUISH, 1.3f, 0.5f, 0f, "fizzle");
        // The drone starts 0.12s after the extinguish, then four notes 0.16s apart fall from 0.75
        // × 2^(3/12) ≈ 0.89 to 0.75 × 2^(-1/12) ≈ 0.71.
        int[] seq = {3, 2, 1, -1};
        for (int i = 0; i < seq.length; i++) {
            play(SoundEvents.NOTE_BLOCK_DIDGERIDOO, note(0.75f, seq[i]), 0.5f, 0.12f + i * 0.16f, "fizzle");
        }
    }

    /** Light plop. */
    public static void plop() {
        play(SoundEvents.SLIME_SQUISH_SMALL, 1.2f, 0.7f, 0f, "plop");
        play(SoundEvents.ITEM_PICKUP, 0.8f, 0.4f, 0.02f, "plop");
    }

    /** Drains the names recorded since the last call (test seam). */
    public static List<String> takePlayedForTesting() {
        // Copying and clearing under one lock means a name added by playNow lands either in this
        // result or in the next call, never lost between the two. List.copyOf returns an
        // unmodifiable list.
        synchronized (PLAYED) {
            List<String> out = List.copyOf(PLAYED);
            PLAYED.clear();
            return out;
        }
    }
}
