/*
 * Copies Misc settings from other mods' config files under the Fabric config directory into
 * SkyMe's config, once per install. A tick listener waits for the first tick with a loaded world
 * and player, then runs each pending import batch and sets its flag in MiscConfig, saving after
 * each, so neither batch repeats on later launches. Each batch calls its per-feature importers
 * through safe, so a failing importer is logged and the rest still run. importOwn reads JSON
 * through the null-tolerant helpers readJson, object and bool, so a missing file, key or wrong
 * type leaves the current value untouched.
 */
package dev.altevo.skyme.features.misc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.attribute.Attributes;
import dev.altevo.skyme.features.misc.commands.CommandsImport;
import dev.altevo.skyme.features.misc.discord.DiscordRPC;
import dev.altevo.skyme.features.misc.events.MiscEvents;
import dev.altevo.skyme.features.misc.minion.Minions;
import dev.altevo.skyme.features.misc.party.PartyCommands;
import dev.altevo.skyme.features.misc.pet.Pet;
import dev.altevo.skyme.features.misc.pet.PetManager;
import dev.altevo.skyme.features.misc.pickuplog.PickupLog;
import dev.altevo.skyme.features.misc.quiver.Quiver;
import dev.altevo.skyme.features.misc.sbachat.SbaChat;
import dev.altevo.skyme.features.misc.totem.TotemOfCorruption;
import dev.altevo.skyme.features.misc.trevor.Trevor;
import dev.altevo.skyme.features.misc.warnings.Warnings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Imports the Misc settings kept by Skyblock Addons, SkyHanni, and NoammAddons into skyme.json.
 */
public final class MiscImport {
    /**
     * Per-session guard: the listener acts on the first qualifying tick only, even when both
     * imports are already flagged.
     */
    private static boolean done = false;

    private MiscImport() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Ticks before a world and player exist return without setting done, so the import
            // waits for the first in-game tick.
            if (done || client.level == null || client.player == null) return;
            // Set before the imports so nothing here runs twice in a session.
            done = true;
            if (!SkyMeConfigManager.get().misc.importedFromOriginals) {
                run(FabricLoader.getInstance().getConfigDir());
                // The flag is set once run returns, even if some importers failed inside safe, so
                // those parts are not retried on the next launch.
                SkyMeConfigManager.get().misc.importedFromOriginals = true;
                SkyMeConfigManager.save();
            }
            // A separate flag, so a config that already has the first batch still gets this later
            // batch once.
            if (!SkyMeConfigManager.get().misc.importedSkyHanniMiscBatch) {
                runSkyHanniMiscBatch(FabricLoader.getInstance().getConfigDir());
                SkyMeConfigManager.get().misc.importedSkyHanniMiscBatch = true;
                SkyMeConfigManager.save();
            }
        });
    }

    /** Imports SkyHanni commands, bits, pet candy, Trevor, and MiscEvents in one pass. */
    public static void runSkyHanniMiscBatch(Path configDir) {
        // Runs unconditionally; the once-only rule lives in init's flag.
        safe("SkyHanni commands / bits / pet candy", () -> CommandsImport.importFromSkyHanni(configDir));
        safe("Trevor", () -> Trevor.importFromOriginals(configDir));
        safe("MiscEvents", () -> MiscEvents.importFromOriginals(configDir));
        SkyMe.LOGGER.info("[SkyMe] Imported the later SkyHanni Misc settings");
    }

    public static void run(Path configDir) {
        // importOwn goes first; the order is fixed, and a failure in one step does not skip the
        // later ones.
        safe("SkyMe Misc", () -> importOwn(configDir));
        safe("PickupLog", () -> PickupLog.importFromOriginals(configDir));
        safe("Warnings", () -> Warnings.importFromOriginals(configDir));
        safe("SbaChat", () -> SbaChat.importFromOriginals(configDir));
        safe("DiscordRPC", () -> DiscordRPC.importFromOriginals(configDir));
        safe("TotemOfCorruption", () -> TotemOfCorruption.importFromOriginals(configDir));
        safe("PartyCommands", () -> PartyCommands.importFromOriginals(configDir));
        safe("Quiver", () -> Quiver.importFromOriginals(configDir));
        safe("Attributes", () -> Attributes.importFromOriginals(configDir));
        safe("Minions", () -> Minions.importFromOriginals(configDir));

        SkyMe.LOGGER.info("[SkyMe] Imported Misc settings from SkyblockAddons / SkyHanni / NoammAddons");
    }

    /**
     * Catches Exception only, so an Error still propagates; the label names the failing importer
     * in the warning.
     */
    private static void safe(String name, Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import {} settings", name, e);
        }
    }

    private static void importOwn(Path configDir) {
        MiscConfig misc = SkyMeConfigManager.get().misc;

        // A null here, from a missing or unreadable file, skips the whole block of feature
        // settings below, while the two later sources are still read.
        JsonObject sbaFeatures = SbaPositions.readFeatures(configDir);
        if (sbaFeatures != null) {
            JsonObject petFeature = SbaPositions.feature(sbaFeatures, "PET_DISPLAY");
            if (petFeature != null) {
                misc.petDisplay.enabled = SbaPositions.enabled(petFeature, misc.petDisplay.enabled);
                misc.petDisplay.color = SbaPositions.color(petFeature, misc.petDisplay.color);
                Pet petWidget = PetManager.displayedPet();
                // The width comes from the pet now shown, or a sample label when there is none,
                // plus 18, with 16 as the height at scale 1; a name 90 pixels wide gives 108.
                String petWidgetText = petWidget != null ? petWidget.displayName : "§7[Lvl 100] §6Golden Dragon";
                SbaPositions.importPosition(
                    petFeature,
                    "misc_pet_display",
                    Minecraft.getInstance().font.width(Component.literal(petWidgetText)) + 18,
                    16,
                    SbaPositions.booleanSetting(petFeature, "X_ALLIGNMENT", false));
            }

            JsonObject remainingBaitsFeature = SbaPositions.feature(sbaFeatures, "REMAINING_BAITS_DISPLAY");
            if (remainingBaitsFeature != null) {
                misc.remainingBaits.enabled = SbaPositions.enabled(remainingBaitsFeature, misc.remainingBaits.enabled);
                misc.remainingBaits.color = SbaPositions.color(remainingBaitsFeature, misc.remainingBaits.color);
                // A fixed sample string sizes this widget rather than live data, so the imported
                // position does not depend on the current value.
                SbaPositions.importPosition(
                    remainingBaitsFeature,
                    "misc_remaining_baits",
                    Minecraft.getInstance().font.width("1,923") + 18,
                    16,
                    SbaPositions.booleanSetting(remainingBaitsFeature, "X_ALLIGNMENT", false));
            }

            JsonObject zealotFeature = SbaPositions.feature(sbaFeatures, "CHANGE_ZEALOT_COLOR");
            if (zealotFeature != null) {
                misc.zealotColor.enabled = SbaPositions.enabled(zealotFeature, misc.zealotColor.enabled);
                misc.zealotColor.color = SbaPositions.color(zealotFeature, misc.zealotColor.color);
            }

            JsonObject backpackSoundFeature = SbaPositions.feature(sbaFeatures, "BACKPACK_OPENING_SOUND");
            if (backpackSoundFeature != null) {
                misc.backpackOpeningSound = SbaPositions.enabled(backpackSoundFeature, misc.backpackOpeningSound);
            }

            JsonObject equipmentsFeature = SbaPositions.feature(sbaFeatures, "EQUIPMENTS_IN_INVENTORY");
            if (equipmentsFeature != null) {
                misc.equipmentsInInventory.enabled = SbaPositions.enabled(equipmentsFeature, misc.equipmentsInInventory.enabled);
                misc.equipmentsInInventory.petPanel =
                    SbaPositions.booleanSetting(equipmentsFeature, "PET_PANEL", misc.equipmentsInInventory.petPanel);
            }

            JsonObject enderChestFeature = SbaPositions.feature(sbaFeatures, "MAKE_ENDERCHESTS_GREEN_IN_END");
            if (enderChestFeature != null) {
                misc.enderChestColor.enabled = SbaPositions.enabled(enderChestFeature, misc.enderChestColor.enabled);
                misc.enderChestColor.color = SbaPositions.color(enderChestFeature, misc.enderChestColor.color);
            }

            // No null check is needed: enabled returns the fallback when the feature object is
            // missing, so absent keys leave these three fields unchanged.
            misc.entityHiding.hideBones = SbaPositions.enabled(SbaPositions.feature(sbaFeatures, "HIDE_BONES"), misc.entityHiding.hideBones);
            misc.entityHiding.hideOtherPlayersPresents =
                SbaPositions.enabled(SbaPositions.feature(sbaFeatures, "HIDE_OTHER_PLAYERS_PRESENTS"), misc.entityHiding.hideOtherPlayersPresents);
            misc.entityHiding.hidePlayersNearNpcs =
                SbaPositions.enabled(SbaPositions.feature(sbaFeatures, "HIDE_PLAYERS_NEAR_NPCS"), misc.entityHiding.hidePlayersNearNpcs);

            JsonObject hideHealthFeature = SbaPositions.feature(sbaFeatures, "HIDE_HEALTH_BAR");
            if (hideHealthFeature != null) {
                misc.hideHealthBar.enabled = SbaPositions.enabled(hideHealthFeature, misc.hideHealthBar.enabled);
                misc.hideHealthBar.hideOnlyOutsideRift =
                    SbaPositions.booleanSetting(hideHealthFeature, "HIDE_ONLY_OUTSIDE_RIFT", misc.hideHealthBar.hideOnlyOutsideRift);
            }
        }

        JsonObject skyHanni = readJson(configDir.resolve("skyhanni").resolve("config.json"));
        // Each object call returns null for a null parent or a non-object child, so a missing file
        // or any missing level on this path yields null.
        JsonObject tabComplete = object(object(object(skyHanni, "misc"), "commands"), "tabComplete");
        if (tabComplete != null) {
            bool(tabComplete, "warps", v -> misc.tabCompleteWarps = v);
        }

        JsonObject rareCatches = object(object(skyHanni, "fishing"), "rareCatches");
        if (rareCatches != null) {
            bool(rareCatches, "alertOwnCatches", v -> misc.rareCatches.alertOwnCatches = v);
            bool(rareCatches, "announceRareInParty", v -> misc.rareCatches.announceRareInParty = v);
            bool(rareCatches, "creatureName", v -> misc.rareCatches.creatureName = v);
        }

        JsonObject noammAddons = readJson(configDir.resolve("NoammAddons").resolve("config.json"));
        // Expects a top-level "config" array of objects with a "name"; other entries are skipped
        // one by one.
        if (noammAddons != null && noammAddons.get("config") instanceof JsonArray entries) {
            for (com.google.gson.JsonElement entry : entries) {
                if (!(entry instanceof JsonObject feature) || feature.get("name") == null) continue;
                // If several entries are named "Mod Hider", each is applied in turn and the last
                // value stays.
                if ("Mod Hider".equals(feature.get("name").getAsString())) {
                    bool(feature, "enabled", v -> misc.modHider.enabled = v);
                }
            }
        }
    }

    /**
     * Returns null for a missing file, a root that is not an object, or a read or parse failure,
     * the last one logged as a warning.
     */
    public static @Nullable JsonObject readJson(Path file) {
        if (!Files.isRegularFile(file)) return null;
        try {
            com.google.gson.JsonElement element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read {}", file, e);
            return null;
        }
    }

    /**
     * Null in, null out, so calls can be nested down a path with no checks between levels.
     */
    public static @Nullable JsonObject object(@Nullable JsonObject parent, String name) {
        if (parent == null) return null;
        com.google.gson.JsonElement element = parent.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static void bool(JsonObject object, String name, Consumer<Boolean> apply) {
        com.google.gson.JsonElement element = object.get(name);
        // Applies only when the key holds a primitive; JSON null, arrays and objects leave the
        // field unchanged.
        if (element != null && element.isJsonPrimitive()) apply.accept(element.getAsBoolean());
    }
}
