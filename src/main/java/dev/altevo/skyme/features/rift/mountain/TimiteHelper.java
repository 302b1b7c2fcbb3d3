/*
 * Times Timite blocks after they are shot. onBlockClick stores, per block position, the moment the
 * block will evolve, and onSecondPassed drops entries whose evolution is long past. lines builds
 * HUD timers and onRenderWorld draws a countdown or "Evolved" above each stored block. All of
 * these share one map, which is cleared on world change.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Timite: a Timite block shot with the Time Gun evolves after a fixed time; each such block's
 * evolution time is remembered and drawn over it, and the HUD lists the timers; blocks expire later.
 */
final class TimiteHelper {
    static final String TIME_GUN = "TIME_GUN";
    static final long EVOLUTION_MS = 16_000;
    static final long EXPIRY_MS = 60_000;

    /**
     * A LinkedHashMap keeps the HUD lines in the order the blocks were shot; each value is the
     * absolute evolution time in milliseconds.
     */
    private static final Map<Vec3, Long> locations = new LinkedHashMap<>();

    private TimiteHelper() {
    }

    static RiftMountainConfig.Timite config() {
        return RiftMountain.config().mountaintop.timite;
    }

    static void init() {
        new RiftMountainHud("rift_timite", "skyme.rift.hud.timite", TimiteHelper::lines,
                () -> List.of(CombatHud.Line.of("§5Timite evolves in §e12s")), () -> config().enabled,
                RiftApi::inMountainTop, true, 10, 280);
    }

    static boolean isTimite(BlockState state) {
        String name = RiftMountain.blockName(state);
        return name.equals("purple_stained_glass") || name.equals("magenta_stained_glass");
    }

    static void onBlockClick(BlockPos pos, BlockState state, boolean useItem) {
        if (!config().enabled || !useItem || !isTimite(state)) return;
        // The Time Gun only has to be somewhere in the hotbar, not necessarily in hand.
        if (!TIME_GUN.equals(RiftMountain.itemInHandId()) && !RiftMountain.hotbarIds().contains(TIME_GUN)) return;
        // putIfAbsent keeps the first time, so shooting an already tracked block again does not
        // restart its countdown.
        locations.putIfAbsent(RiftMountain.vec(pos), System.currentTimeMillis() + EVOLUTION_MS);
    }

    static void onSecondPassed() {
        long now = System.currentTimeMillis();
        // An entry is removed once it evolved more than EXPIRY_MS ago, that is 76 s after the
        // shot.
        locations.values().removeIf(time -> now - time > EXPIRY_MS);
    }

    static List<CombatHud.Line> lines() {
        if (!config().enabled || locations.isEmpty()) return List.of();
        long now = System.currentTimeMillis();
        List<CombatHud.Line> lines = new ArrayList<>();
        for (long time : locations.values()) {
            long left = time - now;
            // Seconds are rounded up: 11 500 ms left shows 12s. After evolution the expiry
            // countdown is EXPIRY_MS plus the negative value of left, so 5 000 ms past evolution
            // shows 55s. Lines for timers switched off in the config are skipped.
            if (left > 0 && config().evolutionTimer) lines.add(CombatHud.Line.of("§5Timite evolves in §e" + (left / 1000 + 1) + "s"));
            else if (left <= 0 && config().expiryTimer) lines.add(CombatHud.Line.of("§5Timite expires in §c" + Math.max(0, (EXPIRY_MS + left) / 1000) + "s"));
        }
        return lines;
    }

    static void onWorldChange() {
        locations.clear();
    }

    static void resetForTesting() {
        locations.clear();
    }

    static Map<Vec3, Long> locationsForTesting() {
        return locations;
    }

    static void onRenderWorld(WorldRender render) {
        if (!config().enabled) return;
        long now = System.currentTimeMillis();
        for (Map.Entry<Vec3, Long> entry : locations.entrySet()) {
            long left = entry.getValue() - now;
            String text = left > 0 ? "§e" + (left / 1000 + 1) + "s" : "§aEvolved";
            // The label floats 1.5 blocks above the stored position and is centred on x and z.
            RiftMountain.drawDynamicText(render, entry.getKey().add(0.5, 1.5, 0.5), text, 1.5, true);
        }
    }
}
