package dev.altevo.skyme.features.misc.skyhannidata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.config.SkyMeConfig;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/** Tiny SkyHanni config reader: the import source for HUD positions. */
public final class MiscSkyHanniConfig {
    /**
     * Margin kept from the right and bottom edge. With it, a coordinate lands in 0..screen-5 for
     * screens of at least 5.
     */
    private static final int DUMMY_SIZE = 5;

    private MiscSkyHanniConfig() {}

    /** Parses {@code <configFolder>/skyhanni/config.json}; null when absent. */
    @Nullable
    public static JsonObject read(Path configFolder) throws IOException {
        Path file = configFolder.resolve("skyhanni/config.json");
        if (!Files.isRegularFile(file)) return null;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // If the top-level value is not a JSON object, Gson throws IllegalStateException;
            // syntax errors propagate as well.
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Walks a key path; null when any link is missing or not an object. */
    @Nullable
    public static JsonObject object(@Nullable JsonObject root, String... keys) {
        JsonObject current = root;
        for (String key : keys) {
            // With no keys the root is returned unchanged; a null root or any missing link yields
            // null.
            if (current == null) return null;
            JsonElement next = current.get(key);
            current = next != null && next.isJsonObject() ? next.getAsJsonObject() : null;
        }
        return current;
    }

    public static boolean bool(@Nullable JsonObject object, String key, boolean def) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : def;
    }

    public static int integer(@Nullable JsonObject object, String key, int def) {
        JsonElement element = object == null ? null : object.get(key);
        // Any primitive is read, so a non-numeric string throws NumberFormatException instead of
        // returning def.
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : def;
    }

    @Nullable
    public static String string(@Nullable JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * Converts a SkyHanni position object to a SkyMe HudPosition, stored as fractions of the current
     * GUI-scaled screen size. Scale folds SkyHanni's {@code globalScale} (multiply) unless {@code ignoreCustomScale}.
     */
    public static SkyMeConfig.HudPosition toHudPosition(JsonObject pos, float globalScale) {
        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        int rawX = calcAbs0(integer(pos, "x", 0), screenWidth);
        int rawY = calcAbs0(integer(pos, "y", 0), screenHeight);

        float skyScale = pos.has("scale") ? pos.get("scale").getAsFloat() : 1.0f;
        // A zero or negative scale is treated as 1.
        if (skyScale <= 0f) skyScale = 1f;
        float scale = MiscSkyHanniConfig.bool(pos, "ignoreCustomScale", false) ? 1f
                : Mth.clamp(skyScale * globalScale, 0.1f, 10f);
        // The final scale is always in 0.3..4, e.g. scale 2 with globalScale 3 gives 6, then 4.
        scale = Mth.clamp(scale, 0.3f, 4.0f);

        // A zero-sized window yields 0 rather than dividing by zero; e.g. rawX 240 on width 480
        // gives 0.5.
        return new SkyMeConfig.HudPosition(
                screenWidth > 0 ? (float) rawX / screenWidth : 0f,
                screenHeight > 0 ? (float) rawY / screenHeight : 0f,
                scale);
    }

    /** Resolves a coordinate on screen: negatives count back from the right/bottom edge, result clamped. */
    private static int calcAbs0(int v, int screen) {
        int res = v;
        // Example: v=-10 on width 480 gives 480-10-5=465.
        if (res < 0) res = screen + res - DUMMY_SIZE;
        if (res < 0) res = 0;
        if (res > screen - DUMMY_SIZE) res = screen - DUMMY_SIZE;
        return res;
    }

    /** {@code gui.globalScale} from SkyHanni, 1 when absent. */
    public static float globalScale(@Nullable JsonObject root) {
        JsonObject gui = MiscSkyHanniConfig.object(root, "gui");
        // A non-numeric globalScale throws from getAsFloat.
        return gui != null && gui.has("globalScale") ? gui.get("globalScale").getAsFloat() : 1f;
    }
}
