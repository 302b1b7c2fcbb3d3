package dev.altevo.skyme.features.dungeons.f7;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.phys.Vec3;

/**
 * The Mage's beam in the F7 boss is a line of firework sparks sent in one tick. The sparks of a tick
 * that lie on one line (at least the configured number of them) are drawn as a lasting line in the
 * configured colour; the sparks themselves can be hidden.
 */
public final class MageBeam {
    private static final double ON_LINE = 0.35;

    private record Beam(Vec3 from, Vec3 to, int expiresTick) {
    }

    private static final List<Vec3> PENDING = new ArrayList<>();
    private static final List<Beam> BEAMS = new ArrayList<>();
    private static int ticks;

    private MageBeam() {
    }

    private static DungeonsExtraConfig.MageBeam config() {
        return DungeonsUtil.config().mageBeam;
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            DungeonsUtil.safe("mage beam", MageBeam::flush);
            BEAMS.removeIf(beam -> beam.expiresTick <= ticks);
        });
        WorldRender.register(render -> {
            float[] rgb = WorldRender.rgb(config().color);
            float alpha = ((config().color >>> 24) & 0xFF) / 255f;
            for (Beam beam : BEAMS) render.submitLinesFromPoints(new Vec3[]{beam.from, beam.to}, rgb, alpha, 3.0F, !config().depth);
        });
    }

    /** A particle packet; true when it is a beam spark that should not be shown. */
    public static boolean onParticle(ClientboundLevelParticlesPacket packet) {
        if (!config().enabled || !DungeonsUtil.isInDungeons() || packet.getParticle().getType() != ParticleTypes.FIREWORK) return false;
        PENDING.add(new Vec3(packet.getX(), packet.getY(), packet.getZ()));
        return config().hideParticles;
    }

    /** Turns the sparks of the last tick into a beam when enough of them line up. */
    private static void flush() {
        if (PENDING.size() >= Math.max(2, config().minPoints)) {
            Vec3 first = PENDING.getFirst();
            Vec3 far = first;
            for (Vec3 point : PENDING) if (point.distanceToSqr(first) > far.distanceToSqr(first)) far = point;
            Vec3 direction = far.subtract(first);
            int onLine = 0;
            if (direction.lengthSqr() > 0) {
                Vec3 unit = direction.normalize();
                for (Vec3 point : PENDING) {
                    Vec3 offset = point.subtract(first);
                    Vec3 across = offset.subtract(unit.scale(offset.dot(unit)));
                    if (across.length() <= ON_LINE) onLine++;
                }
            }
            if (onLine >= config().minPoints) BEAMS.add(new Beam(first, far, ticks + config().duration));
        }
        PENDING.clear();
    }
}
