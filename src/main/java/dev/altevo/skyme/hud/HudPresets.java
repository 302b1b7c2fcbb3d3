package dev.altevo.skyme.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * Named ways the HUD is laid out, saved to {@code config/skyme/hud_presets.json}
 * rather than the main config.
 *
 * <p>A preset covers the element positions, the per-element layouts, the hidden set
 * and the layer order. The file is rewritten every time a preset is saved or loaded.</p>
 */
public final class HudPresets {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Longest preset name a box will let you type. */
    public static final int MAX_NAME = 32;

    /**
     * Not final, so useFileForTesting can point it somewhere else.
     */
    private static Path path = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("hud_presets.json");

    /**
     * Loaded on first use. Set back to null only by useFileForTesting, which makes the next access
     * read the file again.
     */
    private static @Nullable Store store;

    private HudPresets() {}

    /** One named layout. */
    public static class Preset {
        public String name = "";
        public Map<String, SkyMeConfig.HudPosition> hud = new LinkedHashMap<>();
        public Map<String, SkyMeConfig.HudLayout> layouts = new LinkedHashMap<>();
        public Set<String> hidden = new LinkedHashSet<>();
        public List<String> layerOrder = new ArrayList<>();
    }

    /** What the file holds: the list, and which preset (if any) is on. */
    static class Store {
        public String current = "";
        public List<Preset> presets = new ArrayList<>();
    }

    private static Store store() {
        Store current = store;
        // load() never returns null, so the file is read once and then served from memory until
        // the next reset.
        if (current == null) store = current = load();
        return current;
    }

    /** Reads the file, tolerating every way it can be half there. */
    private static Store load() {
        // A missing file means no presets, not an error. Nothing is written until the first save.
        if (!Files.exists(path)) return new Store();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Store loaded = GSON.fromJson(reader, Store.class);
            // Gson returns null for an empty file.
            if (loaded == null) return new Store();
            if (loaded.current == null) loaded.current = "";
            if (loaded.presets == null) loaded.presets = new ArrayList<>();
            // A preset with no name can never be picked, renamed or deleted.
            loaded.presets.removeIf(preset -> preset == null || preset.name == null || preset.name.isBlank());
            for (Preset preset : loaded.presets) fillNulls(preset);
            return loaded;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Could not read the HUD presets", e);
            // The unreadable file is kept beside the real one, so the next save does not lose it.
            try {
                Files.copy(path, path.resolveSibling(path.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception copyError) {
                SkyMe.LOGGER.error("[SkyMe] Could not keep a copy of the HUD presets", copyError);
            }
            return new Store();
        }
    }

    /** Replaces {@code null} fields with empty collections and drops {@code null} entries. */
    private static void fillNulls(Preset preset) {
        if (preset.hud == null) preset.hud = new LinkedHashMap<>();
        else preset.hud.values().removeIf(java.util.Objects::isNull);
        if (preset.layouts == null) preset.layouts = new LinkedHashMap<>();
        else preset.layouts.values().removeIf(java.util.Objects::isNull);
        // Runs after the null values are gone, so every layout here is non-null.
        for (SkyMeConfig.HudLayout layout : preset.layouts.values()) {
            if (layout.positions == null) layout.positions = new LinkedHashMap<>();
            if (layout.hidden == null) layout.hidden = new LinkedHashSet<>();
            if (layout.shown == null) layout.shown = new LinkedHashSet<>();
        }
        if (preset.hidden == null) preset.hidden = new LinkedHashSet<>();
        if (preset.layerOrder == null) preset.layerOrder = new ArrayList<>();
    }

    private static void save() {
        try {
            Files.createDirectories(path.getParent());
            // The data is written to a sibling .tmp file and then moved over the real one. A
            // failed write then leaves the old file whole.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(store(), writer);
            }
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // Failures are logged, not thrown. Callers still report success even when nothing
            // reached the disk.
            SkyMe.LOGGER.error("[SkyMe] Could not save the HUD presets", e);
        }
    }

    // <editor-fold desc="Reading">

    /** Every preset name, in list order. */
    public static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Preset preset : store().presets) names.add(preset.name);
        return names;
    }

    /** The preset which was last loaded or saved, or {@code ""} if it has since gone missing. */
    public static String current() {
        String current = store().current;
        // current is reported only while a preset with that exact name is in the list.
        return find(current) != null ? current : "";
    }

    /** The preset with this name, or {@code null} if there is none. */
    public static @Nullable Preset find(String name) {
        for (Preset preset : store().presets) {
            // The match is exact and case-sensitive. If the file holds two presets with the same
            // name, only the first can be found.
            if (preset.name.equals(name)) return preset;
        }
        return null;
    }

    /** A free name for {@code wanted} — "Ranger", then "Ranger 2", and so on. */
    public static String uniqueName(String wanted) {
        String base = wanted.strip();
        if (base.isEmpty()) base = "Preset";
        // The name is cut to MAX_NAME, then stripped again so the cut leaves no trailing space. A
        // 40-character name keeps its first 32.
        if (base.length() > MAX_NAME) base = base.substring(0, MAX_NAME).strip();
        if (find(base) == null) return base;
        for (int suffix = 2; ; suffix++) {
            String tail = " " + suffix;
            // The base is shortened so the suffixed name still fits. A 32-character base with " 2"
            // becomes its first 30 characters plus " 2". The loop ends because there are only
            // finitely many presets.
            String candidate = (base.length() + tail.length() > MAX_NAME
                    ? base.substring(0, MAX_NAME - tail.length())
                    : base) + tail;
            if (find(candidate) == null) return candidate;
        }
    }

    // </editor-fold>

    // <editor-fold desc="Saving and changing">

    /**
     * Snapshots the current layout as a new preset, and makes it the current one.
     * It is a copy, so editing the HUD afterwards does not change it.
     */
    public static String saveNew(String name) {
        Preset preset = capture();
        preset.name = uniqueName(name);
        // New presets go at the end of the list.
        store().presets.add(preset);
        store().current = preset.name;
        save();
        return preset.name;
    }

    /**
     * Writes the live layout over {@code name}, keeping the name. Returns {@code false} if there is no such preset.
     */
    public static boolean sync(String name) {
        Preset preset = find(name);
        if (preset == null) return false;
        Preset captured = capture();
        // Only the layout fields are replaced, with fresh copies. The name and the place in the
        // list stay.
        preset.hud = captured.hud;
        preset.layouts = captured.layouts;
        preset.hidden = captured.hidden;
        preset.layerOrder = captured.layerOrder;
        store().current = name;
        save();
        return true;
    }

    /**
     * Throws the HUD away and rebuilds it from {@code name}. Returns {@code false} if there is no such preset.
     */
    public static boolean load(String name) {
        Preset preset = find(name);
        if (preset == null) return false;
        // apply puts the preset's objects into the config. Copying first means later HUD edits
        // can't change the stored preset.
        apply(copy(preset));
        store().current = name;
        save();
        return true;
    }

    /** Copies {@code name}, calling the copy {@code name copy}. Returns the copy's name, or {@code null} if there is no such preset. */
    public static @Nullable String duplicate(String name) {
        Preset preset = find(name);
        if (preset == null) return null;
        Preset copy = copy(preset);
        // The suffixed name goes through uniqueName, so it may be shortened or numbered.
        copy.name = uniqueName(name + " copy");
        // The copy is placed right after the original.
        store().presets.add(store().presets.indexOf(preset) + 1, copy);
        save();
        return copy.name;
    }

    /**
     * Gives {@code name} a new name. Returns the name actually used, or {@code null} if there is no such preset.
     */
    public static @Nullable String rename(String name, String wanted) {
        Preset preset = find(name);
        if (preset == null) return null;
        String trimmed = wanted.strip();
        // A blank name or an unchanged name changes nothing and saves nothing.
        if (trimmed.equals(name) || trimmed.isEmpty()) return name;
        String renamed = uniqueName(trimmed);
        // If this preset is current, current follows the new name.
        if (store().current.equals(name)) store().current = renamed;
        preset.name = renamed;
        save();
        return renamed;
    }

    /** Deletes {@code name}. Returns {@code false} if there is no such preset. */
    public static boolean delete(String name) {
        Preset preset = find(name);
        if (preset == null) return false;
        store().presets.remove(preset);
        // Deleting the current preset leaves no preset current.
        if (store().current.equals(name)) store().current = "";
        save();
        return true;
    }

    /**
     * Puts the layout back to the one SkyMe ships. Nothing is stored for it, and no preset is current afterwards.
     */
    public static void loadModDefaults() {
        // A new Preset has only empty collections, so applying it empties every HUD map, set and
        // list in the config.
        apply(new Preset());
        store().current = "";
        save();
    }

    // </editor-fold>

    // <editor-fold desc="Moving state in and out of the config">

    /** The current layout, as a preset with no name. */
    static Preset capture() {
        SkyMeConfig config = SkyMeConfigManager.get();
        Preset preset = new Preset();
        // Copied through Gson so the preset shares no HudPosition or HudLayout objects with the
        // live config. LinkedHashMap keeps the entry order.
        preset.hud = deepCopy(config.hud, new TypeToken<LinkedHashMap<String, SkyMeConfig.HudPosition>>() {});
        preset.layouts = deepCopy(config.hudLayouts.layouts, new TypeToken<LinkedHashMap<String, SkyMeConfig.HudLayout>>() {});
        preset.hidden = new LinkedHashSet<>(config.hudHidden);
        preset.layerOrder = new ArrayList<>(config.hudLayerOrder);
        return preset;
    }

    /** Throws the live HUD away, and builds it out of {@code preset}. The preset becomes the config, so copy it first. */
    private static void apply(Preset preset) {
        fillNulls(preset);
        SkyMeConfig config = SkyMeConfigManager.get();
        // The config's collections are emptied and refilled in place rather than replaced.
        // Anything holding them sees the new contents.
        config.hud.clear();
        config.hud.putAll(preset.hud);
        config.hudLayouts.layouts.clear();
        config.hudLayouts.layouts.putAll(preset.layouts);
        config.hudHidden.clear();
        config.hudHidden.addAll(preset.hidden);
        config.hudLayerOrder.clear();
        config.hudLayerOrder.addAll(preset.layerOrder);
        HudLayers.invalidate();
        SkyMeConfigManager.save();
    }

    /** A preset, as a copy which isn't the saved one. Through Gson. */
    private static Preset copy(Preset preset) {
        Preset copy = GSON.fromJson(GSON.toJsonTree(preset), Preset.class);
        fillNulls(copy);
        return copy;
    }

    /** A deep copy of {@code value} as type {@code T}, through Gson. */
    private static <T> T deepCopy(Object value, TypeToken<T> type) {
        // This is a round trip through a JSON tree. Only what Gson serializes survives the copy.
        return GSON.fromJson(GSON.toJsonTree(value), type.getType());
    }

    /** Points this class at a different file, or back at the default one for {@code null}, and forgets what it had read. */
    public static void useFileForTesting(@Nullable Path file) {
        path = file != null ? file : FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("hud_presets.json");
        // Dropping the cache makes the next access read from the new path.
        store = null;
    }

    // </editor-fold>
}
