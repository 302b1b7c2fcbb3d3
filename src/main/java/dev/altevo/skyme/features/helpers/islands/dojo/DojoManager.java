/*
 * onTick runs every client tick and recomputes challenge from the sidebar, so challenge() and
 * DojoGlowAdder always see the last tick's value. onParticle must be fed each incoming particle
 * packet, and it records flame positions only during Tenacity with the helper on. render prunes
 * marks older than MARK_MS and draws the rest as red boxes. The fireball map is shared by these
 * two and is pruned only while rendering.
 */
package dev.altevo.skyme.features.helpers.islands.dojo;

import dev.altevo.skyme.features.helpers.islands.IslandHelpers;
import dev.altevo.skyme.features.helpers.islands.IslandHelpersConfig;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.phys.Vec3;

/**
 * Crimson Isle Dojo: the running challenge is read from the sidebar ("Challenge: Tenacity"); during
 * Tenacity, where the fireballs' flame particles land is marked for a second so the player can step away.
 */
public final class DojoManager {
    public enum Challenge { NONE, FORCE, STAMINA, MASTERY, DISCIPLINE, SWIFTNESS, CONTROL, TENACITY }

    /**
     * A mark 1,000 ms old is still drawn, and one 1,001 ms old is dropped.
     */
    static final long MARK_MS = 1000;

    /**
     * Reset to NONE at the start of every tick, so leaving the Dojo clears it within one tick.
     */
    private static Challenge challenge = Challenge.NONE;
    /**
     * Holds one timestamp per block, so a new flame at the same block refreshes the time and
     * extends the mark.
     */
    private static final Map<BlockPos, Long> fireballs = new LinkedHashMap<>();

    private DojoManager() {
    }

    static IslandHelpersConfig.Dojo config() {
        return IslandHelpers.config().dojo;
    }

    public static Challenge challenge() {
        return challenge;
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> onTick());
        WorldRender.register(DojoManager::render);
    }

    static void onTick() {
        challenge = Challenge.NONE;
        if (!IslandHelpers.isInCrimson() || !IslandHelpers.getAreaName().contains("Dojo")) return;
        // Every line is checked, so if several start with "Challenge: " the last one wins.
        for (String line : SkyblockState.scoreboard()) {
            String text = MiscText.removeColor(line).strip();
            if (!text.startsWith("Challenge: ")) continue;
            try {
                // "Challenge: Tenacity" gives TENACITY. Locale.ROOT keeps the upper-casing
                // independent of the user's language.
                challenge = Challenge.valueOf(text.substring("Challenge: ".length()).strip().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // A name outside the enum leaves NONE instead of throwing.
                challenge = Challenge.NONE;
            }
        }
    }

    public static void onParticle(ClientboundLevelParticlesPacket packet) {
        if (challenge != Challenge.TENACITY || !config().enableTenacityHelper) return;
        if (packet.getParticle().getType() != ParticleTypes.FLAME) return;
        // Marks the block one below the particle. A flame at y 70.3 marks block y 69, since
        // containing floors 69.3.
        fireballs.put(BlockPos.containing(new Vec3(packet.getX(), packet.getY() - 1, packet.getZ())), System.currentTimeMillis());
    }

    private static void render(WorldRender render) {
        long now = System.currentTimeMillis();
        // Expired marks are dropped before the challenge check, so leftover marks still expire
        // after Tenacity ends.
        fireballs.values().removeIf(time -> now - time > MARK_MS);
        if (challenge != Challenge.TENACITY) return;
        for (BlockPos pos : fireballs.keySet()) render.submitFilledBox(pos, WorldRender.rgb(0xFF5555), 0.4f, false);
    }
}
