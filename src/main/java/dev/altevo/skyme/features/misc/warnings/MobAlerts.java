/*
 * Raises a red title and a ping sound when a Broodmother or a Bal boss appears, found by scanning
 * the level's rendered entities at the start of every client tick. init hooks onTickStart into the
 * tick event, and restarts the shared timerTick counter whenever the local player entity loads.
 * onTickStart advances the counter and checks the Skyblock state, both config toggles and the mode
 * string. It then passes each living entity to checkBroodmother and runs checkBal at most once per
 * tick. Both checks show their title through the TITLE slot of Warnings under a feature key, and
 * space out repeats with wall-clock cooldowns kept in static fields.
 */
package dev.altevo.skyme.features.misc.warnings;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.util.SkyblockState;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;

/**
 * Broodmother and Bal boss alerts, detected by scanning the rendered entities
 * at the start of each client tick.
 */
public final class MobAlerts {
    private MobAlerts() {
    }

    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Wall-clock millis of the last Bal title, or -1 before the first one; the next title can come
     * 60000 ms later.
     */
    private static long lastBal = -1;
    /**
     * Id of the magma cube that raised the last Bal title, so that same cube cannot raise another
     * title once the cooldown has run out.
     */
    private static int lastBalEntityId = -1;
    private static long lastBroodmother = -1;
    /**
     * Counter advanced once per tick by onTickStart; checkBal reads it to space out its repeated
     * sound.
     */
    private static int timerTick = 1;
    private static boolean loggedTickError = false;

    static void init() {
        // The tick handler catches everything and logs only the first failure.
        ClientTickEvents.START_CLIENT_TICK.register(minecraft -> {
            try {
                onTickStart(minecraft);
            } catch (Exception e) {
                if (!loggedTickError) {
                    loggedTickError = true;
                    SkyMe.LOGGER.error("[SkyMe] Broodmother / Bal warning tick failed", e);
                }
            }
        });

        ClientEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity == CLIENT.player)
                timerTick = 1; // reset when the player is loaded into a world
        });
    }

    private static void onTickStart(Minecraft minecraft) {
        // Worked cycle: after 20 the counter reaches 21, and since 21 % 5 is 1 it drops back to 1,
        // so the values seen are 2 to 20 and then 1, a 20-tick loop.
        timerTick++;
        if (timerTick > 20 && timerTick % 5 != 0)
            timerTick = 1;
        if (minecraft.level == null || !SkyblockState.skyblockFeaturesActive())
            return;
        WarningsConfig cfg = Warnings.config();
        // Each alert needs both its toggle and the matching SkyblockState mode string.
        boolean broodmother = cfg.broodMotherAlert && SkyblockState.mode().equals("combat_1");
        boolean bal = cfg.balBossAlert && SkyblockState.mode().equals("crystal_hollows");
        if (!broodmother && !bal)
            return;
        boolean balChecked = false;
        // checkBal runs from inside this loop, at the first living entity, so a tick with no
        // living entity rendered skips it.
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living))
                continue;
            if (broodmother)
                checkBroodmother(living);
            if (!balChecked && bal) {
                balChecked = true; // bal scans the whole world - don't rerun per entity
                checkBal(minecraft);
            }
            if (!broodmother)
                return; // nothing else needs the other living entities
        }
    }

    private static void checkBroodmother(LivingEntity living) {
        if (!living.hasCustomName()
                || living.getY() <= 165
                || !living.getName().getString().contains("Broodmother"))
            return;
        // A title appears at most once per 15000 ms: after a title at t=0, a Broodmother seen at
        // 10000 ms gives none and one seen at 16000 ms gives a new one. The sound check below
        // ignores this cooldown and fires at tickCount 0, 3, 6, 9 and 12.
        if (lastBroodmother == -1 || System.currentTimeMillis() - lastBroodmother > 15000) {
            lastBroodmother = System.currentTimeMillis();
            Warnings.TITLE.show(
                    Component.translatable("skyme.misc.warnings.broodMother").withColor(0xFF5555),
                    "BROOD_MOTHER_ALERT");
        }
        // Pings every third tick during the entity's first ticks.
        if (living.tickCount < 13 && living.tickCount % 3 == 0)
            SkyMeSounds.play(SkyMeSound.BROOD_MOTHER, () ->
                    Warnings.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f));
    }

    private static void checkBal(Minecraft minecraft) {
        // The scan runs only once the 60000 ms cooldown has passed. The sound check below runs on
        // every call and fires when timerTick is 4, 8, 12, 16 or 20, which is every fourth tick.
        if (lastBal == -1 || System.currentTimeMillis() - lastBal > 60000) {
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (entity instanceof MagmaCube meteor
                        && meteor.getSize() > 10
                        && lastBalEntityId != meteor.getId()) {
                    lastBal = System.currentTimeMillis();
                    lastBalEntityId = meteor.getId();
                    Warnings.TITLE.show(
                            Component.translatable("skyme.misc.warnings.balBoss").withColor(0xFF5555),
                            "BAL_BOSS_ALERT");
                    // Stops at the first matching cube, so one scan gives at most one title.
                    break;
                }
            }
        }
        // Repeats the sound while the Bal title is still up.
        if (Warnings.TITLE.isShowing("BAL_BOSS_ALERT") && timerTick % 4 == 0)
            SkyMeSounds.play(SkyMeSound.BAL_BOSS, () ->
                    Warnings.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f));
    }

    /**
     * Test hook: reset the per-event cooldown/dedupe state.
     */
    public static void resetForTesting() {
        // Only the cooldown and dedupe state is reset; timerTick and loggedTickError keep their
        // values.
        lastBal = -1;
        lastBalEntityId = -1;
        lastBroodmother = -1;
    }

}
