// Stand-in for the game's Language (game not available here): translations read from every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    private static final Language INSTANCE = loadDefault();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** Reads every en_us.json under assets/<namespace>/lang/ in the class path's folders and jars. */
    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) {
                continue;
            }
            Path root = Path.of(entry);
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
                return table.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return table.containsKey(key);
            }
        };
    }

    private static void read(Reader reader, Map<String, String> table) {
        JsonElement root = JsonParser.parseReader(reader);
        if (root instanceof JsonObject object) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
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
