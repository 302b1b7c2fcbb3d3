/*
 * Tracks Voidgloom beacons in the End through three shared static collections and draws them each
 * frame. The client tick scans rendered entities and adds endermen carrying a beacon block, or
 * armour stands whose helmet is named Beacon, once each is visible within 15 blocks. A beacon
 * block placed near a tracked stand moves it into a timestamped position map. Rendering, glow
 * colour and the public lookups all read these collections, and every collection is emptied
 * whenever the client level changes.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerOwnership;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Highlights Voidgloom beacons in the End:
 * <ul>
 * <li>a mob-glow outline (via {@link GlowAdder}) and a name plate on flying beacon armour stands;</li>
 * <li>a filled world box on endermen holding a beacon;</li>
 * <li>a beacon-beam-topped box, with a countdown, on a beacon that has landed.</li>
 * </ul>
 * <p>
 * An Enderman or flying beacon is only tracked once it can be seen within 15 blocks.
 */
public final class EndermanBeaconHighlight {

    /**
     * Weak-keyed sets, so an entity referenced only here can be garbage-collected and its entry
     * vanishes without an explicit prune.
     */
    private static final Set<EnderMan> ENDERMEN_WITH_BEACONS = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<ArmorStand> FLYING_BEACONS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Maps a landed beacon position to the wall-clock millisecond it was seen landing. Insertion
     * order is kept, so labels render in landing order.
     */
    private static final Map<BlockPos, Long> SITTING_BEACON = new LinkedHashMap<>();
    /**
     * Compared by identity each tick to detect a world switch, including leaving a world, when it
     * becomes null.
     */
    private static @Nullable ClientLevel lastLevel;
    /**
     * Counts only ticks spent in the End and drives the once-per-20-ticks pruning.
     */
    private static int ticks = 0;

    private EndermanBeaconHighlight() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> Slayers.safe("enderman beacon highlight", () -> onTick(client)));
        DungeonsWorldEvents.BLOCK_STATE_UPDATE.register((pos, oldState, newState) ->
                Slayers.safe("enderman beacon highlight", () -> onBlockChange(pos, newState)));
        WorldRender.register(render -> Slayers.safe("enderman beacon highlight", () -> onRenderWorld(render)));
        // Created once here to supply glow colours for tracked flying beacons; this class keeps no
        // reference to it.
        new GlowAdder();
    }

    private static boolean showBeacon() {
        return Slayers.config().skyhanni.beacon.highlightBeacon && SlayerOwnership.shows(scope(), SlayerType.VOIDGLOOM);
    }

    private static SlayerConfig.AlertScope scope() {
        return Slayers.config().alertFilter.beacons;
    }

    /** True when alerts are filtered and the nearest Voidgloom boss belongs to someone else. */
    private static boolean isOthers(Entity entity) {
        return scope() != SlayerConfig.AlertScope.EVERYONE
                && SlayerOwnership.nearestBossIsSomeoneElses(entity.level(), entity.position(), SlayerType.VOIDGLOOM);
    }

    /** Every carrier counts when alerts cover everyone; otherwise only the selected boss. */
    private static boolean countsAsBoss(EnderMan enderman) {
        return scope() == SlayerConfig.AlertScope.EVERYONE || SlayerManager.isSelectedBoss(enderman.getUUID());
    }

    private static int beaconColor() {
        return Slayers.config().skyhanni.beacon.beaconColor;
    }

    private static void onTick(Minecraft client) {
        // Runs before the End check, so disconnecting or leaving the End still discards entities
        // that belong to the old level.
        if (client.level != lastLevel) {
            lastLevel = client.level;
            ENDERMEN_WITH_BEACONS.clear();
            FLYING_BEACONS.clear();
            SITTING_BEACON.clear();
        }
        if (client.level == null || !Slayers.isInTheEnd()) return;

        ticks++;
        // Pruning runs even while the highlight is switched off. A sitting beacon recorded at time
        // t is dropped at the first pruning after t + 7000 ms.
        if (ticks % 20 == 0) {
            FLYING_BEACONS.removeIf(stand -> !stand.isAlive());
            long now = System.currentTimeMillis();
            SITTING_BEACON.values().removeIf(time -> now - time > 7000);
        }

        if (!showBeacon()) return;

        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity instanceof EnderMan enderman) {
                // Only the first sighting is checked. Once added, an enderman stays tracked even
                // out of view until onRenderWorld drops it for dying or no longer carrying the
                // beacon.
                if (!ENDERMEN_WITH_BEACONS.contains(enderman)
                        && hasBeaconInHand(enderman)
                        && countsAsBoss(enderman)
                        && CombatUtils.canBeSeen(enderman, 15.0)) {
                    ENDERMEN_WITH_BEACONS.add(enderman);
                }
            } else if (entity instanceof ArmorStand stand && !FLYING_BEACONS.contains(stand)) {
                ItemStack helmet = stand.getItemBySlot(EquipmentSlot.HEAD);
                if (!helmet.isEmpty() && helmet.getHoverName().getString().equals("Beacon")
                        && !isOthers(stand)
                        && CombatUtils.canBeSeen(stand, 15.0)) {
                    FLYING_BEACONS.add(stand);
                }
            }
        }
    }

    /** True when the enderman is carrying a beacon block. */
    private static boolean hasBeaconInHand(EnderMan enderman) {
        BlockState carried = enderman.getCarriedBlock();
        return carried != null && carried.is(Blocks.BEACON);
    }

    /**
     * A beacon block appearing within 3 blocks of a flying beacon turns that flying beacon into a sitting one; any
     * other block state at a sitting beacon's position removes it.
     */
    public static void onBlockChange(BlockPos pos, BlockState state) {
        if (!Slayers.isInTheEnd() || !showBeacon()) return;
        // The incoming position may be a mutable BlockPos, so an immutable copy is used as the map
        // key.
        BlockPos position = pos.immutable();

        if (state.is(Blocks.BEACON)) {
            ArmorStand match = null;
            for (ArmorStand stand : FLYING_BEACONS) {
                // Distance is measured from the block's lower corner. The first stand within 3
                // blocks wins, so each placed beacon converts at most one stand.
                if (Vec3.atLowerCornerOf(pos).distanceTo(stand.position()) < 3.0) {
                    match = stand;
                    break;
                }
            }
            if (match != null) {
                FLYING_BEACONS.remove(match);
                SITTING_BEACON.put(position, System.currentTimeMillis());
            }
        } else {
            // Any non-beacon update at a sitting beacon's position ends its countdown; updates
            // anywhere else remove nothing.
            SITTING_BEACON.remove(position);
        }
    }

    private static void onRenderWorld(WorldRender render) {
        if (!Slayers.isInTheEnd() || !showBeacon()) return;
        float[] colour = WorldRender.rgb(beaconColor());

        // Pruned every frame, so the box disappears on the first frame after the enderman dies or
        // stops carrying the beacon.
        ENDERMEN_WITH_BEACONS.removeIf(enderman -> !enderman.isAlive() || !hasBeaconInHand(enderman));
        for (EnderMan enderman : ENDERMEN_WITH_BEACONS) {
            // A 1×1×1 cube centred horizontally on the enderman's feet and lifted 0.2. For an
            // enderman at (10, 64, 10), it spans (9.5, 64.2, 9.5) to (10.5, 65.2, 10.5).
            Vec3 corner = enderman.position().add(-0.5, 0.2, -0.5);
            render.submitFilledBox(new AABB(corner, corner.add(1.0, 1.0, 1.0)), colour, 0.5f, true);
        }

        Minecraft client = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        for (Map.Entry<BlockPos, Long> sitting : SITTING_BEACON.entrySet()) {
            BlockPos pos = sitting.getKey();
            // skip playerless frames and anything past the 20-block cutoff.
            if (client.player == null || Vec3.atLowerCornerOf(pos).distanceTo(client.player.position()) > 20.0) continue;
            // Counts down from 5000 ms after landing. For example, a beacon landed at 1000 with
            // now at 2200 has 3800 ms left.
            long remaining = 5000 - (now - sitting.getValue());
            String text = CombatUtils.formatDuration(remaining, true);

            render.submitFilledBoxWithBeaconBeam(pos, colour, 1.0f, true);
            CombatUtils.drawDynamicText(render, Vec3.atLowerCornerOf(pos).add(0.0, 1.0, 0.0), "§4Beacon §b" + text, 1.8);
        }

        for (ArmorStand stand : FLYING_BEACONS) {
            // Flying beacons stay tracked however far they go, but their label is drawn only while
            // they are visible within 150 blocks.
            if (!CombatUtils.canBeSeen(stand, 150.0)) continue;
            CombatUtils.drawDynamicText(render, stand.position().add(0.0, 1.0, 0.0), "§4Beacon", 1.8);
        }
    }

    public static boolean isFlyingBeacon(ArmorStand stand) {
        return FLYING_BEACONS.contains(stand);
    }

    public static boolean isSittingBeacon(BlockPos pos) {
        // Uses BlockPos equality, so any position with the same coordinates matches the stored
        // immutable key.
        return SITTING_BEACON.containsKey(pos);
    }

    private static final class GlowAdder extends MobGlowAdder {
        @Override
        public int computeColour(Entity entity) {
            // Gives the configured beacon colour only to tracked flying beacons while the
            // highlight is shown, and 0 to every other entity.
            if (entity instanceof ArmorStand stand && showBeacon() && FLYING_BEACONS.contains(stand)) {
                return beaconColor();
            }
            return 0;
        }

        @Override
        public boolean isEnabled() {
            // Checks only the End; the config and ownership filters are applied per entity in
            // computeColour.
            return Slayers.isInTheEnd();
        }
    }
}
