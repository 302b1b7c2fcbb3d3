/*
 * Keeps three timestamps for the Golden Fish display: the start of the current fishing session,
 * the last cast, and when the spawn message arrived. Cast events from ShFishingApi update the
 * session and the last cast, and chat messages set or clear the spawn time. A check on every tick
 * ends the session after 60 s without a cast and raises a single "Throw your rod!" title shortly
 * before that. The CombatHud built in init calls lines(), which derives its countdowns from these
 * timestamps each time.
 */
package dev.altevo.skyme.features.fishing.skyhanni.trophy;

import dev.altevo.skyme.config.ShFishingCrimsonConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.fishing.skyhanni.ShFishingApi;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;

/**
 * Golden Fish (Crimson Isle lava fishing): time since the last cast while fishing (it can appear
 * after 8 minutes of fishing, and leaves if no rod is thrown for a while), when it was spotted, and
 * a warning to re-throw the rod before it is gone.
 */
public final class GoldenFishTimer {
    static final String SPAWN = "You spot a Golden Fish surface from beneath the lava!";
    static final String GONE = "The Golden Fish escapes your hook but looks weakened.";
    static final String CAUGHT = "TROPHY FISH! You caught a Golden Fish";
    /**
     * 8 minutes is 480000 ms of session time before the HUD shows "Can appear now".
     */
    static final long MIN_FISHING_MS = 8 * 60_000L;
    /**
     * A gap of more than 60 s between casts ends the session.
     */
    static final long ROD_TIMEOUT_MS = 60_000L;

    /**
     * 0 means there is no session, and lines() then returns nothing.
     */
    private static long fishingSince = 0;
    private static long lastCast = 0;
    private static long spawnedAt = 0;
    private static boolean warned = false;
    private static boolean initialized = false;

    private GoldenFishTimer() {
    }

    static ShFishingCrimsonConfig.GoldenFishTimer config() {
        return SkyMeConfigManager.get().shFishingCrimson.goldenFishTimer;
    }

    static boolean active() {
        return config().enabled && SkyblockState.skyblockFeaturesActive() && SkyblockState.mode().equals("crimson_isle");
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        ShFishingApi.onBobberCast(() -> {
            long now = System.currentTimeMillis();
            // With casts at 0 s and 50 s, fishingSince stays at 0 s. A cast 70 s after the
            // previous one starts a new session at that moment, which also covers the case where
            // onTick returned early and never reset it.
            if (fishingSince == 0 || now - lastCast > ROD_TIMEOUT_MS) fishingSince = now;
            lastCast = now;
            // Re-arms the warning for each new cast.
            warned = false;
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar (overlay) messages are skipped. Colour codes are stripped and the ends
            // trimmed before the exact comparisons in onChat.
            if (!overlay) onChat(MiscText.removeColor(message.getString()).strip());
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> onTick());
        // The second supplier returns fixed sample lines. The third shows the HUD only when the
        // feature is enabled and the design is not OFF.
        new CombatHud("golden_fish_timer", "skyme.fishing.hud.goldenFishTimer", GoldenFishTimer::lines,
                () -> List.of(CombatHud.Line.of("§6Golden Fish Timer"), CombatHud.Line.of("§7Fishing for: §e5m 12s")),
                () -> config().enabled && config().displayDesign != ShFishingCrimsonConfig.GoldenFishDesign.OFF,
                GoldenFishTimer::active, false, true, 1.0f, 10, 300);
    }

    static void onChat(String text) {
        if (text.equals(SPAWN)) spawnedAt = System.currentTimeMillis();
        else if (text.equals(GONE) || text.startsWith(CAUGHT)) spawnedAt = 0;
    }

    static void onTick() {
        // lastCast is 0 until the first cast, so nothing times out before then.
        if (!active() || lastCast == 0) return;
        long sinceCast = System.currentTimeMillis() - lastCast;
        // Ending the session clears both fishingSince and spawnedAt, so lines() returns an empty
        // list.
        if (sinceCast > ROD_TIMEOUT_MS) {
            fishingSince = 0;
            spawnedAt = 0;
            return;
        }
        // With a warning time of 10, the threshold is 60000 - 10000 = 50000 ms, so the title shows
        // on the first tick after 50 s without a cast. warned stops repeats until the next cast.
        if (config().throwRodWarning && !warned && sinceCast > ROD_TIMEOUT_MS - config().throwRodWarningTime * 1000L) {
            warned = true;
            TitleContainer.addTitle(new Title(Component.literal("§6Throw your rod!")), 40);
        }
    }

    static String time(long millis) {
        // The value is truncated to whole seconds: 312000 ms gives "5m 12s", and 45999 ms gives
        // "45s".
        long seconds = millis / 1000;
        return seconds >= 60 ? seconds / 60 + "m " + seconds % 60 + "s" : seconds + "s";
    }

    static List<CombatHud.Line> lines() {
        if (fishingSince == 0) return List.of();
        long now = System.currentTimeMillis();
        List<CombatHud.Line> lines = new ArrayList<>();
        // The compact design drops the header and the rod-thrown line.
        boolean compact = config().displayDesign == ShFishingCrimsonConfig.GoldenFishDesign.COMPACT;
        if (!compact) lines.add(CombatHud.Line.of("§6Golden Fish Timer"));
        if (spawnedAt > 0) {
            lines.add(CombatHud.Line.of("§6Golden Fish §7spotted §e" + time(now - spawnedAt) + " §7ago"));
        } else {
            // If the session began 5 minutes ago, 180000 ms are left, shown as "3m 0s". After 8
            // minutes, left is 0 or less and the line reads "now".
            long left = MIN_FISHING_MS - (now - fishingSince);
            lines.add(CombatHud.Line.of(left > 0 ? "§7Can appear in: §e" + time(left) : "§7Can appear §anow"));
        }
        if (!compact) lines.add(CombatHud.Line.of("§7Rod thrown: §e" + time(now - lastCast) + " §7ago"));
        return lines;
    }
}
