/*
 * Hooks the misc event features into Fabric client callbacks and imports their settings from a
 * SkyHanni config file. init sets up the storages and feature helpers, then registers a chat
 * listener, an end-of-tick listener and a level-change listener. Each non-overlay chat message
 * goes through onChat, which builds cleaned and colour-stripped text and passes it to each
 * feature. Exceptions in the chat and tick paths are logged, not rethrown. importFromOriginals
 * copies selected JSON values into the shared SkyMeConfigManager config and its HUD positions.
 */
package dev.altevo.skyme.features.misc.events;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class MiscEvents {

    private MiscEvents() {
    }

    /**
     * Looks the section up through SkyMeConfigManager.get() on every call instead of caching it.
     */
    public static MiscEventsConfig config() {
        return SkyMeConfigManager.get().misc.events;
    }

    public static void init() {
        // Storages and helpers are set up before any listener is registered, so no chat or tick
        // callback can run ahead of them.
        MiscProfileStorage.init();
        MiscEventsStorage.init();
        EnchantedClockHelper.init();
        FruitBowlFeatures.init();
        SkyBlockKickDuration.init();
        // ALLOW_GAME only observes here: overlay (action bar) messages are skipped and the handler
        // always returns true.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay) {
                try {
                    onChat(message);
                } catch (Exception e) {
                    SkyMe.LOGGER.error("[SkyMe] Misc events chat handling failed", e);
                }
            }
            // Returning false would hide the message from chat, so this must stay true.
            return true;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // One try covers all three calls, so an exception in FruitBowlFeatures.tick also skips
            // CakeCounterFeatures.tick for that tick.
            try {
                EnchantedClockHelper.tick();
                FruitBowlFeatures.tick(client);
                CakeCounterFeatures.tick(client);
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Misc events tick failed", e);
            }
        });
        // Only the fruit bowl feature is told about level changes.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> FruitBowlFeatures.onWorldChange());
    }

    // Inbound-chat fan-out to the event features.
    static void onChat(Component message) {
        // Each feature gets its own form of the text: clean comes from MiscText.chatMessage, plain
        // from the raw string with colour codes removed, and the cake counter gets clean with
        // colours stripped again.
        String clean = MiscText.chatMessage(message);
        String plain = MiscText.removeColor(message.getString());
        EnchantedClockHelper.onChat(clean);
        SkyBlockKickDuration.onChat(clean);
        CakeCounterFeatures.onChat(MiscText.removeColor(clean));
        FruitBowlFeatures.onChat(plain);
    }

    // A non-positional UI sound.
    static SoundInstance uiSound(SoundEvent sound, float pitch) {
        // Volume 50 on the UI source with attenuation NONE and relative set to true, so loudness
        // does not depend on where the player stands.
        return new SimpleSoundInstance(sound.location(), SoundSource.UI, 50f, pitch,
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }

    static void playPling() {
        Minecraft.getInstance().getSoundManager().play(uiSound(SoundEvents.NOTE_BLOCK_PLING.value(), 1f));
    }

    public static void importFromOriginals(Path from) {
        // Any exception after this point is caught and logged as a warning, but fields already
        // assigned stay set, so a failed import can be partial.
        try {
            JsonObject root = MiscSkyHanniConfig.read(from);
            // A null root ends the import without logging either message.
            if (root == null)
                return;
            JsonObject misc = MiscSkyHanniConfig.object(root, "misc");
            MiscEventsConfig events = SkyMeConfigManager.get().misc.events;
            // The scale is used to convert each imported position into a HUD position.
            float scale = MiscSkyHanniConfig.globalScale(root);

            JsonObject clock = MiscSkyHanniConfig.object(misc, "enchantedClock");
            if (clock != null) {
                // A missing or non-array value leaves the current list as it is; otherwise the
                // list is replaced whole, and unknown names are dropped, so ["MINIONS", "FOO"]
                // becomes [MINIONS].
                if (clock.get("reminderBoosts") instanceof JsonArray boosts) {
                    List<MiscEventsConfig.SimpleBoostType> out = new ArrayList<>();
                    for (JsonElement element : boosts) {
                        try {
                            out.add(MiscEventsConfig.SimpleBoostType.valueOf(element.getAsString()));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    events.enchantedClock.reminderBoosts = out;
                }
                // The current value is the fallback when the key is absent.
                events.enchantedClock.repeatReminder = MiscSkyHanniConfig.integer(clock, "repeatReminder", events.enchantedClock.repeatReminder);
            }
            JsonObject fruit = MiscSkyHanniConfig.object(misc, "fruitBowl");
            if (fruit != null) {
                String can = MiscSkyHanniConfig.string(fruit, "canColor");
                if (can != null)
                    events.fruitBowl.canColor = chromaColour(can, events.fruitBowl.canColor);
                String cannot = MiscSkyHanniConfig.string(fruit, "canNotColor");
                if (cannot != null)
                    events.fruitBowl.canNotColor = chromaColour(cannot, events.fruitBowl.canNotColor);
                JsonObject pos = MiscSkyHanniConfig.object(fruit, "position");
                if (pos != null)
                    SkyMeConfigManager.get().hud.put("misc_fruit_bowl", MiscSkyHanniConfig.toHudPosition(pos, scale));
            }
            JsonObject cake = MiscSkyHanniConfig.object(misc, "cakeCounter");
            if (cake != null) {
                String offlineStats = MiscSkyHanniConfig.string(cake, "offlineStatsMode");
                if (offlineStats != null)
                    try { events.cakeCounter.offlineStatsMode = MiscEventsConfig.OfflineStatsMode.valueOf(offlineStats.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { }
                String offlineTracking = MiscSkyHanniConfig.string(cake, "offlineTrackingMode");
                if (offlineTracking != null)
                    try { events.cakeCounter.offlineTrackingMode = MiscEventsConfig.OfflineTrackingMode.valueOf(offlineTracking.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { }
            }
            JsonObject kick = MiscSkyHanniConfig.object(misc, "kickDuration");
            if (kick != null) {
                // Imported values are clamped to 5..300, so 1000 becomes 300 and 2 becomes 5.
                events.kickDuration.warnTime = Math.clamp(MiscSkyHanniConfig.integer(kick, "warnTime", events.kickDuration.warnTime), 5, 300);
                JsonObject pos = MiscSkyHanniConfig.object(kick, "position");
                if (pos != null)
                    SkyMeConfigManager.get().hud.put("misc_kick_duration", MiscSkyHanniConfig.toHudPosition(pos, scale));
            }
            SkyMe.LOGGER.info("[SkyMe] Imported Enchanted Clock / Fruit Bowl / Cake Counter / Kick Duration settings from SkyHanni");
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyHanni Enchanted Clock / Fruit Bowl / Cake Counter / Kick Duration settings", e);
        }
    }

    // Takes the last three colon-separated fields as red/green/blue and returns them as an opaque
    // ARGB int, or the given fallback if the string can't be parsed.
    static int chromaColour(String raw, int fallback) {
        try {
            // Only the last three fields are read, so "x:0:0:255:128:0" gives r=255, g=128, b=0
            // and returns 0xFFFF8000. Fewer than three fields or a non-number throws and returns
            // the fallback.
            String[] parts = raw.split(":");
            // Masking keeps the low byte, so 300 becomes 44 and -1 becomes 255.
            int r = Integer.parseInt(parts[parts.length - 3].trim()) & 0xFF;
            int g = Integer.parseInt(parts[parts.length - 2].trim()) & 0xFF;
            int b = Integer.parseInt(parts[parts.length - 1].trim()) & 0xFF;
            return 0xFF000000 | r << 16 | g << 8 | b;
        } catch (Exception e) {
            return fallback;
        }
    }
}
