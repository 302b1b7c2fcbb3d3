// Stand-in for the game's Language (game not available here): translations read from every assets/*/lang/en_us.json the class loaders see, over plain English for the game's own keys the mod shows and item, block and entity names made from their ids.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    /** The game's own English texts for the keys the mod passes; the game's lang files are not here. */
    private static final Map<String, String> GAME_TEXTS = Map.ofEntries(
            Map.entry("gui.done", "Done"), Map.entry("gui.cancel", "Cancel"), Map.entry("gui.back", "Back"),
            Map.entry("gui.yes", "Yes"), Map.entry("gui.no", "No"), Map.entry("gui.proceed", "Proceed"),
            Map.entry("gui.advancements", "Advancements"), Map.entry("gui.stats", "Statistics"),
            Map.entry("options.on", "ON"), Map.entry("options.off", "OFF"),
            Map.entry("options.sounds.title", "Music & Sound Options"),
            Map.entry("options.skinCustomisation.title", "Skin Customization"),
            Map.entry("selectWorld.search", "search for worlds"), Map.entry("menu.multiplayer", "Multiplayer"),
            Map.entry("controls.resetAll", "Reset Keys"), Map.entry("controls.reset", "Reset"),
            Map.entry("controls.keybinds.title", "Key Binds"),
            Map.entry("key.category.minecraft.movement", "Movement"), Map.entry("key.category.minecraft.gameplay", "Gameplay"),
            Map.entry("key.category.minecraft.inventory", "Inventory"), Map.entry("key.category.minecraft.multiplayer", "Multiplayer"),
            Map.entry("key.category.minecraft.misc", "Miscellaneous"),
            Map.entry("container.inventory", "Inventory"), Map.entry("container.crafting", "Crafting"),
            Map.entry("sign.edit", "Edit Sign Message"), Map.entry("screenshot.failure", "Couldn't save screenshot: %s"),
            Map.entry("recipe.toast.title", "New Recipes Unlocked!"), Map.entry("narrator.screen.title", "Title Screen"),
            Map.entry("narration.edit_box", "Edit box: %s"), Map.entry("connect.connecting", "Connecting to the server..."),
            Map.entry("chat_screen.title", "Chat screen"), Map.entry("chat.editBox", "chat"),
            Map.entry("enchantment.level.1", "I"), Map.entry("enchantment.level.2", "II"), Map.entry("enchantment.level.3", "III"),
            Map.entry("enchantment.level.4", "IV"), Map.entry("enchantment.level.5", "V"), Map.entry("enchantment.level.6", "VI"),
            Map.entry("enchantment.level.7", "VII"), Map.entry("enchantment.level.8", "VIII"), Map.entry("enchantment.level.9", "IX"),
            Map.entry("enchantment.level.10", "X"),
            Map.entry("color.minecraft.white", "White"), Map.entry("color.minecraft.orange", "Orange"),
            Map.entry("color.minecraft.magenta", "Magenta"), Map.entry("color.minecraft.light_blue", "Light Blue"),
            Map.entry("color.minecraft.yellow", "Yellow"), Map.entry("color.minecraft.lime", "Lime"),
            Map.entry("color.minecraft.pink", "Pink"), Map.entry("color.minecraft.gray", "Gray"),
            Map.entry("color.minecraft.light_gray", "Light Gray"), Map.entry("color.minecraft.cyan", "Cyan"),
            Map.entry("color.minecraft.purple", "Purple"), Map.entry("color.minecraft.blue", "Blue"),
            Map.entry("color.minecraft.brown", "Brown"), Map.entry("color.minecraft.green", "Green"),
            Map.entry("color.minecraft.red", "Red"), Map.entry("color.minecraft.black", "Black"),
            Map.entry("key.keyboard.unknown", "Not Bound"), Map.entry("key.keyboard.space", "Space"), Map.entry("key.keyboard.tab", "Tab"),
            Map.entry("key.keyboard.enter", "Enter"), Map.entry("key.keyboard.escape", "Escape"),
            Map.entry("key.keyboard.left.shift", "Left Shift"), Map.entry("key.keyboard.left.control", "Left Control"),
            Map.entry("key.keyboard.left.alt", "Left Alt"), Map.entry("key.keyboard.up", "Up Arrow"), Map.entry("key.keyboard.down", "Down Arrow"),
            Map.entry("key.keyboard.left", "Left Arrow"), Map.entry("key.keyboard.right", "Right Arrow"),
            Map.entry("key.mouse.left", "Left Button"), Map.entry("key.mouse.right", "Right Button"),
            Map.entry("key.mouse.middle", "Middle Button"), Map.entry("key.mouse", "Button %1$s"));

    private static final Language INSTANCE = loadDefault();

    public static Language getInstance() {
        return INSTANCE;
    }

    /**
     * The game texts, then every assets/<namespace>/lang/en_us.json found through the class loaders
     * (folders and jars) and the class path.
     */
    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>(GAME_TEXTS);
        for (int f = 1; f <= 25; f++) table.put("key.keyboard.f" + f, "F" + f);
        Set<String> roots = new LinkedHashSet<>();
        for (ClassLoader loader : new ClassLoader[] {Thread.currentThread().getContextClassLoader(), Language.class.getClassLoader()}) {
            if (loader == null) {
                continue;
            }
            try {
                Enumeration<URL> urls = loader.getResources("assets");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if (url.getProtocol().equals("file")) {
                        roots.add(Path.of(url.toURI()).getParent().toString());
                    } else if (url.getProtocol().equals("jar")) {
                        roots.add(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()).toString());
                    }
                }
            } catch (IOException | java.net.URISyntaxException | RuntimeException e) {
                // A loader that cannot list its resources adds no roots.
            }
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(Path.of(entry).toAbsolutePath().toString());
            }
        }
        Set<Path> seen = new LinkedHashSet<>();
        for (String entry : roots) {
            Path root = Path.of(entry).toAbsolutePath().normalize();
            if (!seen.add(root)) {
                continue;
            }
            try {
                if (Files.isDirectory(root)) {
                    Path assets = root.resolve("assets");
                    if (Files.isDirectory(assets)) {
                        try (Stream<Path> namespaces = Files.list(assets)) {
                            for (Path namespace : namespaces.toList()) {
                                Path file = namespace.resolve("lang/en_us.json");
                                if (Files.isRegularFile(file)) {
                                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                                        read(reader, table);
                                    }
                                }
                            }
                        }
                    }
                } else if (Files.isRegularFile(root) && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry jarEntry = entries.nextElement();
                            String name = jarEntry.getName();
                            if (name.startsWith("assets/") && name.endsWith("/lang/en_us.json")
                                    && name.chars().filter(c -> c == '/').count() == 3) {
                                try (InputStream in = jar.getInputStream(jarEntry)) {
                                    read(new InputStreamReader(in, StandardCharsets.UTF_8), table);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable class path entry holds no translations.
            }
        }
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                String text = table.get(key);
                // When a key has no text and the fallback is the key itself, keys under
                // item.minecraft., block.minecraft. or entity.minecraft. get a name built from
                // their id: block.minecraft.oak_planks gives "Oak Planks", where the game would
                // return the key. A fallback that differs from the key is returned as the game
                // does.
                return text != null ? text : key.equals(fallback) ? gameName(key, fallback) : fallback;
            }

            @Override
            public boolean has(String key) {
                // True also for any item.minecraft., block.minecraft. or entity.minecraft. key
                // with something after the prefix, such as item.minecraft.stick, even when no file
                // holds it; the game's has is true only for keys in its loaded table.
                return table.containsKey(key) || !gameName(key, key).equals(key);
            }
        };
    }

    /** The game's item, block and entity names read like their ids: item.minecraft.diamond_sword is "Diamond Sword". */
    private static String gameName(String key, String fallback) {
        for (String prefix : new String[] {"item.minecraft.", "block.minecraft.", "entity.minecraft."}) {
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                StringBuilder name = new StringBuilder();
                for (String word : key.substring(prefix.length()).split("_")) {
                    if (!word.isEmpty()) {
                        name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                    }
                }
                return name.toString();
            }
        }
        return fallback;
    }

    private static void read(Reader reader, Map<String, String> table) {
        JsonElement root = JsonParser.parseReader(reader);
        if (root instanceof JsonObject object) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    // Values are kept as written, unlike the game, which rewrites %d and %f style
                    // specifiers into %s when it loads a lang file; non-primitive values are
                    // skipped here.
                    table.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract boolean has(String key);

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return FormattedCharSequence.fromText(text);
    }
}
