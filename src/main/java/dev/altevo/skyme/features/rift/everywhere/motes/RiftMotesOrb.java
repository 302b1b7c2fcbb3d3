/*
 * Turns Rift motes particle clusters into orbs drawn as boxes. onParticle merges each witch
 * particle into an orb within one block, or starts a new orb, and tells the caller whether to hide
 * the particle. A pickup chat message marks the nearest unpicked orb. onRenderWorld drops orbs not
 * seen for five seconds, then draws the rest: grey if picked up, purple otherwise.
 */
package dev.altevo.skyme.features.rift.everywhere.motes;

import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.features.rift.everywhere.RiftEverywhere;
import dev.altevo.skyme.features.rift.everywhere.RiftEverywhereConfig;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Motes orbs: the purple particle clusters the Rift spawns are collected into orbs and drawn as
 * boxes (the particles themselves optionally hidden); an "ORB!" pickup message removes the nearest.
 */
public final class RiftMotesOrb {
    static final Pattern PICKUP = Pattern.compile("^ORB! Picked up \\+.* Motes.*$");
    /**
     * An orb stays for 5000 ms after its last particle.
     */
    private static final long LIFETIME_MS = 5000;

    static final class Orb {
        /**
         * Follows the latest particle, so an orb moves with its cluster.
         */
        Vec3 position;
        long lastSeen;
        /**
         * A picked-up orb stays in the list and is drawn grey until its particles stop.
         */
        boolean pickedUp;

        Orb(Vec3 position, long lastSeen) {
            this.position = position;
            this.lastSeen = lastSeen;
        }
    }

    private static final List<Orb> orbs = new ArrayList<>();

    private RiftMotesOrb() {
    }

    static RiftEverywhereConfig.MotesOrbs config() {
        return RiftEverywhere.config().motesOrbs;
    }

    public static void onChat(ShChatEvents.AllowEvent event) {
        if (!PICKUP.matcher(event.cleanMessage.strip()).matches()) return;
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        Orb nearest = null;
        for (Orb orb : orbs) {
            // Squared distances are enough to compare. Picked-up orbs are skipped, so repeated
            // messages mark different orbs.
            if (!orb.pickedUp && (nearest == null
                    || orb.position.distanceToSqr(player.position()) < nearest.position.distanceToSqr(player.position()))) {
                nearest = orb;
            }
        }
        if (nearest != null) nearest.pickedUp = true;
    }

    /** Records the orb particle; true hides it. */
    public static boolean onParticle(ClientboundLevelParticlesPacket packet) {
        if (!config().enabled || !RiftApi.inRift() || packet.getParticle().getType() != ParticleTypes.WITCH) return false;
        Vec3 position = new Vec3(packet.getX(), packet.getY(), packet.getZ());
        long now = System.currentTimeMillis();
        Orb found = null;
        for (Orb orb : orbs) {
            // A squared distance under 1.0 means within one block; the first orb found wins.
            if (orb.position.distanceToSqr(position) < 1.0) {
                found = orb;
                break;
            }
        }
        if (found == null) orbs.add(new Orb(position, now));
        else {
            found.position = position;
            found.lastSeen = now;
        }
        // Only witch particles recorded here can be hidden; every other case returns false above.
        return config().hideParticles;
    }

    public static void onRenderWorld(WorldRender render) {
        long now = System.currentTimeMillis();
        for (Iterator<Orb> it = orbs.iterator(); it.hasNext(); ) {
            // Old orbs are pruned before the enabled check, so they are dropped even while drawing
            // is off.
            if (now - it.next().lastSeen > LIFETIME_MS) it.remove();
        }
        if (!config().enabled || !RiftApi.inRift()) return;
        // The size setting is divided by 10 to get half the box edge: size 5 gives 0.5, a
        // one-block box.
        double half = config().size / 10.0;
        for (Orb orb : orbs) {
            // RGB colours without alpha; opacity 0.5 is passed separately.
            int colour = orb.pickedUp ? 0x7F7F7F : 0xD12BFF;
            Vec3 p = orb.position;
            render.submitFilledBox(new AABB(p.x - half, p.y - half, p.z - half, p.x + half, p.y + half, p.z + half),
                    WorldRender.rgb(colour), 0.5f, false);
        }
    }
}
