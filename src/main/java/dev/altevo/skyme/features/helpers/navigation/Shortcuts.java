/*
 * Loads the shortcut maps through NavigationData and applies them. modifyCommand rewrites an
 * outgoing command: first a whole-command alias, then word-by-word argument replacement.
 * setKeyPressed keeps the names of held keys in a shared set, and onKeyPressed checks that set
 * against every key-binding entry. init must run first; until the data has loaded, both paths
 * leave things unchanged, and config flags gate each of them.
 */
package dev.altevo.skyme.features.helpers.navigation;

import dev.altevo.skyme.util.Scheduler;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

/**
 * Command and key shortcuts, kept in {@code config/skyme/shortcuts.json} as three maps: "commands"
 * (a whole command alias, "/s" → "/skyblock"), "commandArgs" (a word replaced anywhere in a command)
 * and "keyBindings" (key names joined by "+" → the command they run when all are held).
 */
public final class Shortcuts {
    public static final String COMMANDS = "commands";
    public static final String COMMAND_ARGS = "commandArgs";
    public static final String KEY_BINDINGS = "keyBindings";

    /**
     * Each section name maps to its own map of shortcut to replacement.
     */
    private static final Codec<Map<String, Map<String, String>>> CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.STRING));
    static final NavigationData<Map<String, Map<String, String>>> DATA = new NavigationData<>("shortcuts.json", CODEC, defaults());
    /**
     * Names of the keys held now, from Key.getName; only setKeyPressed changes this set.
     */
    private static final Set<String> PRESSED = new HashSet<>();

    private Shortcuts() {
    }

    /**
     * Builds fresh, insertion-ordered maps on each call, so every caller gets its own mutable
     * copy.
     */
    static Map<String, Map<String, String>> defaults() {
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        map.put(COMMANDS, new LinkedHashMap<>());
        map.put(COMMAND_ARGS, new LinkedHashMap<>());
        map.put(KEY_BINDINGS, new LinkedHashMap<>());
        return map;
    }

    public static void init() {
        DATA.init();
        // The parsed maps may be read-only; the editor and section() need them mutable.
        Map<String, Map<String, String>> copy = defaults();
        // Sections read from the file overwrite the defaults. Sections the file lacks stay as
        // empty maps, and section names outside the three are copied over too.
        DATA.getData().forEach((section, entries) -> copy.put(section, new LinkedHashMap<>(entries)));
        DATA.setData(copy);
    }

    static NavigationConfig.Shortcuts config() {
        return NavigationFeatures.config().shortcuts;
    }

    /** One section of the shortcuts, never null. */
    public static Map<String, String> section(String name) {
        // computeIfAbsent stores a missing section in the data, which works only because init made
        // the map mutable.
        return DATA.getData().computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    /** The command (without its slash) with a matching alias and argument shortcuts applied. */
    public static String modifyCommand(String command) {
        if (!config().enableShortcuts || !DATA.isLoaded()) return command;
        String result = command;
        if (config().enableCommandShortcuts) {
            // Aliases are keyed with their slash: the command "s" is looked up as "/s", and a
            // replacement of "/skyblock" becomes "skyblock".
            String replaced = section(COMMANDS).get("/" + result);
            if (replaced != null) result = replaced.startsWith("/") ? replaced.substring(1) : replaced;
        }
        if (config().enableCommandArgShortcuts) {
            // Empty words from doubled spaces survive the split and rejoin, but String.split drops
            // trailing empty strings, so trailing spaces are lost.
            String[] words = result.split(" ");
            // Starts at 1 so the command word itself is never replaced; because this runs after
            // aliasing, it also rewrites arguments of the alias result. Example: with "d" →
            // "dungeon_hub", "warp d" becomes "warp dungeon_hub".
            for (int i = 1; i < words.length; i++) {
                String replaced = section(COMMAND_ARGS).get(words[i]);
                if (replaced != null) words[i] = replaced;
            }
            result = String.join(" ", words);
        }
        return result;
    }

    public static void setKeyPressed(InputConstants.Key key, boolean pressed) {
        if (pressed) PRESSED.add(key.getName());
        else PRESSED.remove(key.getName());
    }

    /** Runs the key shortcut whose keys are all held, the clicked key among them, outside any screen. */
    public static void onKeyPressed(InputConstants.Key key) {
        if (!config().enableShortcuts || !config().enableKeyBindingShortcuts || !DATA.isLoaded()) return;
        // Key shortcuts fire only when no screen is open.
        if (Minecraft.getInstance().gui.screen() != null) return;
        for (Map.Entry<String, String> entry : section(KEY_BINDINGS).entrySet()) {
            Set<String> keys = Set.of(entry.getKey().split("\\+"));
            // Example: entry "A+B" fires when B is pressed while A is held. A single-key entry
            // fires even if its key is not yet in PRESSED. Every matching entry runs, so one key
            // press can send several commands.
            if (keys.contains(key.getName()) && (PRESSED.containsAll(keys) || keys.size() == 1)) {
                String command = entry.getValue();
                Scheduler.sendCommand(command.startsWith("/") ? command.substring(1) : command);
            }
        }
    }
}
