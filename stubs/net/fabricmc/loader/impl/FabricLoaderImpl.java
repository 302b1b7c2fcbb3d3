// Stand-in for Fabric Loader itself (library not available here): reads every fabric.mod.json on the class path and creates the mods' entrypoints.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    /** The game version the launcher plays; system property {@code skyme.minecraftVersion} overrides it. */
    private static final String GAME_VERSION = System.getProperty("skyme.minecraftVersion", "26.1");

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final Map<String, Object> entrypointInstances = new HashMap<>();
    private String[] launchArguments = new String[0];
    private boolean loaded;

    private FabricLoaderImpl() {
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : FabricLoaderImpl.class.getClassLoader();
    }

    public synchronized void setLaunchArguments(String[] arguments) {
        launchArguments = arguments.clone();
    }

    /** Reads the mods once: the game, Java and the loader built in, then every fabric.mod.json found. */
    private synchronized Map<String, Mod> mods() {
        if (loaded) return mods;
        loaded = true;
        builtin("minecraft", GAME_VERSION);
        builtin("java", System.getProperty("java.specification.version"));
        // A fixed version, unlike Fabric Loader, which reports its own release.
        builtin("fabricloader", "0.0.0+stand-in");
        try {
            // Only the class path is searched; Fabric Loader also loads mods from the mods folder
            // under the game folder, and jars nested inside them.
            Enumeration<URL> found = classLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) read(found.nextElement());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list fabric.mod.json files", e);
        }
        return mods;
    }

    private void builtin(String id, String version) {
        mods.put(id, new Mod(id, new StringVersion(version), List.of(), Map.of(), new Origin(ModOrigin.Kind.UNKNOWN, List.of())));
    }

    private void read(URL url) throws IOException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        if (mods.containsKey(id)) return; // the first copy on the class path wins
        Path root = rootOf(url);
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> values = new ArrayList<>();
                JsonArray array = entry.getValue().getAsJsonArray();
                for (JsonElement value : array) {
                    // Only the value is read: an entry's adapter field is ignored, and instantiate
                    // only calls a no-argument constructor, whereas Fabric Loader's default
                    // adapter also accepts Class::field and Class::method references.
                    values.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString());
                }
                entrypoints.put(entry.getKey(), values);
            }
        }
        String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
        mods.put(id, new Mod(id, new StringVersion(version), List.of(root), entrypoints,
                new Origin(ModOrigin.Kind.PATH, List.of(root))));
    }

    /** The folder holding fabric.mod.json, or the jar it sits in. */
    private static Path rootOf(URL url) throws IOException {
        try {
            if ("jar".equals(url.getProtocol())) {
                return Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            }
            return Path.of(url.toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IOException("Unreadable mod location " + url, e);
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    @Override
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Mod mod : mods().values()) {
            for (String className : mod.entrypoints.getOrDefault(key, List.of())) {
                Object instance = entrypointInstances.computeIfAbsent(className, FabricLoaderImpl::instantiate);
                if (!type.isInstance(instance)) {
                    throw new IllegalStateException("Entrypoint " + className + " of " + mod.id + " is not a " + type.getName());
                }
                result.add(type.cast(instance));
            }
        }
        return result;
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className, true, classLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Fabric Loader wraps such failures in its EntrypointException instead.
            throw new IllegalStateException("Could not create entrypoint " + className, e);
        }
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public Path getGameDir() {
        String configured = System.getProperty("skyme.runDir");
        Path dir = (configured != null && !configured.isBlank() ? Path.of(configured) : Path.of("run")).toAbsolutePath().normalize();
        return createDirectories(dir);
    }

    @Override
    public Path getConfigDir() {
        return createDirectories(getGameDir().resolve("config"));
    }

    private static Path createDirectories(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create " + dir, e);
        }
    }

    @Override
    public synchronized String[] getLaunchArguments(boolean sanitize) {
        return launchArguments.clone();
    }

    private record Mod(String id, Version version, List<Path> roots,
            Map<String, List<String>> entrypoints, ModOrigin origin) implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public ModOrigin getOrigin() {
            return origin;
        }

        @Override
        public Optional<Path> findPath(String file) {
            for (Path root : roots) {
                Path base = root;
                if (Files.isRegularFile(root)) {
                    try {
                        FileSystem jar = FileSystems.newFileSystem(root);
                        base = jar.getPath("/");
                    } catch (IOException e) {
                        continue;
                    }
                }
                Path candidate = base.resolve(file);
                if (Files.exists(candidate)) return Optional.of(candidate);
            }
            return Optional.empty();
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return version;
        }
    }

    private record Origin(ModOrigin.Kind kind, List<Path> paths) implements ModOrigin {
        @Override
        public ModOrigin.Kind getKind() {
            return kind;
        }

        @Override
        public List<Path> getPaths() {
            if (kind != ModOrigin.Kind.PATH) throw new UnsupportedOperationException("Origin " + kind + " has no paths");
            return paths;
        }
    }

    /** A version as written in fabric.mod.json. */
    private record StringVersion(String text) implements Version {
        @Override
        public String getFriendlyString() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
