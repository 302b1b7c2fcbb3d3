/*
 * Keeps four bars, one per BarType in an EnumMap, and draws them on the HUD each frame. initStatic
 * must run first: it imports once, loads the layout (config positions, then overrides from the
 * JSON file) and registers the renderer. updatePositions turns each bar's row into x, y and width
 * from the scaled window, and render reads the values from StatusBarTracker. save writes the same
 * layout back to both the file and the config.
 */
package dev.altevo.skyme.features.fancybars;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.SkyblockState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Health, mana, defence and experience drawn as coloured bars above the hotbar, in the rows the
 * layout gives them. The layout lives in config/skyme/status_bars.json.
 */
public final class FancyStatusBars {
    /**
     * The single instance shared by the HUD callback and by any code that edits bars().
     */
    public static final FancyStatusBars INSTANCE = new FancyStatusBars();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    static final int BAR_HEIGHT = 5;
    /**
     * Rows stack ROW_HEIGHT apart above the hotbar.
     */
    static final int ROW_HEIGHT = 10;

    /** The bars, each with its place and colour. */
    public enum BarType {
        HEALTH(0xFFFF5555), MANA(0xFF5555FF), DEFENSE(0xFF55FF55), EXPERIENCE(0xFF80FF20);

        public final int defaultColor;

        BarType(int defaultColor) {
            this.defaultColor = defaultColor;
        }
    }

    /** A bar's place and colour, and where it was last laid out on screen. */
    public static final class Bar {
        public final BarType type;
        public StatusBarsConfig.LegacyBarPosition position;
        public int color;
        public int x;
        public int y;
        public int width;

        Bar(BarType type, StatusBarsConfig.LegacyBarPosition position, int color) {
            this.type = type;
            this.position = position;
            this.color = color;
        }
    }

    /**
     * EnumMap iterates in declaration order, so bars in one row sit left to right as health, mana,
     * defence, experience.
     */
    private final Map<BarType, Bar> bars = new EnumMap<>(BarType.class);

    private FancyStatusBars() {
        // Starts from fresh defaults; load later replaces the positions with the real config.
        StatusBarsConfig.LegacyBarPositions positions = new StatusBarsConfig().barPositions;
        bars.put(BarType.HEALTH, new Bar(BarType.HEALTH, positions.healthBarPosition, BarType.HEALTH.defaultColor));
        bars.put(BarType.MANA, new Bar(BarType.MANA, positions.manaBarPosition, BarType.MANA.defaultColor));
        bars.put(BarType.DEFENSE, new Bar(BarType.DEFENSE, positions.defenceBarPosition, BarType.DEFENSE.defaultColor));
        bars.put(BarType.EXPERIENCE, new Bar(BarType.EXPERIENCE, positions.experienceBarPosition, BarType.EXPERIENCE.defaultColor));
    }

    public static StatusBarsConfig config() {
        return SkyMeConfigManager.get().statusBars;
    }

    /** The layout file. */
    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("status_bars.json");
    }

    public static void initStatic() {
        StatusBarsImport.runOnce();
        INSTANCE.load();
        HudElementRegistry.addLast(SkyMe.id("fancy_status_bars"), (graphics, deltaTracker) -> INSTANCE.render(graphics));
    }

    public Map<BarType, Bar> bars() {
        return bars;
    }

    /** Takes the layout from the file, or from the config's bar positions when there is no file. */
    public void load() {
        // Config positions are applied first, so bars missing from the file keep them.
        StatusBarsConfig.LegacyBarPositions legacy = config().barPositions;
        bars.get(BarType.HEALTH).position = legacy.healthBarPosition;
        bars.get(BarType.MANA).position = legacy.manaBarPosition;
        bars.get(BarType.DEFENSE).position = legacy.defenceBarPosition;
        bars.get(BarType.EXPERIENCE).position = legacy.experienceBarPosition;
        Path file = file();
        if (Files.isRegularFile(file)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Bar bar : bars.values()) {
                    JsonElement element = root.get(bar.type.name().toLowerCase(Locale.ROOT));
                    // Bars with no object under their lower-case name are left as they are.
                    if (element == null || !element.isJsonObject()) {
                        continue;
                    }
                    JsonObject object = element.getAsJsonObject();
                    if (object.has("position")) {
                        // An unknown name makes valueOf throw. The catch below logs it, and the
                        // bars after this one keep what they had.
                        bar.position = StatusBarsConfig.LegacyBarPosition.valueOf(object.get("position").getAsString().toUpperCase(Locale.ROOT));
                    }
                    if (object.has("color")) {
                        // The hex is read without alpha and made fully opaque: "#ff5555" gives
                        // 0xFFFF5555.
                        bar.color = 0xFF000000 | Integer.parseUnsignedInt(object.get("color").getAsString().replace("#", ""), 16);
                    }
                }
            } catch (Exception exception) {
                SkyMe.LOGGER.warn("[SkyMe] Could not read the status bar layout {}", file, exception);
            }
        }
        // Runs whether or not the file was read, so the layout always matches the positions now
        // held.
        updatePositions(false);
    }

    /** Writes the layout file and the bar positions in the config. */
    public void save() {
        JsonObject root = new JsonObject();
        for (Bar bar : bars.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("position", bar.position.name());
            // Only the low 24 bits are written, mirroring load, which adds the alpha back.
            object.addProperty("color", String.format(Locale.ROOT, "#%06x", bar.color & 0xFFFFFF));
            root.add(bar.type.name().toLowerCase(Locale.ROOT), object);
        }
        StatusBarsConfig.LegacyBarPositions legacy = config().barPositions;
        legacy.healthBarPosition = bars.get(BarType.HEALTH).position;
        legacy.manaBarPosition = bars.get(BarType.MANA).position;
        legacy.defenceBarPosition = bars.get(BarType.DEFENSE).position;
        legacy.experienceBarPosition = bars.get(BarType.EXPERIENCE).position;
        try {
            // The config is still saved below even if writing this file fails.
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not save the status bar layout", exception);
        }
        SkyMeConfigManager.save();
    }

    /**
     * Lays the bars out for the current GUI size: rows above the hotbar split their width between
     * the bars in them, RIGHT bars sit beside the hotbar. Hidden bars (mana with hideMana) are
     * skipped unless {@code ignoreVisibility}.
     */
    public void updatePositions(boolean ignoreVisibility) {
        var window = Minecraft.getInstance().getWindow();
        int width = window.getGuiScaledWidth();
        int height = window.getGuiScaledHeight();
        // The hotbar is 182 wide and centred, so its left edge is half the width minus 91.
        int hotbarLeft = width / 2 - 91;
        for (StatusBarsConfig.LegacyBarPosition row : new StatusBarsConfig.LegacyBarPosition[] {
                StatusBarsConfig.LegacyBarPosition.LAYER1, StatusBarsConfig.LegacyBarPosition.LAYER2}) {
            int count = 0;
            for (Bar bar : bars.values()) {
                if (bar.position == row && (ignoreVisibility || visible(bar))) count++;
            }
            // LAYER1 sits one row above the hotbar top, which is 22 from the bottom; LAYER2 sits
            // two rows above it.
            int y = height - 22 - (row == StatusBarsConfig.LegacyBarPosition.LAYER1 ? ROW_HEIGHT : 2 * ROW_HEIGHT);
            // The width is shared with 2-pixel gaps. Two bars get (182 - 2) / 2 = 90 each, at
            // hotbarLeft and hotbarLeft + 92. Three bars get 178 / 3 = 59. No bars gives 0, which
            // avoids dividing by zero.
            int each = count == 0 ? 0 : (182 - 2 * (count - 1)) / count;
            int index = 0;
            for (Bar bar : bars.values()) {
                if (bar.position != row || !(ignoreVisibility || visible(bar))) continue;
                bar.x = hotbarLeft + index * (each + 2);
                bar.y = y;
                bar.width = each;
                index++;
            }
        }
        int right = hotbarLeft + 182 + 4;
        // RIGHT bars are placed without the visibility check, 50 wide and 54 apart, starting 4
        // past the hotbar's right edge.
        for (Bar bar : bars.values()) {
            if (bar.position == StatusBarsConfig.LegacyBarPosition.RIGHT) {
                bar.x = right;
                bar.y = height - 16;
                bar.width = 50;
                right += 54;
            }
        }
    }

    private boolean visible(Bar bar) {
        // A NONE bar and a mana bar under hideMana are hidden; a hidden bar also gives up its
        // share of its row.
        return bar.position != StatusBarsConfig.LegacyBarPosition.NONE && !(bar.type == BarType.MANA && config().hideMana);
    }

    static StatusBarTracker.Resource resource(BarType type) {
        return switch (type) {
            case HEALTH -> StatusBarTracker.getHealth();
            case MANA -> StatusBarTracker.getMana();
            case DEFENSE -> StatusBarTracker.getDefense();
            case EXPERIENCE -> StatusBarTracker.getExperience();
        };
    }

    /** The text shown on a bar. */
    static String label(BarType type, StatusBarTracker.Resource resource) {
        StatusBarsConfig config = config();
        return switch (type) {
            // In the Rift with riftHealthHP on, the value is halved before it is shown.
            case HEALTH -> config.riftHealthHP && RiftApi.inRift() ? resource.value() / 2 + "ф" : Integer.toString(resource.value());
            case MANA -> (config.showEstimatedTilde && StatusBarTracker.isManaEstimated() ? "~" : "") + switch (config.intelligenceDisplay) {
                case ORIGINAL -> Integer.toString(resource.value());
                case ACCUMULATED -> Integer.toString(resource.value() + resource.overflow());
                // IN_FRONT puts overflow before the value only when there is overflow.
                case IN_FRONT -> resource.overflow() > 0 ? resource.overflow() + " " + resource.value() : Integer.toString(resource.value());
            };
            case DEFENSE -> Integer.toString(resource.value());
            // The experience bar shows the level, which getExperience keeps in overflow.
            case EXPERIENCE -> Integer.toString(resource.overflow());
        };
    }

    private void render(GuiGraphicsExtractor graphics) {
        StatusBarsConfig config = config();
        // Nothing is drawn with bars disabled, outside SkyBlock features, or in the Rift with Rift
        // bars off.
        if (!config.enableBars || !SkyblockState.skyblockFeaturesActive() || (RiftApi.inRift() && !config.enableBarsRift)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        for (Bar bar : bars.values()) {
            // A width of 0 or less means the bar got no room in the last layout.
            if (!visible(bar) || bar.width <= 0) continue;
            StatusBarTracker.Resource resource = resource(bar.type);
            graphics.fill(bar.x, bar.y, bar.x + bar.width, bar.y + BAR_HEIGHT, 0xFF202020);
            // The coloured part covers fill() of the width, rounded, over the dark background
            // drawn first.
            graphics.fill(bar.x, bar.y, bar.x + Math.round(bar.width * resource.fill()), bar.y + BAR_HEIGHT, bar.color);
            String label = label(bar.type, resource);
            // The label is centred horizontally on the bar.
            graphics.text(minecraft.font, label, bar.x + (bar.width - minecraft.font.width(label)) / 2, bar.y - 3, bar.color, true);
        }
    }
}
