package dev.altevo.skyme.features.combat.mobs;

import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.CombatUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Glows boss mobs with a per-mob color. Mobs are tracked via
 * {@link SkyblockMobs#onSpawn}, and the per-mob color map is cleared when the
 * client level changes. Special Zealots are detected only while in the End. The actual
 * outline write lives in {@link CombatGlowAdder}.
 */
public final class MobHighlight {

    /**
     * Packed ARGB with the alpha in the top byte: 0x7F is about half opacity.
     */
    static final int CORLEONE = 0x7FAA00AA;
    static final int ARACHNE_KEEPER = 0x7F0000AA;
    static final int ARACHNE_BROOD = 0x7FFFAA00;
    static final int ARACHNE = 0x7FFF5555;
    /**
     * Its alpha is 0x32 (50), fainter than the boss glows.
     */
    static final int SPECIAL_ZEALOT = 0x32AA0000;

    /**
     * Weak keys drop entities once unreachable; the map is also cleared on every level change.
     */
    private static final Map<Entity, Highlight> COLORS = new WeakHashMap<>();
    /**
     * Endermen already highlighted are skipped on later scans.
     */
    private static final Set<EnderMan> CHECKED_ENDERMEN = Collections.newSetFromMap(new WeakHashMap<>());
    private static @Nullable ClientLevel lastLevel;
    private static int ticks = 0;

    private MobHighlight() {
    }

    public static void init() {
        SkyblockMobs.onSpawn(MobHighlight::onMobSpawn);
        // Special-zealot detection scans the entity set every 10 ticks; reset on level switch.
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> Combat.safe("special zealot highlight",
                () -> onTick(minecraft)));
    }

    private static dev.altevo.skyme.config.CombatConfig.Mobs config() {
        return Combat.config().mobs;
    }

    /** True when any boss-mob glow is enabled. */
    static boolean anyEnabled() {
        var m = config();
        return m.corleoneHighlighter || m.arachneKeeperHighlight || m.arachneBossHighlighter;
    }

    static void onMobSpawn(SkyblockMobs.Mob mob) {
        Highlight highlight = switch (mob.name) {
            case "Boss Corleone" -> new Highlight(CORLEONE, () -> config().corleoneHighlighter);
            case "Arachne's Keeper" -> new Highlight(ARACHNE_KEEPER, () -> config().arachneKeeperHighlight);
            // Brood and Arachne share one toggle.
            case "Arachne's Brood" -> new Highlight(ARACHNE_BROOD, () -> config().arachneBossHighlighter);
            case "Arachne" -> new Highlight(ARACHNE, () -> config().arachneBossHighlighter);
            default -> null;
        };
        if (highlight == null) return;
        COLORS.put(mob.baseEntity, highlight);
    }

    private static void onTick(Minecraft minecraft) {
        // Runs before the 10-tick gate, so stale entries are cleared on the first tick after a
        // level switch.
        if (minecraft.level != lastLevel) {
            lastLevel = minecraft.level;
            COLORS.clear();
            CHECKED_ENDERMEN.clear();
        }
        // The level null check must stay ahead of the entity scan below.
        if (++ticks % 10 != 0 || minecraft.level == null) return;
        if (!CombatUtils.inTheEnd() || !config().specialZealotHighlighter) return;

        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof EnderMan enderman && !CHECKED_ENDERMEN.contains(enderman)) {
                BlockState block = enderman.getCarriedBlock();
                // Endermen not carrying a portal frame are not marked as checked, so they are
                // scanned again later.
                if (block == null || !block.is(Blocks.END_PORTAL_FRAME)) continue;
                CHECKED_ENDERMEN.add(enderman);
                COLORS.put(enderman, new Highlight(SPECIAL_ZEALOT, () -> config().specialZealotHighlighter));
            }
        }
    }

    /**
     * Packed ARGB the mob should glow with this frame, or 0 if not present / disabled.
     * Re-checks {@code condition} per-call so toggling a sub-setting takes effect without
     * waiting for a re-spawn.
     */
    static int getColor(Entity entity) {
        Highlight highlight = COLORS.get(entity);
        // A disabled condition returns 0 but keeps the entry, so turning the setting back on
        // restores the glow.
        return highlight != null && highlight.condition().getAsBoolean() ? highlight.color() : 0;
    }

    private record Highlight(int color, BooleanSupplier condition) {
    }
}
