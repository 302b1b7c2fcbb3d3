/*
 * Tracks the local player's fishing state once per client tick and passes cast and catch events to
 * registered listeners. init hooks onTick into the Fabric end-of-tick event. onTick compares the
 * player's current hook with the stored one, stamps lastCast and runs the cast listeners whenever
 * a different hook object appears. onPlaySound is called with sound events and runs the catch
 * listeners only while a hook is stored. isFishing combines the stored hook, the held item and
 * lastCast, so it keeps returning true for 10 s after a cast even once the hook is gone.
 */
package dev.altevo.skyme.features.fishing.skyhanni;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared fishing state: the player's bobber (a new one fires the cast listeners), whether the
 * player is fishing (a bobber out, or a cast in the last 10 s), the rod in hand, and the catch
 * listeners fired by the reel-in splash sound near the bobber.
 */
public final class ShFishingApi {
    /**
     * Compared against the time since lastCast in isFishing, so it counts from the start of the
     * newest cast.
     */
    static final long FISHING_WINDOW_MS = 10_000;
    static final String SPLASH = "entity.fishing_bobber.splash";

    private static final List<Runnable> CAST_LISTENERS = new ArrayList<>();
    private static final List<Runnable> CATCH_LISTENERS = new ArrayList<>();
    /**
     * The last hook seen by onTick, compared by identity; it is reset to null on any tick where
     * the player has no hook, or there is no player.
     */
    private static @Nullable FishingHook bobber = null;
    /**
     * Stays 0 until the first cast, so the window check in isFishing is false until then.
     */
    private static long lastCast = 0;
    private static boolean initialized = false;

    private ShFishingApi() {
    }

    public static void init() {
        // Guards against registering onTick a second time on the tick event.
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(ShFishingApi::onTick);
    }

    private static void onTick(Minecraft client) {
        FishingHook current = client.player == null ? null : client.player.fishing;
        // The comparison is by reference, so the cast listeners run once per hook object. Casting
        // at tick 1 fires them; ticks 2..n see the same hook and fire nothing; reeling in stores
        // null; the next cast fires them again.
        if (current != null && current != bobber) {
            lastCast = System.currentTimeMillis();
            bobber = current;
            for (Runnable listener : CAST_LISTENERS) listener.run();
        } else if (current == null) {
            bobber = null;
        }
    }

    public static void onBobberCast(Runnable listener) {
        CAST_LISTENERS.add(listener);
    }

    public static void onCatch(Runnable listener) {
        CATCH_LISTENERS.add(listener);
    }

    public static @Nullable FishingHook bobber() {
        return bobber;
    }

    /**
     * Counts a held rod as fishing.
     */
    public static boolean isFishing() {
        return isFishing(true);
    }

    /** A bobber is out, or (when {@code checkRodInHand}) a rod is held; or a cast happened in the last 10 s. */
    public static boolean isFishing(boolean checkRodInHand) {
        // A hook that is already removed but not yet cleared by onTick does not count.
        if (bobber != null && !bobber.isRemoved()) return true;
        if (checkRodInHand && holdingRod()) return true;
        // With a cast at t=1000 ms, the call returns true at t=10999 (9999 < 10000) and false from
        // t=11000.
        return System.currentTimeMillis() - lastCast < FISHING_WINDOW_MS;
    }

    /**
     * Returns null without a player or with an empty hand; otherwise returns whatever
     * MiscItems.internalName gives for the held stack.
     */
    static @Nullable String heldId() {
        var player = Minecraft.getInstance().player;
        if (player == null) return null;
        ItemStack held = player.getMainHandItem();
        return held.isEmpty() ? null : MiscItems.internalName(held);
    }

    public static boolean holdingRod() {
        var player = Minecraft.getInstance().player;
        // The only test is a case-sensitive "Rod" in the held item's display name.
        return player != null && player.getMainHandItem().getHoverName().getString().contains("Rod");
    }

    /** Lava rods carry "Lava Rod" in the lore's rod type line, or are the Crimson Isle rods by id. */
    public static boolean holdingLavaRod() {
        var player = Minecraft.getInstance().player;
        // The lore and id checks run only after the display-name rod test passes.
        if (player == null || !holdingRod()) return false;
        for (String line : MiscItems.cleanLore(player.getMainHandItem())) {
            if (line.contains("Lava Rod") || line.contains("lava fishing")) return true;
        }
        // The id is used only as a fallback when no lore line matched.
        String id = heldId();
        return id != null && (id.contains("MAGMA_ROD") || id.contains("INFERNO_ROD") || id.contains("HELLFIRE_ROD"));
    }

    /** The splash of a fish biting next to our bobber counts as a catch. */
    public static void onPlaySound(String name, float pitch, float volume, Vec3 pos) {
        if (!SPLASH.equals(name) || bobber == null) return;
        // Uses the squared distance, so 4 means within 2 blocks. A splash 1.5 blocks away gives
        // 2.25 and counts; one 2.5 blocks away gives 6.25 and is ignored.
        if (bobber.position().distanceToSqr(pos) > 4) return;
        for (Runnable listener : CATCH_LISTENERS) listener.run();
    }
}
