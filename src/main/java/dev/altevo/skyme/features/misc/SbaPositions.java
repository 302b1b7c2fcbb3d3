package dev.altevo.skyme.features.misc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Shared helpers for importing feature settings and widget positions from
 * SkyblockAddons' configurations.json. Positions are converted from SBA's
 * anchor-relative coordinates into normalized SkyMe HUD positions.
 */
public final class SbaPositions {
    private SbaPositions() {}

    /** Reads the {@code features} object from SkyblockAddons' configurations.json. */
    public static @Nullable JsonObject readFeatures(Path configDir) {
        Path path = configDir.resolve("skyblockaddons").resolve("configurations.json");
        if (!Files.isRegularFile(path)) return null;
        try {
            // A root that is not an object throws here and is logged like a parse error.
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement features = root.get("features");
            return features != null && features.isJsonObject() ? features.getAsJsonObject() : null;
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read SkyblockAddons settings", e);
            return null;
        }
    }

    public static @Nullable JsonObject feature(@Nullable JsonObject features, String key) {
        if (features == null) return null;
        JsonElement element = features.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static boolean enabled(@Nullable JsonObject feature, boolean fallback) {
        if (feature == null) return fallback;
        JsonElement value = feature.get("value");
        return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback;
    }

    public static @Nullable JsonElement setting(@Nullable JsonObject feature, String key) {
        if (feature == null) return null;
        JsonElement settings = feature.get("settings");
        return settings != null && settings.isJsonObject() ? settings.getAsJsonObject().get(key) : null;
    }

    public static boolean booleanSetting(@Nullable JsonObject feature, String key, boolean fallback) {
        JsonElement value = setting(feature, key);
        return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback;
    }

    public static int color(@Nullable JsonObject feature, int fallback) {
        if (feature == null) return fallback;
        JsonElement value = feature.get("color");
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
    }

    /** Whether an SBA widget's reference anchor sits on the top edge (else the bottom edge). */
    public static boolean anchorOnTop(@Nullable JsonObject feature) {
        return switch (anchor(feature)) {
            case "TOP_LEFT", "TOP_RIGHT", "TOP_MIDDLE" -> true;
            default -> false;
        };
    }

    private static String anchor(@Nullable JsonObject feature) {
        JsonElement value = feature != null ? feature.get("anchorPoint") : null;
        // Upper-casing with a fixed locale accepts any letter case in the file. A missing anchor
        // counts as BOTTOM_MIDDLE, so anchorOnTop is false by default.
        return value != null && value.isJsonPrimitive() ? value.getAsString().toUpperCase(Locale.ENGLISH) : "BOTTOM_MIDDLE";
    }

    /**
     * Imports a feature's own coords as a HUD position.
     *
     * @param extentAtScale1 the widget width at scale 1
     * @param extent the widget height at scale 1
     * @param centered whether the x coordinate is used without shifting it by half the width
     */
    public static void importPosition(@Nullable JsonObject feature, String hudId, int extentAtScale1, int extent, boolean centered) {
        if (feature == null) return;
        try {
            JsonElement coordsElement = feature.get("coords");
            if (coordsElement == null || !coordsElement.isJsonArray()) return;
            JsonArray coords = coordsElement.getAsJsonArray();
            // A coords array with fewer than two entries throws, is logged below, and stores no
            // position.
            float x = coords.get(0).getAsFloat();
            float y = coords.get(1).getAsFloat();
            JsonElement scaleElement = feature.get("guiScale");
            // Scale is clamped to 0.5 through 5; a missing or non-primitive scale means 1.
            float guiScale = scaleElement != null && scaleElement.isJsonPrimitive()
                ? Math.clamp(scaleElement.getAsFloat(), 0.5F, 5.0F) : 1.0F;
            String anchor = anchor(feature);

            // SBA stores the widget's center relative to its anchor point; SkyMe stores the
            // top-left corner as a fraction of the screen size.
            var window = Minecraft.getInstance().getWindow();
            int guiWidth = window.getGuiScaledWidth();
            int guiHeight = window.getGuiScaledHeight();
            // Stops before dividing by a zero size, which would store infinite or NaN fractions.
            if (guiWidth <= 0 || guiHeight <= 0) return;
            float ax = switch (anchor) {
                case "BOTTOM_RIGHT", "TOP_RIGHT" -> guiWidth;
                // Integer division: a width of 427 anchors at 213.
                case "BOTTOM_MIDDLE", "TOP_MIDDLE" -> guiWidth / 2;
                default -> 0.0F;
            };
            float ay = switch (anchor) {
                case "BOTTOM_LEFT", "BOTTOM_RIGHT", "BOTTOM_MIDDLE" -> guiHeight;
                default -> 0.0F;
            };
            // Example: width 480, height 270, BOTTOM_MIDDLE, coords (-50, -30), size 100x16, scale
            // 2, not centered gives (240 - 50 - 100, 270 - 30 - 16) = (90, 224), stored as 0.1875
            // and about 0.8296.
            float pixelX = ax + x - (centered ? 0.0F : extentAtScale1 * guiScale / 2.0F);
            // The y coordinate is always shifted by half the height; centered affects only x.
            float pixelY = ay + y - extent * guiScale / 2.0F;
            // Only negative values are clamped; a widget past the right or bottom edge keeps a
            // fraction above 1.
            pixelX = Math.max(pixelX, 0);
            pixelY = Math.max(pixelY, 0);
            // Replaces any position already stored under hudId.
            SkyMeConfigManager.get().hud.put(hudId, new SkyMeConfig.HudPosition(
                pixelX / guiWidth, pixelY / guiHeight, guiScale));
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyblockAddons position for {}", hudId, exception);
        }
    }
}
