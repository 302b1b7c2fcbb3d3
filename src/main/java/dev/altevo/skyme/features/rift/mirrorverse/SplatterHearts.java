/*
 * Boxes heart particles in the château. onParticle records each heart particle's position with the
 * time it was seen, when the option is on. onRenderWorld drops entries older than SHOW_MS and
 * draws a half-block red box centred on each remaining position.
 */
package dev.altevo.skyme.features.rift.mirrorverse;

import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Stillgore Château splatter hearts: heart particles mark a heart to collect; each is boxed for a second. */
final class SplatterHearts {
    private static final long SHOW_MS = 1000;
    /**
     * Keyed by exact position, so a repeated particle at the same spot refreshes its time instead
     * of adding an entry.
     */
    private static final Map<Vec3, Long> hearts = new LinkedHashMap<>();

    private SplatterHearts() {
    }

    static void onParticle(ParticleType<?> type, int count, float speed, Vec3 position) {
        if (type != ParticleTypes.HEART || !RiftApi.inStillgoreChateau()
                || !RiftMirrorverse.config().stillgoreChateau.highlightSplatterHearts) return;
        hearts.put(position, System.currentTimeMillis());
    }

    static void onRenderWorld(WorldRender render) {
        long now = System.currentTimeMillis();
        // Old entries are pruned before the option check, so they still expire when the option is
        // off.
        hearts.values().removeIf(seen -> now - seen > SHOW_MS);
        if (!RiftMirrorverse.config().stillgoreChateau.highlightSplatterHearts) return;
        for (Vec3 p : hearts.keySet()) {
            // The box spans 0.25 either side of the particle, half a block in total.
            render.submitFilledBox(new AABB(p.x - 0.25, p.y - 0.25, p.z - 0.25, p.x + 0.25, p.y + 0.25, p.z + 0.25),
                    WorldRender.rgb(0xFF5555), 0.6f, true);
        }
    }
}
