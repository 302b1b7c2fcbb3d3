/*
 * Records where the player stood for each Spider's Den relic found, keeps that list as JSON and
 * highlights those blocks. init loads the list once, then registers a chat listener that adds an
 * entry and saves the whole list on each "You found a Relic!" line. It also registers a render
 * callback that boxes every saved position. The first load may take SKYBLOCKER_FILE's list instead
 * of reading FILE.
 */
package dev.altevo.skyme.features.locations.spidersden;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.locations.LocationsConfig;
import dev.altevo.skyme.features.locations.LocationsFeatures;
import dev.altevo.skyme.util.render.WorldRender;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Spider's Den relics: where the player stands when "You found a Relic!" arrives is saved as a found
 * relic ({@code config/skyme/relics.json}); found relics are highlighted and the count told in chat.
 */
public final class Relics {
    /**
     * SkyMe's own list; every save writes here.
     */
    static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("relics.json");
    /**
     * Read only, and only by the one-time import in load.
     */
    static final Path SKYBLOCKER_FILE = FabricLoader.getInstance().getConfigDir().resolve("skyblocker").resolve("relics.json");
    /**
     * Shown as the denominator of the count message.
     */
    static final int TOTAL = 28;

    /**
     * Each entry is {x, y, z}; a successful load replaces the whole list.
     */
    private static List<int[]> found = new ArrayList<>();

    private Relics() {
    }

    static LocationsConfig.Relics config() {
        return LocationsFeatures.config().spidersDen.relics;
    }

    public static void init() {
        load();
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            String text = ChatFormatting.stripFormatting(message.getString());
            if (!overlay && text != null && text.contains("You found a Relic!")) onFound();
        });
        WorldRender.register(Relics::render);
    }

    /**
     * Importing needs both the import flag unset and no FILE yet, so an existing FILE is never
     * replaced by the import.
     */
    static void load() {
        // Skyblocker's found relics are taken once, while SkyMe has no file of its own, and kept as SkyMe's.
        boolean importing = !LocationsFeatures.config().importedSkyblockerFoundRelics && !Files.isRegularFile(FILE);
        // The flag is set and saved on the first load whether or not anything is imported, so the
        // import is tried at most once.
        if (!LocationsFeatures.config().importedSkyblockerFoundRelics) {
            LocationsFeatures.config().importedSkyblockerFoundRelics = true;
            SkyMeConfigManager.save();
        }
        Path source = importing ? SKYBLOCKER_FILE : FILE;
        // With no source file the list stays empty and nothing is saved.
        if (!Files.isRegularFile(source)) return;
        try (Reader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            List<int[]> loaded = new Gson().fromJson(reader, new TypeToken<List<int[]>>() { }.getType());
            // A file holding JSON null yields null, which leaves the list as it was.
            if (loaded != null) found = new ArrayList<>(loaded);
        } catch (Exception e) {
            // A file that can't be read is logged and the list keeps its contents; during an
            // import, that list is still saved to FILE below.
            SkyMe.LOGGER.warn("[SkyMe] Could not read {}", source, e);
        }
        // Imported entries are written to FILE so later loads read it instead.
        if (importing) save();
    }

    static void onFound() {
        var player = Minecraft.getInstance().player;
        if (!config().enableRelicsHelper || !LocationsFeatures.isInSpidersDen() || player == null) return;
        // The player's block when the message arrives stands for the relic's position.
        BlockPos pos = player.blockPosition();
        found.add(new int[] {pos.getX(), pos.getY(), pos.getZ()});
        // The count is the list size: with 5 entries saved it reads "5/28".
        SkyMe.message(Component.literal("§5Relics found: §d" + found.size() + "§5/" + TOTAL));
        // The whole list is rewritten after each find.
        save();
    }

    private static void save() {
        try {
            // Creates the skyme config folder first when it is missing.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                new Gson().toJson(found, writer);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not save {}", FILE, e);
        }
    }

    private static void render(WorldRender render) {
        if (!config().enableRelicsHelper || !config().highlightFoundRelics || !LocationsFeatures.isInSpidersDen()) return;
        // Each saved entry is drawn as a green box with alpha 0.4.
        for (int[] pos : found) render.submitFilledBox(new BlockPos(pos[0], pos[1], pos[2]), WorldRender.rgb(0x55FF55), 0.4f, true);
    }
}
