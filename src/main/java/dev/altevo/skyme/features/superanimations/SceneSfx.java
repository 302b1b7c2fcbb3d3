/*
 * Groups the sound cues that scenes trigger into named effects. Each effect makes one or more
 * calls to Sfx.sound with fixed float arguments and a tag naming the effect, and reveal and breach
 * also call Sfx.fanfare or Sfx.whoosh. Several effects pass their first float argument, which
 * woodThud fills from its pitch parameter, through jitter so that repeated cues differ slightly.
 * star and load change their layers according to their argument.
 */
package dev.altevo.skyme.features.superanimations;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.sounds.SoundEvents;

/** Sound palettes for the scenes. */
final class SceneSfx {
    private SceneSfx() {}

    /**
     * Adds an offset of (r - 0.5) * 0.1 where r is drawn from [0, 1), so the result falls in [p -
     * 0.05, p + 0.05). For example, jitter(0.8f) gives a value from 0.75 up to just under 0.85.
     */
    private static float jitter(float p) {
        return p + (ThreadLocalRandom.current().nextFloat() - 0.5f) * 0.1f;
    }

    /**
     * Only the first layer uses the caller's value, after jitter; the drum and anvil layers keep
     * fixed values, and the anvil layer is the only one with a nonzero fourth argument.
     */
    static void woodThud(float pitch) {
        Sfx.sound(SoundEvents.WOOD_PLACE, jitter(pitch), 0.9f, 0.0f, "wood");
        Sfx.sound(SoundEvents.NOTE_BLOCK_BASEDRUM, 0.55f, 0.7f, 0.0f, "wood");
        Sfx.sound(SoundEvents.ANVIL_LAND, 0.55f, 0.12f, 0.01f, "wood");
    }

    static void swing() {
        Sfx.sound(SoundEvents.PLAYER_ATTACK_SWEEP, jitter(0.8f), 0.45f, 0.0f, "swing");
    }

    static void chop() {
        Sfx.sound(SoundEvents.AXE_STRIP, jitter(0.8f), 0.9f, 0.0f, "chop");
        Sfx.sound(SoundEvents.PLAYER_ATTACK_STRONG, 0.7f, 0.7f, 0.0f, "chop");
        Sfx.sound(SoundEvents.WOOD_HIT, 0.6f, 0.6f, 0.02f, "chop");
    }

    static void clang() {
        Sfx.sound(SoundEvents.ANVIL_LAND, 1.7f, 0.5f, 0.0f, "clang");
        Sfx.sound(SoundEvents.IRON_GOLEM_ATTACK, 1.4f, 0.6f, 0.01f, "clang");
    }

    static void plop() {
        // Pickup coin-chime (loud) + a soft slime dollop (quiet).
        Sfx.sound(SoundEvents.ITEM_PICKUP, 0.7f, 0.8f, 0.0f, "plop");
        Sfx.sound(SoundEvents.SLIME_SQUISH, 1.4f, 0.4f, 0.02f, "plop");
    }

    static void squish() {
        Sfx.sound(SoundEvents.SLIME_SQUISH, 0.7f, 0.6f, 0.03f, "squish");
    }

    static void creak() {
        Sfx.sound(SoundEvents.WOODEN_DOOR_OPEN, jitter(0.55f), 0.55f, 0.0f, "creak");
    }

    static void crash() {
        Sfx.sound(SoundEvents.WOOD_BREAK, jitter(0.7f), 0.8f, 0.0f, "crash");
        Sfx.sound(SoundEvents.NOTE_BLOCK_BASS, 0.55f, 0.6f, 0.02f, "crash");
    }

    static void glyph() {
        Sfx.sound(SoundEvents.ENCHANTMENT_TABLE_USE, jitter(1.1f), 0.6f, 0.0f, "glyph");
    }

    /**
     * Both layers rise linearly with i, the amethyst one faster. For i = 0 the first floats are
     * 0.9 and 0.7; for i = 3 they are 1.26 and 0.94, so successive stars climb. No bound is
     * applied, so a large i gives large values.
     */
    static void star(int i) {
        Sfx.sound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f + i * 0.12f, 0.8f, 0.0f, "star");
        Sfx.sound(SoundEvents.NOTE_BLOCK_CHIME, 0.7f + i * 0.08f, 0.3f, 0.02f, "star");
    }

    static void storm() {
        Sfx.sound(SoundEvents.ENDER_DRAGON_FLAP, 0.7f, 0.6f, 0.0f, "storm");
        Sfx.sound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 0.5f, 0.05f, "storm");
    }

    static void charge() {
        Sfx.sound(SoundEvents.BEACON_POWER_SELECT, 1.1f, 0.6f, 0.0f, "charge");
    }

    /**
     * Layers Sfx.fanfare with a totem sound, with the totem call made second and given a nonzero
     * fourth argument.
     */
    static void reveal() {
        Sfx.fanfare();
        Sfx.sound(SoundEvents.TOTEM_USE, 1.1f, 0.4f, 0.05f, "reveal");
    }

    // ---- Fishing scenes ----

    /** Zipping/idle water motion. */
    static void swim() {
        Sfx.sound(SoundEvents.FISH_SWIM, jitter(0.8f), 0.6f, 0.0f, "swim");
    }

    /** A water break; volume scales with the splash size. */
    static void splash(float scale) {
        // scale goes unchanged into the third argument with no clamping, so zero or negative
        // values reach Sfx.sound as given.
        Sfx.sound(SoundEvents.FISHING_BOBBER_SPLASH, jitter(0.8f), scale, 0.0f, "splash");
    }

    static void rumble() {
        Sfx.sound(SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.6f, 0.9f, 0.0f, "rumble");
        Sfx.sound(SoundEvents.NOTE_BLOCK_BASS, 0.5f, 0.5f, 0.1f, "rumble");
    }

    /**
     * Pairs one fixed splash call with Sfx.whoosh, so part of this cue's sound comes from Sfx
     * itself.
     */
    static void breach() {
        Sfx.sound(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.8f, 0.9f, 0.0f, "breach");
        Sfx.whoosh();
    }

    static void snap() {
        Sfx.sound(SoundEvents.EVOKER_FANGS_ATTACK, 0.8f, 0.9f, 0.0f, "snap");
        Sfx.sound(SoundEvents.PLAYER_SPLASH, 0.9f, 0.6f, 0.03f, "snap");
    }

    // ---- Sharpshooter ----

    /** Bolt loaded; stronger bolts land heavier. */
    static void load(boolean strong) {
        // strong picks the lower value, 0.8 instead of 1.2, and also adds the anvil layer below;
        // the hat layer plays in both cases.
        Sfx.sound(SoundEvents.CROSSBOW_LOADING_END, strong ? 0.8f : 1.2f, 0.7f, 0.0f, "load");
        Sfx.sound(SoundEvents.NOTE_BLOCK_HAT, 1.6f, 0.4f, 0.02f, "load");
        if (strong) {
            Sfx.sound(SoundEvents.ANVIL_LAND, 1.4f, 0.25f, 0.02f, "load");
        }
    }

    static void tease() {
        Sfx.sound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 0.8f, 0.0f, "tease");
    }

    static void shot() {
        Sfx.sound(SoundEvents.FIREWORK_ROCKET_BLAST, jitter(0.8f), 0.8f, 0.0f, "shot");
        Sfx.sound(SoundEvents.CROSSBOW_SHOOT, 0.9f, 0.6f, 0.0f, "shot");
    }

    static void hit() {
        Sfx.sound(SoundEvents.SLIME_SQUISH, jitter(0.8f), 0.8f, 0.03f, "hit");
    }

    static void miss() {
        Sfx.sound(SoundEvents.PLAYER_SPLASH, jitter(1.2f), 0.6f, 0.05f, "miss");
    }

    static void bookLand() {
        Sfx.sound(SoundEvents.BOOK_PUT, 0.8f, 1.0f, 0.0f, "book");
        Sfx.sound(SoundEvents.NOTE_BLOCK_BASEDRUM, 0.6f, 0.5f, 0.0f, "book");
    }

    static void page() {
        Sfx.sound(SoundEvents.BOOK_PAGE_TURN, jitter(1.0f), 0.9f, 0.0f, "page");
    }

    static void scratch() {
        Sfx.sound(SoundEvents.VILLAGER_WORK_CARTOGRAPHER, jitter(1.3f), 0.45f, 0.0f, "scratch");
    }

    static void stamp() {
        Sfx.sound(SoundEvents.ANVIL_LAND, 0.7f, 0.3f, 0.0f, "stamp");
        Sfx.sound(SoundEvents.WOOD_HIT, 0.7f, 0.8f, 0.0f, "stamp");
    }
}
