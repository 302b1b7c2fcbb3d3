/*
 * Turns quiver chat lines into title, chat and sound warnings, each kind held back by its own
 * cooldown. Plain chat messages arrive through the ALLOW_GAME handler and Hypixel lines through
 * onHypixelQuiverLine; both feed low or out, which check config, the dungeon rule and timestamps
 * before calling showWarning. Inside a dungeon each warning also records a pending State, which
 * the tick handler turns into one restock reminder after the player leaves. All state is static,
 * and every call to init registers both handlers again.
 */
package dev.altevo.skyme.features.misc.quiver;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;

/** Quiver low / out-of-arrows warnings. */
public final class ArrowWarnings {
    /**
     * Must match the whole formatted line; group "type" keeps the arrow name with its colour
     * codes.
     */
    static final Pattern SBA_NO_ARROWS_LEFT = Pattern.compile("§c§lQUIVER! §r§cYou have run out of §r(?<type>§.*)§r§c!§r");
    /**
     * Group "arrows" is digits only, but a run too large for an int makes the later parseInt
     * throw.
     */
    static final Pattern SBA_ONLY_HAVE_ARROWS_LEFT = Pattern.compile("§c§lQUIVER! §r§cYou only have (?<arrows>[0-9]+) §r(?<type>§.*) §r§cleft!§r");

    /**
     * Title duration in ticks.
     */
    private static final int TITLE_TICKS = 100;
    /**
     * Minimum gap between two warnings of the same kind; an out warning also silences low warnings
     * for this long.
     */
    private static final long COOLDOWN_MS = 30_000L;
    /**
     * Five-minute gap between restock reminders, shared by afterRun and updateAfterDungeon.
     */
    private static final long AFTER_RUN_WINDOW_MS = 300_000L;
    /**
     * Dropping from above this count to it or below bypasses the low cooldown.
     */
    private static final int CRITICAL = 10;

    private ArrowWarnings() {}

    /**
     * Read from the manager on every call, so config edits apply at the next warning.
     */
    public static ArrowWarningsConfig config() { return SkyMeConfigManager.get().misc.arrowWarnings; }

    // Far in the past, but without overflowing "now - last"
    private static long lastLow = Long.MIN_VALUE / 2;
    private static long lastOut = Long.MIN_VALUE / 2;
    private static long lastAfterRun = Long.MIN_VALUE / 2;
    /**
     * Starts at MAX_VALUE so the first low warning at or below CRITICAL counts as a crossing.
     */
    private static int lastLowAmount = Integer.MAX_VALUE;

    /**
     * The one title this class has on screen; each new warning replaces it instead of stacking.
     */
    private static @Nullable Title shownTitle = null;
    /**
     * Counts client ticks so updateAfterDungeon runs on every tenth tick.
     */
    private static int ticks = 0;

    /**
     * Incremented by showWarning and read only by the test hooks.
     */
    private static int shownForTesting = 0;
    private static @Nullable String lastShownForTesting = null;

    public static void init() {
        // Always returns true, so the message still shows; exceptions are logged so a failing
        // message cannot break the event.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            try { onSkyblockerChatMessage(message); }
            catch (Exception e) { SkyMe.LOGGER.error("[SkyMe] Arrow warning chat handling failed", e); }
            return true;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (++ticks % 10 == 0) updateAfterDungeon();
        });
    }

    /**
     * Recognises only the fixed counts 50 and 10 and passes no arrow type, so the warning text
     * names none.
     */
    static void onSkyblockerChatMessage(Component textRaw) {
        if (!SkyblockState.skyblockFeaturesActive()) return;
        String text = textRaw.getString();
        // Lines without this ending are ignored before any prefix checks.
        if (!text.endsWith("left in your Quiver!")) return;
        if (text.startsWith("You only have 50")) low(50, null);
        else if (text.startsWith("You only have 10")) low(10, null);
        else if (text.startsWith("You don't have any more")) out(Component.literal("§cOut of arrows! §eYour quiver is empty."));
    }

    // ──────────────────────── Hypixel quiver line ────────────────────────

    /**
     * Checks a Hypixel quiver chat line. Returns {@code true} when it was an arrow warning
     * AND the line should be hidden.
     */
    public static boolean onHypixelQuiverLine(String line) {
        // Returning false keeps the line visible whenever SkyBlock features are off.
        if (!SkyblockState.skyblockFeaturesActive()) return false;
        ArrowWarningsConfig c = config();

        // Each match warns through out or low regardless of whether the line ends up hidden.
        Matcher outMatcher = SBA_NO_ARROWS_LEFT.matcher(line);
        if (outMatcher.matches()) {
            out(Component.literal("§cOut of arrows! §eYour quiver ran out of " + outMatcher.group("type") + "§e."));
            // A line is hidden under the same switches that enable the warning, even when the
            // cooldown kept the new warning from showing.
            return c.enabled && c.outOfArrows && c.hideHypixelLines && !blockedHere();
        }
        Matcher lowMatcher = SBA_ONLY_HAVE_ARROWS_LEFT.matcher(line);
        if (lowMatcher.matches()) {
            low(Integer.parseInt(lowMatcher.group("arrows")), lowMatcher.group("type"));
            return c.enabled && c.lowArrows && c.hideHypixelLines && !blockedHere();
        }
        return false;
    }

    // ──────────────────────────── warn logic ────────────────────────────

    public static boolean low(int amount, @Nullable String arrowType) {
        ArrowWarningsConfig c = config();
        if (!(c.enabled && c.lowArrows)) return false;
        // Recorded before the dungeon and cooldown checks, so suppressed warnings still queue a
        // reminder.
        rememberForAfterDungeon(State.LOW);
        if (blockedHere()) return false;

        long now = System.currentTimeMillis();
        // A recent out warning mutes low warnings.
        if (now - lastOut < COOLDOWN_MS) return false;

        // Example: a warning at 50 sets lastLowAmount to 50; ten seconds later a count of 10 gives
        // 10 <= 10 and 50 > 10, so it shows despite the cooldown, while a second 10 within 30
        // seconds does not.
        boolean hitZeroWithoutWarning = amount <= CRITICAL && lastLowAmount > CRITICAL;
        if (now - lastLow < COOLDOWN_MS && !hitZeroWithoutWarning) return false;

        lastLow = now;
        lastLowAmount = amount;
        // The trailing §e restores the yellow colour after the type's own codes.
        String type = arrowType == null ? "" : " " + arrowType + "§e";
        showWarning("§cArrows running low!",
                Component.literal("§eQuiver almost empty §e(" + MiscText.addSeparators(amount) + type + " left)"));
        if (c.sound) playAlert();
        return true;
    }

    public static boolean out(Component component) {
        ArrowWarningsConfig c = config();
        if (!(c.enabled && c.outOfArrows)) return false;
        rememberForAfterDungeon(State.OUT);
        if (blockedHere()) return false;

        long now = System.currentTimeMillis();
        // Only a previous out warning blocks this one; low warnings never delay it.
        if (now - lastOut < COOLDOWN_MS) return false;

        lastOut = now;
        showWarning("§cOut of arrows!", component);
        if (c.sound) playAlert();
        return true;
    }

    /** Shows a restock reminder naming the given arrow types. */
    public static boolean afterRun(List<String> displayed) {
        ArrowWarningsConfig c = config();
        if (!(c.enabled && c.afterRunReminder)) return false;
        // Cleared first so the tick handler does not send a second reminder for the same run.
        pendingAfterDungeon = null;

        long now = System.currentTimeMillis();
        // A reminder within five minutes of the last one returns false without showing.
        if (now - lastAfterRun < AFTER_RUN_WINDOW_MS) return false;
        lastAfterRun = now;

        showWarning("§cArrows running low!",
                Component.literal("§eTime to restock: " + QuiverWarning.createCommaSeparatedList(displayed) + "§e!"));
        if (c.sound) {
            // Schedules 30 plings with delays 1, 3, … 59 as passed to Scheduler.schedule.
            for (int i = 0; i < 30; i++) Scheduler.schedule(ArrowWarnings::playPling, 1 + i * 2);
        }
        return true;
    }

    // ──────────────────────── after-dungeon reminder ────────────────────────

    public enum State { LOW, OUT }
    /**
     * Set only by rememberForAfterDungeon and cleared by afterRun, updateAfterDungeon and
     * resetForTesting.
     */
    private static @Nullable State pendingAfterDungeon = null;

    /** Checked every 10 ticks; fires the pending reminder once the player is no longer in a dungeon. */
    static void updateAfterDungeon() {
        State state = pendingAfterDungeon;
        ArrowWarningsConfig c = config();
        // While reminders are off the pending state is kept, so it fires outside a dungeon once
        // they are switched back on.
        if (state == null || !(c.enabled && c.afterRunReminder) || SkyblockState.isInDungeon()) return;

        // Cleared before the window check, so a reminder blocked by the window is dropped rather
        // than retried.
        pendingAfterDungeon = null;
        long now = System.currentTimeMillis();
        if (now - lastAfterRun < AFTER_RUN_WINDOW_MS) return;
        lastAfterRun = now;

        // The title follows the worst state recorded during the run.
        showWarning(state == State.OUT ? "§cOut of arrows!" : "§cArrows running low!",
                Component.literal("§eTime to restock your arrows!"));
        if (c.sound) playAlert();
    }

    /**
     * Records only inside a dungeon with inDungeons on; elsewhere no reminder is queued.
     */
    private static void rememberForAfterDungeon(State state) {
        if (!(SkyblockState.isInDungeon() && config().inDungeons)) return;
        if (pendingAfterDungeon != State.OUT) pendingAfterDungeon = state; // out of arrows gets priority
    }

    // ──────────────────────────── delivery ────────────────────────────

    private static boolean blockedHere() {
        // True only inside a dungeon with inDungeons off.
        return SkyblockState.isInDungeon() && !config().inDungeons;
    }

    /**
     * The test counters change even when both title and chat output are switched off.
     */
    private static void showWarning(String title, Component chatMessage) {
        ArrowWarningsConfig c = config();
        shownForTesting++;
        lastShownForTesting = MiscText.removeColor(title);
        if (c.title) {
            // The previous title is removed first, so only the latest warning is on screen.
            if (shownTitle != null) TitleContainer.removeTitle(shownTitle);
            shownTitle = new Title(Component.literal(title));
            TitleContainer.addTitle(shownTitle, TITLE_TICKS);
        }
        if (c.chatMessage) SkyMe.message(chatMessage);
    }

    private static void playAlert() {
        SkyMeSounds.play(SkyMeSound.ARROW_WARNING, TitleContainer::playNotificationSound);
    }

    /**
     * Plays the note-block pling in the UI channel at volume 50 and pitch 1, relative to the
     * listener and without attenuation, so the zero position has no effect.
     */
    private static void playPling() {
        SkyMeSounds.play(SkyMeSound.ARROW_WARNING,
                () -> Minecraft.getInstance().getSoundManager()
                        .play(new SimpleSoundInstance(SoundEvents.NOTE_BLOCK_PLING.value().location(),
                                SoundSource.UI, 50f, 1f, SoundInstance.createUnseededRandom(), false, 0,
                                SoundInstance.Attenuation.NONE, 0d, 0d, 0d, true)));
    }

    // ──────────────────────── test hooks ────────────────────────

    public static void resetForTesting() {
        // Puts every timestamp far in the past again; shownForTesting and lastShownForTesting are
        // left as they are.
        lastAfterRun = lastOut = lastLow = Long.MIN_VALUE / 2;
        lastLowAmount = Integer.MAX_VALUE;
        pendingAfterDungeon = null;
        if (shownTitle != null) TitleContainer.removeTitle(shownTitle);
        shownTitle = null;
    }

    public static int shownCountForTesting() { return shownForTesting; }
    public static @Nullable String lastShownForTesting() { return lastShownForTesting; }
    public static @Nullable State pendingAfterDungeonForTesting() { return pendingAfterDungeon; }
}
