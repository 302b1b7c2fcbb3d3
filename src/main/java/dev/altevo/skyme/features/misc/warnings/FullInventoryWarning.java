package dev.altevo.skyme.features.misc.warnings;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * full inventory warning. Fires when every slot except the last hotbar slot is filled, repeats
 * every 10 seconds while it stays full, and goes quiet while a feather sits in the last hotbar slot
 * (quiver mode).
 *
 * <p>Checks on ticks 5, 10 and 15 of a 20 tick cycle rather than every tick. The repeat chain stops
 * once the level or player is gone.
 */
public final class FullInventoryWarning {

    private static final Minecraft CLIENT = Minecraft.getInstance();

    // how often to repeat while the inventory stays full, in ticks
    private static final int REPEAT_TICKS = 10 * 20;

    // latched once the warning was shown, until a slot frees up again.
    private static boolean inventoryWarningShown = false;
    /**
     * This is written by the inventory check and read by the repeat chain. A feather pauses the
     * repeated warnings without ending the chain.
     */
    private static boolean inQuiverMode = false;

    // a fresh object is used as an identity token for the repeat chain; replacing or clearing it
    // stops the old chain.
    private static @Nullable Object repeatWarningTask = null;

    /**
     * The counter is incremented before it is tested. The value 20 is skipped, 5/10/15 run the
     * check, and 21 wraps back to 1, so the check runs three times per 20 ticks.
     */
    private static int timerTick = 1;
    /**
     * This stays -1 until the local player first loads. After that it holds the Util.getMillis()
     * time of the latest load.
     */
    private static long lastWorldJoin = -1L;
    private static boolean loggedTickError = false;

    private FullInventoryWarning() {
    }

    /**
     * entry points: the tick handler and a world load listener.
     */
    static void init() {
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            try {
                onTickStart(client);
            } catch (Exception e) {
                if (!loggedTickError) {
                    loggedTickError = true;
                    SkyMe.LOGGER.error("[SkyMe] Full Inventory Warning tick failed", e);
                }
            }
        });
        // This handler only acts when the loaded entity is the local player, not other entities.
        ClientEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // when the player (re)spawns in, note the time so we don't warn about an inventory
            // that's mid-loading, and restart the tick cycle.
            if (entity == CLIENT.player) {
                lastWorldJoin = Util.getMillis();
                timerTick = 1;
            }
        });
    }

    private static void onTickStart(Minecraft client) {
        if (++timerTick == 20) {
            return;
        }
        if ((timerTick % 5) == 0) {
            if (client.player != null) {
                checkIfInventoryIsFull(client, client.player);
            }
        } else if (timerTick > 20) {
            // wrap the tick cycle around
            timerTick = 1;
        }
    }

    private static boolean didntRecentlyJoinWorld() {
        // It gives a 3000 ms grace period after the player loads before a full inventory may warn.
        return (Util.getMillis() - lastWorldJoin) > 3000;
    }

    private static void checkIfInventoryIsFull(Minecraft client, LocalPlayer player) {
        WarningsConfig config = Warnings.config();
        if (!config.fullInventoryWarning) {
            repeatWarningTask = null;
            inventoryWarningShown = false;
            return;
        }

        if (!SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        // inventory order in code: items 0-8 = hotbar, 9-35 = main inventory
        List<ItemStack> slots = player.getInventory().getNonEquipmentItems();
        // Slot 8 may be empty without breaking "full". A feather in slot 8 returns before slots
        // 9-35 are looked at, and it is only reached when slots 0-7 are all filled.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack item = slots.get(i);
            if (item.isEmpty() && i != 8) {
                // a slot other than the last hotbar slot is empty: not full, so the latch and the
                // repeat chain end.
                if (inventoryWarningShown) {
                    // Clearing the token makes the pending repeat see a stale token, so the chain
                    // ends when it next fires.
                    repeatWarningTask = null;
                }
                inventoryWarningShown = false;
                return;
            }
            if (!item.isEmpty() && i == 8 && item.getItem() == Items.FEATHER) {
                // a feather in the last hotbar slot: the player is in quiver mode, so the warning
                // does not need to show.
                inQuiverMode = true;
                return;
            }
        }
        // This is only reached when every slot except 8 is filled and slot 8 is not a feather.
        inQuiverMode = false;
        // full: warn unless a screen is open or the world was joined too recently
        if (client.gui.screen() == null && didntRecentlyJoinWorld()) {
            if (!inventoryWarningShown) {
                showFullInventoryWarning();
                inventoryWarningShown = true;
            }
            // The null check keeps only one repeat chain running. A new chain starts only after
            // the old token was cleared.
            if (config.repeatingFullInventoryWarning && repeatWarningTask == null) {
                Object token = new Object();
                repeatWarningTask = token;
                Scheduler.schedule(() -> repeat(token), REPEAT_TICKS);
            }
        }
    }

    private static void repeat(Object token) {
        // A token that was replaced or cleared ends this chain without showing anything.
        if (repeatWarningTask != token) {
            return;
        }
        if (!Warnings.config().repeatingFullInventoryWarning
                || CLIENT.level == null || CLIENT.player == null
                || !SkyblockState.skyblockFeaturesActive()) {
            repeatWarningTask = null;
            return;
        }
        // While a feather sits in slot 8, the chain keeps rescheduling but shows nothing.
        if (!inQuiverMode) {
            showFullInventoryWarning();
        }
        // reschedule this same repeat chain so it keeps going every 10 seconds.
        Scheduler.schedule(() -> repeat(token), REPEAT_TICKS);
    }

    /**
     * fires the title and sound.
     */
    public static void showFullInventoryWarning() {
        SkyMeSounds.play(SkyMeSound.FULL_INVENTORY, () -> Warnings.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f));
        Warnings.TITLE.show(Component.translatable("skyme.misc.warnings.fullInventory").withColor(Warnings.config().fullInventoryWarningColor & 0xFFFFFF));
    }

    /**
     * @return true while the warning is latched on (the inventory has been full since it was
     * shown)
     */
    public static boolean isWarningShown() {
        return inventoryWarningShown;
    }

    /**
     * @return true while a warning title is showing
     */
    public static boolean isTitleShowing() {
        return Warnings.TITLE.isShowing();
    }
}
