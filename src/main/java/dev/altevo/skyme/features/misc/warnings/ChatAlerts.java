package dev.altevo.skyme.features.misc.warnings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * alerts for chat events: summoning eye drops, special zealot spawns, and legendary sea creature
 * spawns.
 */
public final class ChatAlerts {

    // the summoning eye drop message. starts with color code 6, a bold code, and then color 5.
    public static final String SUMMONING_EYE_DROP = "§6§lRARE DROP! §r§5Summoning Eye§r";

    // the special zealot spawn message
    public static final String SPECIAL_ZEALOT_SPAWN = "§aA special §r§5Zealot §r§ahas spawned nearby!§r";

    // legendary rarity and above = legendary
    private static final String[] RARITIES = {"COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC", "DIVINE", "SPECIAL", "VERY_SPECIAL", "ULTIMATE", "ADMIN"};
    /**
     * RARITIES is ordered from lowest to highest, so an index at or above this one means legendary
     * or better.
     */
    private static final int LEGENDARY = List.of(RARITIES).indexOf("LEGENDARY");
    private static final Set<String> ALL_SEA_CREATURE_SPAWN_MESSAGES = new HashSet<>();
    private static final Set<String> LEGENDARY_SEA_CREATURE_SPAWN_MESSAGES = new HashSet<>();

    static {
        // This runs once at class load. The sets are only written here, so every later lookup sees
        // what this load produced.
        loadSeaCreatures();
    }

    private ChatAlerts() {
    }

    private static void loadSeaCreatures() {
        // A missing resource throws here. The catch below logs it, both sets stay empty, and both
        // checks then always return false.
        try (InputStream in = ChatAlerts.class.getResourceAsStream("/skyme_misc/seaCreatures.json")) {
            if (in == null) {
                throw new IllegalStateException("seaCreatures.json missing");
            }
            JsonObject creatures = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : creatures.entrySet()) {
                JsonObject creature = entry.getValue().getAsJsonObject();
                // Every entry needs "spawnMessage" and "rarity". A missing field throws and stops
                // the loop, so entries added before it stay loaded and the rest are skipped.
                String spawnMessage = creature.get("spawnMessage").getAsString();
                ALL_SEA_CREATURE_SPAWN_MESSAGES.add(spawnMessage);
                // A rarity not listed in RARITIES gives indexOf -1. That creature counts only as a
                // sea creature spawn, never as legendary.
                if (List.of(RARITIES).indexOf(creature.get("rarity").getAsString()) >= LEGENDARY) {
                    LEGENDARY_SEA_CREATURE_SPAWN_MESSAGES.add(spawnMessage);
                }
            }
        } catch (Exception e) {
            // This logs instead of rethrowing, so the class still loads and the alerts keep
            // working with whatever was read.
            SkyMe.LOGGER.error("[SkyMe] Could not load the sea creature list", e);
        }
    }

    /**
     * @return true if the message is any sea creature spawn message
     */
    public static boolean isSeaCreatureSpawn(String message) {
        // The whole message must match a stored spawn message exactly, not just contain it.
        return ALL_SEA_CREATURE_SPAWN_MESSAGES.contains(message);
    }

    /**
     * @return true if the message is a legendary-or-better sea creature spawn message
     */
    public static boolean isLegendarySeaCreatureSpawn(String message) {
        return LEGENDARY_SEA_CREATURE_SPAWN_MESSAGES.contains(message);
    }

    /**
     * shows the summoning eye banner and sound.
     */
    public static void showSummoningEye() {
        SkyMeSounds.play(SkyMeSound.SUMMONING_EYE, () -> Warnings.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f));
        // The mask keeps only the low 24 RGB bits of the configured color and drops any alpha
        // byte.
        Warnings.TITLE.show(Component.translatable("skyme.misc.warnings.summoningEye").withColor(Warnings.config().summoningEyeAlertColor & 0xFFFFFF), "SUMMONING_EYE_ALERT");
    }

    /**
     * shows the special zealot banner and sound.
     */
    public static void showSpecialZealot() {
        SkyMeSounds.play(SkyMeSound.SPECIAL_ZEALOT, () -> Warnings.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f));
        Warnings.TITLE.show(Component.translatable("skyme.misc.warnings.specialZealot").withColor(Warnings.config().specialZealotAlertColor & 0xFFFFFF), "SPECIAL_ZEALOT_ALERT");
    }

    /**
     * shows the legendary sea creature banner and sound.
     */
    public static void showLegendarySeaCreature() {
        SkyMeSounds.play(SkyMeSound.LEGENDARY_SEA_CREATURE, () -> Warnings.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f));
        Warnings.TITLE.show(Component.translatable("skyme.misc.warnings.legendarySeaCreature").withColor(Warnings.config().legendarySeaCreatureWarningColor & 0xFFFFFF), "LEGENDARY_SEA_CREATURE_WARNING");
    }
}
