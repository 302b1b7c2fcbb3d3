/*
 * Times each of your slayer bosses from the first tick its quest reports the boss as spawned to
 * the exact slain chat line, then posts the time in chat next to the stored best for that slayer
 * and tier. A tick handler stamps spawnedAt when bossSpawned turns from false to true. The chat
 * handler uses that stamp once, then resets it to Instant.MIN. Bests live in the BESTS store,
 * loaded once in init. The sync methods read and merge the same JSON under flat keys of the form
 * s.TYPE.TIER.
 */
package dev.altevo.skyme.features.slayer.timer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerProfiledData;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.TitleContainer;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Times your slayer boss from its spawn to "NICE! SLAYER BOSS SLAIN!" and reports it with the personal
 * best for that slayer and tier; bests are kept per profile in {@code slayer_personal_best.json}
 * (slayer -> tier -> milliseconds).
 */
public final class SlayerTimer {
    private static final SlayerProfiledData BESTS = new SlayerProfiledData("slayer_personal_best.json");
    /**
     * Instant.MIN means no spawn is being timed, and onChat reports nothing while it holds.
     */
    private static Instant spawnedAt = Instant.MIN;
    /**
     * The spawned state from the previous tick, so only the rising edge restarts the clock; a boss
     * that stays spawned keeps its first stamp.
     */
    private static boolean wasSpawned;

    private SlayerTimer() {
    }

    public static void init() {
        // Loaded before the handlers are registered, so the first kill is compared against the
        // stored bests.
        BESTS.load();
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay (action bar) messages are skipped; only chat lines are checked for the slain
            // text.
            if (overlay) return;
            Slayers.safe("slayer timer", () -> onChat(ChatFormatting.stripFormatting(message.getString())));
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> Slayers.safe("slayer timer", () -> {
            SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
            boolean spawned = quest != null && quest.bossSpawned;
            if (spawned && !wasSpawned) spawnedAt = Instant.now();
            wasSpawned = spawned;
        }));
    }

    private static void onChat(String line) {
        // After trimming, the whole line must equal the slain text, so a longer line that merely
        // contains it does not stop the timer.
        if (line == null || !line.strip().equals("NICE! SLAYER BOSS SLAIN!") || !Slayers.config().slainTime) return;
        SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        // With no quest or no recorded spawn (already reported, or the spawn was never seen) there
        // is nothing to time.
        if (quest == null || spawnedAt == Instant.MIN) return;
        long millis = Duration.between(spawnedAt, Instant.now()).toMillis();
        // Reset before the profile lookup, so even if that lookup fails, a repeated slain line for
        // the same spawn is ignored.
        spawnedAt = Instant.MIN;
        String type = quest.slayerType.name();
        String tier = quest.slayerTier.name;
        JsonObject profile = BESTS.get(true);
        if (profile == null) return;
        // A missing or non-object entry for the slayer starts an empty tier map, which is only
        // attached to the profile when a new best is written.
        JsonObject byTier = profile.has(type) && profile.get(type).isJsonObject() ? profile.getAsJsonObject(type) : new JsonObject();
        // Long.MAX_VALUE stands for no best yet, so any first time becomes a new best and the
        // message leaves out the old time.
        long best = byTier.has(tier) ? byTier.get(tier).getAsLong() : Long.MAX_VALUE;
        MutableComponent text;
        // Strictly less: a time equal to the best is reported as a normal kill.
        if (millis < best) {
            byTier.addProperty(tier, millis);
            profile.add(type, byTier);
            BESTS.save();
            text = Component.literal("Slayer boss slain in " + format(millis) + " (New personal best!")
                    .append(best == Long.MAX_VALUE ? ")" : ", was " + format(best) + ")").withStyle(ChatFormatting.GOLD);
            SkyMeSounds.play(SkyMeSound.SLAYER_PERSONAL_BEST, TitleContainer::playNotificationSound);
        } else {
            text = Component.literal("Slayer boss slain in " + format(millis)).withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(" (PB " + format(best) + ")").withStyle(ChatFormatting.GRAY));
        }
        SkyMe.message(text);
    }

    static String format(long millis) {
        // Minutes are not wrapped into hours: 125042 ms gives 2, 125 % 60 = 5 and 42, so
        // "2:05.042"; 3600000 ms gives "60:00.000".
        return String.format(Locale.ROOT, "%d:%02d.%03d", millis / 60000, millis / 1000 % 60, millis % 1000);
    }

    /** Sync keys "s.<SLAYER>.<TIER>" in milliseconds. */
    public static List<String> recordKeysForSync() {
        // Every slayer and tier pair is listed, whether or not a best exists for it.
        List<String> keys = new ArrayList<>();
        for (SlayerType type : SlayerType.values()) {
            for (SlayerManager.SlayerTier tier : SlayerManager.SlayerTier.values()) keys.add("s." + type.name() + "." + tier.name);
        }
        return keys;
    }

    public static Map<String, Long> recordsForSync(String profile) {
        Map<String, Long> out = new HashMap<>();
        JsonObject data = BESTS.get(profile, false);
        // If the store returns no data for the profile, an empty map is returned.
        if (data == null) return out;
        for (Map.Entry<String, JsonElement> type : data.entrySet()) {
            if (!type.getValue().isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> tier : type.getValue().getAsJsonObject().entrySet()) {
                try {
                    // getAsLong throws on a value that is not a number, which the catch below
                    // drops.
                    out.put("s." + type.getKey() + "." + tier.getKey(), tier.getValue().getAsLong());
                } catch (Exception ignored) {
                    // A malformed value is left out.
                }
            }
        }
        return out;
    }

    public static void mergeRecordsForSync(String profile, Map<String, Long> values) {
        JsonObject data = null;
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            // "s.VOIDGLOOM.IV" splits into three parts; keys with another prefix or a different
            // number of dots are skipped.
            String[] parts = entry.getKey().split("\\.");
            if (parts.length != 3 || !parts[0].equals("s")) continue;
            // The profile is fetched only once a valid key appears, so a map with no valid keys
            // never touches the store and is not saved.
            if (data == null) data = BESTS.get(profile, true);
            if (data == null) return;
            if (!data.has(parts[1]) || !data.get(parts[1]).isJsonObject()) data.add(parts[1], new JsonObject());
            // The incoming value overwrites the stored one even when it is slower.
            data.getAsJsonObject(parts[1]).addProperty(parts[2], entry.getValue());
        }
        if (data != null) BESTS.save();
    }
}
