/*
 * Runs a countdown to Arachne's arrival. Chat lines set the deadline, particle packets pick the
 * point to draw at, and a world render callback draws the time left above that point. spawnAt and
 * altar are shared static state, and both are reset on every level change. A boss chat line, or
 * five seconds past the deadline, ends the countdown. onParticle is called from outside this class
 * and records nothing unless a countdown is running.
 */
package dev.altevo.skyme.features.combat.mobs;

import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.render.WorldRender;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Arachne's summoning: once the altar is full ("Something is awakening!"), Arachne comes after about
 * 20 seconds (fragments) or 24 (Arachne's Calling). The time left is drawn where the awakening
 * particles rise.
 */
public final class ArachneSpawnTimer {
    static final long FRAGMENT_MILLIS = 19_000;
    static final long CALLING_MILLIS = 24_000;
    /**
     * Epoch millis at which Arachne is due, or -1 when no countdown runs. While it is negative,
     * both onParticle and render return at once.
     */
    private static long spawnAt = -1;
    /**
     * Last particle position seen during a countdown. Each new particle overwrites it, so the
     * label follows the latest burst. Until the first particle arrives, nothing is drawn.
     */
    private static @Nullable Vec3 altar;

    private ArachneSpawnTimer() {
    }

    public static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Only chat lines are read, not action bar overlays, and colour codes are stripped
            // before matching. Returning true means no message is ever hidden.
            if (!overlay) Combat.safe("arachne spawn timer", () -> onChat(MiscText.removeColor(message.getString()).strip()));
            return true;
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            spawnAt = -1;
            altar = null;
        });
        WorldRender.register(ArachneSpawnTimer::render);
    }

    static void onChat(String text) {
        if (!CombatUtils.inSpidersDen()) return;
        // Only the line reporting 4/4 starts the countdown. For example, a line that also contains
        // "Arachne's Calling" gives now + 24 000 ms, and any other 4/4 line gives now + 19 000 ms.
        if (text.contains("Something is awakening!") && text.contains("(4/4)")) {
            spawnAt = System.currentTimeMillis() + (text.contains("Arachne's Calling") ? CALLING_MILLIS : FRAGMENT_MILLIS);
        } else if (text.startsWith("[BOSS] Arachne:")) {
            spawnAt = -1;
        }
    }

    /** A particle burst while the altar awakens marks where Arachne will stand. */
    public static void onParticle(ClientboundLevelParticlesPacket packet) {
        // Outside a countdown or outside the Spider's Den check, particle packets are ignored.
        if (spawnAt < 0 || !CombatUtils.inSpidersDen()) return;
        altar = new Vec3(packet.getX(), packet.getY(), packet.getZ());
    }

    private static void render(WorldRender render) {
        if (spawnAt < 0 || altar == null || !Combat.config().mobs.showArachneSpawnTimer) return;
        long left = spawnAt - System.currentTimeMillis();
        // The spawning text stays up for five seconds after the deadline. After that the countdown
        // ends, even if no boss line came.
        if (left < -5_000) {
            spawnAt = -1;
            return;
        }
        // left of 0 or less switches from the countdown to the spawning message. The text is drawn
        // two blocks above the particle point.
        String text = left > 0 ? "§bArachne in §e" + CombatUtils.formatDuration(left, true) : "§cArachne is spawning!";
        CombatUtils.drawDynamicText(render, altar.add(0, 2, 0), Component.literal(text), 1.5, 0.0f, true);
    }
}
