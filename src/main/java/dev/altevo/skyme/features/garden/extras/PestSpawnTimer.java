package dev.altevo.skyme.features.garden.extras;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * Tracks garden pest spawns: reads the pest cooldown from the tab-list
 * "Pests:" widget, warns when the cooldown is about to expire or has
 * expired, and measures the time between pest spawns.
 *
 * <p>A measured interval is only used for the "Average time to spawn" stat
 * when the longest gap between crop breaks since the previous spawn stayed
 * within the configured timeout.
 */
public final class PestSpawnTimer {
    public static final String HUD_ID = "garden_pest_spawn_timer";

    // "Cooldown: 1m 33s" / "Cooldown: READY" / "Cooldown: MAX PESTS"
    static final Pattern PEST_COOLDOWN = Pattern.compile(
        "Cooldown: (?<time>\\d{1,2}[ms](?: \\d{1,2}s?)?)?(?<ready>READY)?(?<maxPests>MAX PESTS)?.*"
    );
    /** "Alive: 8" — the tab-list line shown when the pest cap is reached. */
    static final Pattern MAX_PESTS_ALIVE = Pattern.compile("Alive: 8");

    /**
     * Amounts here have no digit limit, unlike the one-or-two-digit form in PEST_COOLDOWN.
     */
    private static final Pattern TIME_PART = Pattern.compile("(?<amount>\\d+)(?<unit>[ms])");

    private static final Title EXPIRED_TITLE = new Title(Component.literal("§cPest Cooldown Has Expired!"));
    private static final Title SOON_TITLE = new Title(Component.literal("§cPest Cooldown Expires Soon!"));

    /** Measured intervals between pest spawns, used for the average. */
    private static final List<Long> PEST_SPAWN_TIMES = new ArrayList<>();

    private static long pestCooldownEndTime = 0;
    private static long lastCropBrokenTime = 0;
    private static long longestCropBrokenTime = 0;
    private static long lastPestSpawnTime = 0;
    private static boolean pestSpawned = false;
    private static boolean hasWarned = false;
    private static boolean hasReminderShown = false;

    // tab-list cooldown state (see readTabList)
    private static boolean maxPests = false;
    private static boolean ready = false;
    private static boolean cooldownNotDetected = false;
    private static boolean widgetActive = false;

    private static List<CombatHud.Line> display = List.of();

    private static int ticks = 0;
    private static @Nullable ClientLevel lastLevel = null;
    private static boolean wasInGarden = false;

    static CombatHud hud;

    private PestSpawnTimer() {
    }

    private static GardenExtrasConfig.PestTimer config() {
        return GardenExtras.config().pestTimer;
    }

    public static void init() {
        hud = new CombatHud(HUD_ID, "skyme.gardenExtras.hud.pestTimer", () -> display, PestSpawnTimer::preview,
                () -> config().enabled, PestSpawnTimer::shouldRender, false, true, 1.0F,
                4, 80);

        GardenPests.onSpawn(PestSpawnTimer::onPestSpawn);

        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> GardenExtras.safe("pest spawn timer", () -> onTick(minecraft)));

        // breaking a garden crop counts as farming activity
        ClientPlayerBlockBreakEvents.AFTER.register((level, player, pos, state) -> {
            // A null from byBlock means the broken block is not a garden crop.
            if (GardenExtras.inGarden() && GardenCrop.byBlock(state) != null) {
                onCropClick();
            }
        });

    }

    private static void onTick(Minecraft minecraft) {
        boolean inGarden = GardenExtras.inGarden();
        // Runs on a world change or on entering or leaving the garden, before the garden check, so
        // leaving is noticed too.
        if (minecraft.level != lastLevel || inGarden != wasInGarden) {
            lastLevel = minecraft.level;
            if (inGarden && !wasInGarden) {
                // entering the garden: the time since the last crop break
                // counts as a farming gap, and the spawn interval restarts
                longestCropBrokenTime = lastCropBrokenTime == 0 ? 0 : System.currentTimeMillis() - lastCropBrokenTime;
                // Clearing the last spawn time means the first spawn after entering is not
                // measured.
                lastPestSpawnTime = 0;
            }
            wasInGarden = inGarden;
        }
        if (!inGarden) {
            return;
        }
        // Counts only ticks spent in the garden. At 20 ticks per second, the tab list is read
        // about once per second.
        if (++ticks % 20 != 0) {
            return;
        }
        readTabList(GardenExtras.tabLines());
        onSecondPassed(System.currentTimeMillis());
    }

    /**
     * Reads the pest state from the tab list: whether the "Pests:" widget
     * is present, "Alive: 8" for max pests, or the "Cooldown: ..." line.
     */
    static void readTabList(List<String> lines) {
        widgetActive = false;
        for (String line : lines) {
            if (line.startsWith("Pests:")) {
                widgetActive = true;
            }
        }

        // An "Alive: 8" line anywhere wins over any cooldown line and ends the read. In that case
        // ready keeps its previous value.
        for (String line : lines) {
            if (MAX_PESTS_ALIVE.matcher(line).matches()) {
                maxPests = true;
                pestCooldownEndTime = 0;
                cooldownNotDetected = false;
                return;
            }
        }
        for (String line : lines) {
            Matcher matcher = PEST_COOLDOWN.matcher(line);
            if (!matcher.matches()) {
                continue;
            }

            ready = matcher.group("ready") != null;
            maxPests = matcher.group("maxPests") != null;
            cooldownNotDetected = false;

            if (ready || maxPests) {
                // no countdown when ready or at max pests
                pestCooldownEndTime = 0;
                return;
            }

            String time = matcher.group("time");
            // A cooldown line without a time keeps the previous end time and leaves the warnings
            // un-armed.
            if (time == null) {
                return;
            }

            pestCooldownEndTime = tablistEndTime(time, pestCooldownEndTime, System.currentTimeMillis());

            // a new cooldown after a spawn re-arms the warnings
            if (pestSpawned) {
                hasWarned = false;
                hasReminderShown = false;
                pestSpawned = false;
            }
            return;
        }

        // Only reached when no line is either "Alive: 8" or a cooldown line.
        cooldownNotDetected = true;
    }

    /** How far a new reading may move the end time out before it replaces the known one. */
    private static final long CORRECTION_THRESHOLD = 6_000;

    /**
     * Parses one cooldown reading ("1m 33s", "8s", "1m") and merges it
     * into the known end time. A reading with minutes only is counted as
     * one minute longer.
     */
    static long tablistEndTime(String text, long currentEndTime, long now) {
        Long minutes = null;
        Long seconds = null;
        Matcher matcher = TIME_PART.matcher(text);
        // If a unit repeats, the last occurrence wins. An absent unit counts as zero.
        while (matcher.find()) {
            long amount = Long.parseLong(matcher.group("amount"));
            if (matcher.group("unit").equals("m")) {
                minutes = amount;
            } else {
                seconds = amount;
            }
        }
        // Text with no number keeps the known end time unchanged, which includes 0.
        if (minutes == null && seconds == null) {
            return currentEndTime;
        }

        long candidateEnd = now
            + (minutes == null ? 0 : minutes * 60_000)
            + (seconds == null ? 0 : seconds * 1_000);

        boolean accept;
        if (currentEndTime == 0) {
            accept = true; // no known end time yet
        } else if (candidateEnd > currentEndTime + CORRECTION_THRESHOLD) {
            accept = true; // reading is well past the known end time
        } else if (candidateEnd + 60_000 < currentEndTime && seconds == null) {
            accept = true; // minutes-only reading more than a minute earlier
        } else if (candidateEnd + 1_000 < currentEndTime && seconds != null) {
            accept = true; // reading with seconds more than a second earlier
        } else {
            accept = false;
        }
        if (!accept) {
            return currentEndTime;
        }

        // A minutes-only reading is counted one minute longer. "1m" at now 0 ends at 120_000,
        // while "1m 33s" ends at 93_000.
        return seconds == null ? candidateEnd + 60_000 : candidateEnd;
    }

    /**
     * Records a pest spawn. The interval since the previous spawn is only
     * added to the average if the longest gap between crop breaks stayed
     * within the configured timeout.
     */
    static void onPestSpawn() {
        long currentTimeMillis = System.currentTimeMillis();
        long sinceLastSpawn = currentTimeMillis - lastPestSpawnTime;
        // The first spawn after joining or re-entering the garden has no start point. It adds no
        // interval and sends no message.
        if (lastPestSpawnTime != 0) {
            // The timeout is in seconds. 1000L keeps the product in long, so timeout 30 allows
            // gaps up to 30_000 ms.
            if (longestCropBrokenTime <= config().averagePestSpawnTimeout * 1000L) {
                PEST_SPAWN_TIMES.add(sinceLastSpawn);
            }

            if (config().pestSpawnChatMessage) {
                SkyMe.message(Component.literal("§ePests spawned in §b" + GardenExtras.formatDuration(sinceLastSpawn, 0, 6)));
            }
        }

        // Each spawn starts a fresh gap measurement for the next interval.
        pestSpawned = true;
        longestCropBrokenTime = 0;
        lastPestSpawnTime = currentTimeMillis;
    }

    private static void onCropClick() {
        long currentTimeMillis = System.currentTimeMillis();
        // The first crop break only records its time, since there is no earlier break to form a
        // gap.
        if (lastCropBrokenTime != 0) {
            longestCropBrokenTime = Math.max(longestCropBrokenTime, currentTimeMillis - lastCropBrokenTime);
        }
        lastCropBrokenTime = currentTimeMillis;
    }

    /**
     * Refreshes the HUD lines and shows the cooldown reminder or expiry
     * warning once per cooldown.
     */
    static void onSecondPassed(long now) {
        if (!config().enabled) {
            return;
        }

        display = drawDisplay(now);

        // the reminder fires one second before the configured warning time
        if (!hasWarned && config().cooldownOverWarning && pestCooldownEndTime != 0) {
            if (pestCooldownEndTime <= now) {
                cooldownExpired();
            } else if (!hasReminderShown && pestCooldownEndTime - (config().cooldownWarningTime * 1000L + 1000) <= now) {
                cooldownReminder(pestCooldownEndTime - now);
            }
        }
    }

    static List<CombatHud.Line> drawDisplay(long now) {
        List<CombatHud.Line> display = new ArrayList<>();

        display.add(CombatHud.Line.of(lastPestSpawnTime == 0
            ? "§cNo pest spawned since joining."
            : "§eLast pest spawned: §b" + GardenExtras.formatDuration(now - lastPestSpawnTime, 0, 6) + " ago"));

        display.add(CombatHud.Line.of(cooldownText(now)));

        long averageSpawnTime = averageSpawnTime();
        if (config().showAverage && averageSpawnTime != 0) {
            display.add(CombatHud.Line.of("§eAverage time to spawn: §b"
                + GardenExtras.formatDuration(averageSpawnTime, 0, 6)));
        }

        return display;
    }

    static String cooldownText(long now) {
        if (!widgetActive) {
            return "§cPests Widget not detected! Enable via /widget!";
        }

        String state;
        // The order matters here: a missing cooldown line shows Unknown even when an older
        // max-pests or ready flag is still set.
        if (cooldownNotDetected) {
            state = "§cUnknown";
        } else if (maxPests) {
            state = "§cMax Pests!";
        } else if (ready) {
            state = "§aReady!";
        } else if (pestCooldownEndTime == 0) {
            state = "§cUnknown";
        } else if (pestCooldownEndTime <= now) {
            state = "§aReady!";
        } else {
            state = GardenExtras.formatDuration(pestCooldownEndTime - now, 0, 6);
        }
        return "§ePest Cooldown: §b" + state;
    }

    private static long averageSpawnTime() {
        if (PEST_SPAWN_TIMES.isEmpty()) {
            return 0;
        }
        long total = 0;
        for (long time : PEST_SPAWN_TIMES) {
            total += time;
        }
        // Integer mean that truncates. An empty list returns 0, and drawDisplay then hides the
        // average line.
        return total / PEST_SPAWN_TIMES.size();
    }

    private static void cooldownExpired() {
        TitleContainer.addTitle(EXPIRED_TITLE, 60);
        SkyMe.message(Component.literal("§cPest spawn cooldown has expired!"));

        playSound();
        hasWarned = true;
    }

    private static void cooldownReminder(long remaining) {
        SkyMe.message(Component.literal("§cPest spawn cooldown expires in " + GardenExtras.formatDuration(remaining, 0, 6)));

        hasWarned = true;
        hasReminderShown = true;
        TitleContainer.addTitle(SOON_TITLE, 60);

        playSound();
    }

    private static void playSound() {
        Minecraft minecraft = Minecraft.getInstance();
        SkyMeSounds.play(SkyMeSound.PEST_COOLDOWN_WARNING, () -> minecraft.getSoundManager()
            .play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f, 1.0f)));
    }

    private static List<CombatHud.Line> preview() {
        return List.of(
            CombatHud.Line.of("§eLast pest spawned: §b8s ago"),
            CombatHud.Line.of("§ePest Cooldown: §b1m 8s")
        );
    }

    private static boolean shouldRender() {
        if (!GardenExtras.inGarden() || !config().enabled) {
            return false;
        }

        GardenExtrasConfig.PestTimer cfg = config();
        // With no tool filter selected the HUD always shows. Otherwise any one selected tool in
        // hand is enough.
        if (!cfg.onlyWithFarmingTool && !cfg.onlyWithVacuum && !cfg.onlyWithLasso) {
            return true;
        }
        return (cfg.onlyWithFarmingTool && GardenExtras.hasFarmingToolInHand())
            || (cfg.onlyWithVacuum && GardenExtras.hasVacuumInHand())
            || (cfg.onlyWithLasso && GardenExtras.hasLassoInHand());
    }

    // --- test support ---

    static long cooldownEndTime() {
        return pestCooldownEndTime;
    }

    public static void resetForTesting() {
        PEST_SPAWN_TIMES.clear();
        pestCooldownEndTime = 0;
        lastPestSpawnTime = 0;
        longestCropBrokenTime = 0;
        pestSpawned = false;
        hasWarned = false;
        hasReminderShown = false;
        maxPests = false;
        ready = false;
        cooldownNotDetected = false;
        widgetActive = false;
        display = List.of();
        TitleContainer.removeTitle(EXPIRED_TITLE);
        TitleContainer.removeTitle(SOON_TITLE);
    }

    public static void readTabListForTesting(List<String> lines, long now) {
        readTabList(lines);
        onSecondPassed(now);
    }

    public static CombatHud hudForTesting() {
        return hud;
    }

    public static long cooldownEndTimeForTesting() {
        return cooldownEndTime();
    }

    public static long tablistEndTimeForTesting(String text, long currentEndTime, long now) {
        return tablistEndTime(text, currentEndTime, now);
    }
}
