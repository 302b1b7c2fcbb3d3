/*
 * Highlights Voidgloom's thrown beacons and Nukekubi heads and warns when a beacon is thrown.
 * Block updates add beacon positions near a Voidgloom boss to BEACONS and drop any position that
 * stops being a beacon. The spawn hook adds player-head stands near the boss to HEADS. Synced-data
 * changes on Endermen record in CARRYING who holds a beacon, so letting go raises a title.
 * Rendering draws BEACONS and HEADS and prunes dead stands. All three collections are emptied when
 * the client level changes.
 */
package dev.altevo.skyme.features.slayer.voidgloom;

import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerOwnership;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Voidgloom's thrown beacons (Yang glyphs) and Nukekubi heads: an Enderman that lets go of a carried
 * beacon warns once, each beacon block then placed is boxed until it breaks, and each skull stand
 * near the boss is boxed while it lives.
 */
public final class BeaconHighlighter {
    private static final float[] BEACON_COLOR = {1.0F, 0.0F, 0.35F};
    private static final float[] HEAD_COLOR = {0.6F, 0.0F, 1.0F};
    /**
     * A radius in blocks, compared as a square (400) against squared distances.
     */
    private static final double BOSS_RANGE = 20.0;
    private static final Set<BlockPos> BEACONS = ConcurrentHashMap.newKeySet();
    private static final List<ArmorStand> HEADS = new ArrayList<>();
    /**
     * Entity ids of Endermen last seen holding a beacon.
     */
    private static final Set<Integer> CARRYING = ConcurrentHashMap.newKeySet();

    private BeaconHighlighter() {
    }

    public static void init() {
        DungeonsWorldEvents.BLOCK_STATE_UPDATE.register((pos, oldState, newState) -> Slayers.safe("beacon highlighter", () -> {
            if (newState.is(Blocks.BEACON)) {
                // Stored as an immutable copy so a reused mutable position cannot change the entry
                // in the set.
                if (Slayers.isInTheEnd() && nearBoss(pos.getX(), pos.getY(), pos.getZ())) BEACONS.add(pos.immutable());
            } else {
                // Any non-beacon state removes the position; removing a position that is not
                // tracked does nothing.
                BEACONS.remove(pos);
            }
        }));
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            BEACONS.clear();
            HEADS.clear();
            CARRYING.clear();
        });
        WorldRender.register(BeaconHighlighter::render);
    }

    private static boolean nearBoss(double x, double y, double z) {
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        // False when there is no boss fight or the fight is not Voidgloom; squared distance avoids
        // a square root.
        return fight != null && fight.slayerType == SlayerType.VOIDGLOOM && fight.boss.distanceToSqr(x, y, z) < BOSS_RANGE * BOSS_RANGE;
    }

    /** A stand appeared: a skull stand next to the boss is a Nukekubi head. */
    public static void onEntitySpawn(ArmorStand stand) {
        if (!Slayers.isInTheEnd() || !Slayers.config().endermanSlayer.highlightNukekubiHeads) return;
        if (stand.getItemBySlot(EquipmentSlot.HEAD).is(Items.PLAYER_HEAD) && nearBoss(stand.getX(), stand.getY(), stand.getZ())
                && !HEADS.contains(stand)) {
            HEADS.add(stand);
        }
    }

    /** A synced value changed: an Enderman's carried block going from a beacon to nothing is a throw. */
    public static <T> void onThrowBeacon(SyncedDataHolder holder, SynchedEntityData.DataItem<T> item, SynchedEntityData.DataValue<T> value) {
        // Only Enderman values that hold an Optional, such as the carried block, are looked at;
        // all other synced data is ignored.
        if (!(holder instanceof EnderMan enderman) || !(value.value() instanceof Optional<?> carried)) return;
        boolean beacon = carried.isPresent() && carried.get() instanceof BlockState state && state.is(Blocks.BEACON);
        if (beacon) {
            CARRYING.add(enderman.getId());
        } else if (CARRYING.remove(enderman.getId()) && Slayers.config().endermanSlayer.enableYangGlyphsNotification
                && SlayerOwnership.shows(Slayers.config().alertFilter.beacons, SlayerType.VOIDGLOOM)) {
            Title title = new Title(Component.literal("Beacon thrown!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            SkyMeSounds.play(SkyMeSound.VOIDGLOOM_YANG_GLYPH, () -> TitleContainer.addTitleAndPlaySound(title, 20));
        }
    }

    private static void render(WorldRender render) {
        if (Slayers.config().endermanSlayer.highlightBeacons && SlayerOwnership.shows(Slayers.config().alertFilter.beacons, SlayerType.VOIDGLOOM)) {
            for (BlockPos pos : BEACONS) render.submitFilledBox(pos, BEACON_COLOR, 0.5F, true);
        }
        // Pruned every frame, whatever the highlight setting, so dead or removed stands are not
        // kept.
        HEADS.removeIf(stand -> stand.isRemoved() || !stand.isAlive());
        if (Slayers.config().endermanSlayer.highlightNukekubiHeads
                && SlayerOwnership.shows(Slayers.config().alertFilter.nukekubiHeads, SlayerType.VOIDGLOOM)) {
            // The box is raised 1.5 blocks and shrunk by 0.2 on each side to sit around the head.
            for (ArmorStand stand : HEADS) render.submitOutlinedBox(stand.getBoundingBox().move(0, 1.5, 0).inflate(-0.2), HEAD_COLOR, 1.0F, true);
        }
    }
}
