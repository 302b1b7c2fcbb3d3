package dev.altevo.skyme.features.garden;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.util.SkyblockState;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Remembers, per player and profile, the vinyl playing in the "Stereo Harmony" menu.
 *
 * <p>When that menu closes, the vinyl marked "Click to stop playing!" is the one playing; it is
 * cached to disk, and cleared when no vinyl carries that mark.
 */
public final class VacuumCache {
    /**
     * One file is shared by every player and profile on this install. It lives in a "skyme" folder
     * under the Fabric config directory.
     */
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("vacuum_cache.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The top level maps a dashless player UUID to an object, which maps profile id to vinyl id.
     * Loaded once in init and rewritten whole on every save.
     */
    private static JsonObject data = new JsonObject();

    private VacuumCache() {}

    public static void init() {
        load();
        // Read the menu's contents as it closes.
        ScreenEvents.BEFORE_INIT.register((client, screen, w, h) -> {
            if (!SkyblockState.isOnSkyblock() || !(screen instanceof ContainerScreen container)) return;
            if (!container.getTitle().getString().equals("Stereo Harmony")) return;
            // The hook runs when the screen is removed, not when it opens, so the slots are read
            // in their final state after the player's clicks. It is registered per screen
            // instance.
            ScreenEvents.remove(screen).register(s -> update(container));
        });
    }

    /** Stores the vinyl currently playing according to the given "Stereo Harmony" menu. */
    static void update(ContainerScreen screen) {
        for (Slot slot : screen.getMenu().slots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;
            // The first marked slot wins; any later marked slot is ignored.
            if (InvItemUtils.getLoreLineIf(stack, line -> line.equals("Click to stop playing!")) != null) {
                // This vinyl is the one silenced by clicking — it is playing now.
                setVinyl(InvItemUtils.getItemId(stack));
                return;
            }
        }
        // No "Click to stop playing!" icon: the player is silent.
        setVinyl("");
    }

    private static void setVinyl(String vinylId) {
        String profile = ItemsChatState.profileId();
        // Without a known profile nothing is stored or saved.
        if (profile.isEmpty()) return;
        JsonObject player = playerData(true);
        // Silence removes the key instead of storing "", so getVinyl cannot tell silent from never
        // observed.
        if (vinylId.isEmpty()) {
            player.remove(profile);
        } else {
            player.addProperty(profile, vinylId);
        }
        save();
    }

    /** The vinyl playing in the active profile, or "" when silent / never observed. */
    public static String getVinyl() {
        JsonObject player = playerData(false);
        String profile = ItemsChatState.profileId();
        if (player == null || profile.isEmpty()) return "";
        JsonElement e = player.get(profile);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static @Nullable JsonObject playerData(boolean create) {
        String uuid = Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "");
        // A value that is not an object counts as absent; with create it is overwritten.
        if (data.get(uuid) instanceof JsonObject obj) return obj;
        if (!create) return null;
        JsonObject obj = new JsonObject();
        data.add(uuid, obj);
        return obj;
    }

    private static void load() {
        if (!Files.isRegularFile(FILE)) return;
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            // A top-level value that is not an object is ignored. On any failure, data keeps its
            // current content.
            if (JsonParser.parseReader(reader) instanceof JsonObject obj) data = obj;
        } catch (Exception ex) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load the Stereo Harmony vinyl cache", ex);
        }
    }

    private static void save() {
        try {
            // Needed on the first save, when the skyme folder may not exist yet.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception ex) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the Stereo Harmony vinyl cache", ex);
        }
    }

    // --- testing hooks (not saved to disk) --------------------------------------------------------------------------

    public static void setVinylForTesting(String vinylId) {
        // Unlike setVinyl, this accepts an empty profile id and never saves. A later setVinyl
        // still writes these entries out with the rest.
        String profile = ItemsChatState.profileId();
        JsonObject player = playerData(true);
        if (vinylId.isEmpty()) {
            player.remove(profile);
        } else {
            player.addProperty(profile, vinylId);
        }
    }
}
