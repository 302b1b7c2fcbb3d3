/*
 * Remembers where the latest large cloud-particle burst happened on the Crimson Isle and draws a
 * flat box there each frame. onParticle receives particle packets, stores the position and time,
 * and tells the caller whether to hide the particle. render, registered with WorldRender in init,
 * drops the position once 30 s pass without a new burst. Otherwise it draws the box when drawBox
 * is on and active() holds.
 */
package dev.altevo.skyme.features.fishing.skyhanni.trophy;

import dev.altevo.skyme.config.ShFishingCrimsonConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.skyhanni.ShFishingApi;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Crimson Isle geyser: its cloud burst marks where to fish; a box is drawn there and its particles can be hidden. */
public final class GeyserFishing {
    /**
     * Half-width of the box, so it spans 4 blocks along x and along z.
     */
    static final double RADIUS = 2.0;
    /**
     * After 30 s with no new burst, render clears the stored position.
     */
    static final long FORGET_MS = 30_000;

    private static @Nullable Vec3 geyser = null;
    private static long lastSeen = 0;
    private static boolean initialized = false;

    private GeyserFishing() {
    }

    static ShFishingCrimsonConfig.Geyser config() {
        return SkyMeConfigManager.get().shFishingCrimson.geyser;
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        WorldRender.init();
        WorldRender.register(GeyserFishing::render);
    }

    static boolean active() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.mode().equals("crimson_isle")
                && (!config().onlyWithRod || ShFishingApi.holdingLavaRod());
    }

    /** Records a geyser burst; true hides the particle. */
    public static boolean onParticle(ClientboundLevelParticlesPacket packet) {
        // Only cloud particles with a count of at least 5 in crimson_isle mode are treated as a
        // geyser. Smaller puffs are neither recorded nor hidden.
        if (packet.getParticle().getType() != ParticleTypes.CLOUD || packet.getCount() < 5
                || !SkyblockState.mode().equals("crimson_isle")) return false;
        // The position is recorded even when active() is false, so the box can appear straight
        // away if the settings change within 30 s.
        geyser = new Vec3(packet.getX(), packet.getY(), packet.getZ());
        lastSeen = System.currentTimeMillis();
        // The particle is hidden only when hideParticles is on and active() holds.
        return config().hideParticles && active();
    }

    private static void render(WorldRender render) {
        // Expiry happens only in render, so the position is cleared only on a frame that runs this
        // method.
        if (geyser == null || System.currentTimeMillis() - lastSeen > FORGET_MS) {
            geyser = null;
            return;
        }
        if (!config().drawBox || !active()) return;
        int colour = config().boxColor;
        // The box runs from half a block below the burst up to its height. Opacity comes from the
        // colour's top byte: 0x80 gives 128/255, about 0.5.
        render.submitFilledBox(new AABB(geyser.x - RADIUS, geyser.y - 0.5, geyser.z - RADIUS, geyser.x + RADIUS, geyser.y, geyser.z + RADIUS),
                WorldRender.rgb(colour), (colour >>> 24) / 255f, false);
    }
}
