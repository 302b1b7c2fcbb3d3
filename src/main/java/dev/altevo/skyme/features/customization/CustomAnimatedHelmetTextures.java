/*
 * Cycles skull textures on a client tick counter. After the item repository loads, a background
 * task reads the skull table from it and replaces any earlier table. animateHeadTexture picks the
 * frame for the current tick and turns it into a profile through ArmorCustomization.getProfile.
 */
package dev.altevo.skyme.features.customization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.Nullable;

/**
 * Animated helmet skins: a named skull (from the item repo's constants/animatedskulls.json,
 * {"skins": {id: {"ticks": n, "textures": [base64...]}}}) that changes texture every n ticks.
 */
public final class CustomAnimatedHelmetTextures {
    private record Skull(int ticks, List<String> textures) {
    }

    /**
     * A concurrent map, because load fills it from the repository's background task while the
     * lookup may run on the client thread.
     */
    private static final Map<String, Skull> SKULLS = new ConcurrentHashMap<>();
    /**
     * Counts end-of-tick events since init. It is shared by all skulls, so their frames advance
     * from the same clock.
     */
    private static long ticks = 0;

    private CustomAnimatedHelmetTextures() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> ticks++);
        NeuRepoManager.runAsyncAfterLoad(() -> {
            NEURepoFile file = NeuRepoManager.file("constants/animatedskulls.json");
            if (file == null) {
                return;
            }
            try (InputStream in = file.stream()) {
                load(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) {
                SkyMe.LOGGER.warn("[SkyMe] Could not read the animated skulls", e);
            }
        });
    }

    static void load(JsonObject root) {
        // A file without a "skins" wrapper is read as the skins object itself.
        JsonObject skins = root.has("skins") ? root.getAsJsonObject("skins") : root;
        SKULLS.clear();
        for (var entry : skins.entrySet()) {
            try {
                JsonObject skin = entry.getValue().getAsJsonObject();
                List<String> textures = new ArrayList<>();
                for (JsonElement texture : skin.getAsJsonArray("textures")) {
                    textures.add(texture.getAsString());
                }
                if (!textures.isEmpty()) {
                    // Skulls with no textures are left out. The tick count defaults to 1 and is
                    // raised to at least 1, so the division in animateHeadTexture never divides by
                    // zero.
                    SKULLS.put(entry.getKey(), new Skull(Math.max(1, skin.has("ticks") ? skin.get("ticks").getAsInt() : 1), List.copyOf(textures)));
                }
            } catch (RuntimeException ignored) {
                // A malformed skull is skipped.
            }
        }
    }

    /** The profile showing the skull's current frame, or null for an unknown skull. */
    public static @Nullable ResolvableProfile animateHeadTexture(String id) {
        Skull skull = SKULLS.get(id);
        if (skull == null) {
            return null;
        }
        // Each frame lasts skull.ticks ticks and the frames loop. With 5 ticks and 3 textures,
        // tick 17 gives 17 / 5 = 3, and 3 % 3 = frame 0.
        int frame = (int) ((ticks / skull.ticks()) % skull.textures().size());
        return ArmorCustomization.getProfile(skull.textures().get(frame));
    }
}
