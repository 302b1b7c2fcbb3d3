package dev.altevo.skyme.features.rift.mirrorverse;

import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.fishing.skyhanni.ShRender;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.phys.Vec3;

/// Rift Colosseum: marks tentacle slimes with a filled red waypoint and a label built from the
/// number of `generic` damage events counted against each one.
public final class TentacleWaypoint {
    /// Tentacle slimes are sized 4..8.
    private static final int MIN_SLIME_SIZE = 4;
    private static final int MAX_SLIME_SIZE = 8;

    /// Tentacle slimes sit at Y = 68 (rounded up).
    private static final int TENTACLE_FLOOR_Y = 68;

    /// Damage type name that counts as a hit on a tentacle.
    private static final String GENERIC_DAMAGE = "generic";

    private static final int RED = 0xFF_00_00;

    /// Counted hits per tentacle; dead / 0-health entries are pruned each frame.
    private static final Map<LivingEntity, Integer> TENTACLE_HITS = new LinkedHashMap<>();

    /// Slime ids already checked, so each slime is only looked at once.
    private static final Set<Integer> SEEN = new HashSet<>();

    private TentacleWaypoint() {}

    private static boolean isEnabled() {
        return RiftApi.inColosseum() && RiftMirrorverse.config().colosseum.tentacleWaypoints;
    }

    /// Per-tick scan: walk the level's rendered entities for `Slime`s not yet in `SEEN`.
    static void onTick(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof Slime slime)) continue;
            if (SEEN.contains(slime.getId())) continue;
            /// The slime is only checked once the entity with the next id exists; otherwise it is
            /// retried next tick. A tentacle is one whose next-id entity is also a slime.
            Entity connector = level.getEntity(slime.getId() + 1);
            if (connector == null) continue;
            // The id is marked seen only once the next-id entity exists, so a slime whose
            // neighbour is not a slime is never checked again.
            SEEN.add(slime.getId());
            if (!(connector instanceof Slime)) continue;
            onTentacleSpawn(slime);
        }
    }

    /// Called from the scan above when a candidate tentacle slime is detected.
    static void onTentacleSpawn(Slime slime) {
        if (!isEnabled()) return;
        // Y is rounded up before comparing: 67.2 and 68.0 both give 68 and pass, while 68.01 gives
        // 69 and fails.
        if (((int) Math.ceil(slime.position().y)) != TENTACLE_FLOOR_Y) return;
        if (slime.getSize() < MIN_SLIME_SIZE || slime.getSize() > MAX_SLIME_SIZE) return;
        // A slime already tracked keeps its hit count; putting it again would reset the count to
        // 0.
        if (TENTACLE_HITS.containsKey(slime)) return;
        TENTACLE_HITS.put(slime, 0);
    }

    /// Counts a `generic` damage event on a tracked tentacle slime.
    static void onEntityDamage(Entity entity, String damageType) {
        if (!isEnabled()) return;
        if (!(entity instanceof Slime slime)) return;
        if (!damageType.equals(GENERIC_DAMAGE)) return;
        // Only slimes already in the map are counted; damage to an untracked slime adds no entry.
        TENTACLE_HITS.computeIfPresent(slime, (k, v) -> v + 1);
    }

    static void onRenderWorld(WorldRender render) {
        if (!isEnabled()) return;
        /// Prune dead / 0-health entries before drawing.
        TENTACLE_HITS.keySet().removeIf(e -> !e.isAlive()
            || findHealthReal(e) == 0f);
        for (Map.Entry<LivingEntity, Integer> entry : TENTACLE_HITS.entrySet()) {
            Vec3 pos = entry.getKey().position();
            // The waypoint and the label share the same -0.5 X/Z shift, and the label sits 1 block
            // higher.
            ShRender.drawWaypointFilled(render, pos.add(-0.5, 0.0, -0.5), RED, true, true);
            CombatUtils.drawDynamicText(
                render,
                pos.add(-0.5, 1.0, -0.5),
                getText(entry.getValue()),
                1.2
            );
        }
    }

    /// Label shown above a tentacle.
    static String getText(int hits) {
        if (BacteApi.currentPhase() == BacteApi.Phase.PHASE_5) {
            // Phase 5 counts hits upward with no maximum, e.g. "3 Hits".
            return "§a" + hits + " " + MiscText.pluralize(hits, "Hit");
        }
        // Phase 4 allows 3 hits and every other phase allows 4, so phase 4 after 1 hit shows
        // "2/3".
        int maxHits = BacteApi.currentPhase() == BacteApi.Phase.PHASE_4 ? 3 : 4;
        // The remaining count turns red after the first hit and is green while the tentacle is
        // untouched.
        String color = hits > 0 ? "§c" : "§a";
        return color + (maxHits - hits) + "§a/" + maxHits + "§c❤";
    }

    private static float findHealthReal(LivingEntity entity) {
        /// A reported health of 1024 is treated as a placeholder; fall back to the base max
        /// health attribute in that case.
        float health = entity.getHealth();
        if (health == 1024f) {
            return (float) entity.getAttributeBaseValue(Attributes.MAX_HEALTH);
        }
        return health;
    }

    static void onWorldChange() {
        // Both are cleared together so that seen ids from the old world do not block scans in the
        // new one.
        TENTACLE_HITS.clear();
        SEEN.clear();
    }

    /**
     * Returns the live map, so changes made by a caller affect the tracked state.
     */
    static java.util.Map<LivingEntity, Integer> hitsForTesting() {
        return TENTACLE_HITS;
    }
}
