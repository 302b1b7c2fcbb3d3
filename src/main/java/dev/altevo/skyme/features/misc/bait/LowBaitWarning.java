package dev.altevo.skyme.features.misc.bait;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Fed one bait reading per parse. It warns when the count is at or under the configured amount,
 * and separately when the bait runs out. Both warnings share a 30 s cooldown.
 */
public final class LowBaitWarning {
    /**
     * 100 ticks is 5 seconds at 20 ticks per second.
     */
    private static final int TITLE_TICKS = 100;
    private static final long COOLDOWN_MILLIS = 30_000L;

    /**
     * 0 lets the first alert pass, since the current time is far past 30 s.
     */
    private static long lastLowAlert = 0;
    // -1 = unknown (never parsed), so the first low reading still warns
    private static int lastAmount = -1;
    private static long lastOutAlert = 0;
    // per-slot latch for the out-of-bait warning
    private static int heldSlot = -1;
    private static boolean outShownForSlot = false;
    private static @Nullable Integer slotForTesting = null;

    private LowBaitWarning() {}

    static MiscConfig.RemainingBaits config() {
        return SkyMeConfigManager.get().misc.remainingBaits;
    }

    static void onBaitParsed(@Nullable String baitId, int amount, boolean parsed) {
        // re-arm the out-of-bait warning whenever the selected hotbar slot changes
        int slot = slotForTesting != null ? slotForTesting
                : Minecraft.getInstance().player == null ? -1
                : Minecraft.getInstance().player.getInventory().getSelectedSlot();
        if (slot != heldSlot) {
            heldSlot = slot;
            outShownForSlot = false;
        }
        // not holding a rod: forget the tracked amount
        if (!parsed) {
            lastAmount = -1;
            return;
        }
        int previous = lastAmount;
        // A missing bait is stored as 0, so a later reading with bait always counts as a change.
        lastAmount = baitId == null ? 0 : amount;
        if (!config().lowBaitWarning) return;
        if (baitId == null) {
            // no readable bait selected: flag only on the in→out drop
            if (previous > 0) outOfBait();
            return;
        }
        // Warns only when the count changes, so a steady low count does not repeat once the
        // cooldown ends. With threshold 10, the readings 8, 8, 7 alert at 8, skip the second 8,
        // and drop 7 if it comes within 30 s.
        if (amount > config().lowBaitAmount || amount == previous) return;
        long now = System.currentTimeMillis();
        if (now - lastLowAlert < COOLDOWN_MILLIS) return;
        lastLowAlert = now;
        SkyMeSounds.play(SkyMeSound.LOW_BAIT, () -> TitleContainer.addTitleAndPlaySound(new Title(Component.translatable("skyme.misc.lowBait.title")),
                TITLE_TICKS, 1f));
        SkyMe.message(Component.translatable("skyme.misc.lowBait.message", amount));
    }

    private static void outOfBait() {
        long now = System.currentTimeMillis();
        if (outShownForSlot || now - lastOutAlert < COOLDOWN_MILLIS) return;
        // latch until the selected slot changes; also push back the low-bait cooldown
        outShownForSlot = true;
        lastOutAlert = now;
        // Pushing lastLowAlert forward keeps a low-bait alert from following the out-of-bait alert
        // within 30 s.
        lastLowAlert = now;
        SkyMeSounds.play(SkyMeSound.LOW_BAIT, () -> TitleContainer.addTitleAndPlaySound(
                new Title(Component.translatable("skyme.misc.lowBait.outTitle")),
                TITLE_TICKS,
                1f));
        SkyMe.message(Component.translatable("skyme.misc.lowBait.outMessage"));
    }

    // test seam
    public static void resetForTesting() {
        lastLowAlert = 0;
        lastAmount = -1;
        lastOutAlert = 0;
        heldSlot = -1;
        outShownForSlot = false;
        slotForTesting = null;
    }

    public static void setSlotForTesting(@Nullable Integer slot) {
        slotForTesting = slot;
    }

    // test seam for the out-of-bait cooldown: pull the recorded alert timestamp further into the past
    public static void ageOutAlertForTesting(long millis) {
        // Subtracting moves the timestamp back, so the cooldown appears to have run for that many
        // extra milliseconds.
        lastOutAlert -= millis;
    }

    // test seam
    public static void onBaitParsedForTesting(@Nullable String baitId, int amount, boolean parsed) {
        onBaitParsed(baitId, amount, parsed);
    }
}
