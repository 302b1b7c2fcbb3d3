/*
 * Collects every cape entry the picker can show and resolves texture keys into image bytes. load
 * reads the bundled JSON and a cached file of officials added later into three lists, and all()
 * merges those with OwnedCapes and CapeStore entries. The lists are published as immutable copies
 * in volatile fields, so readers on other threads see either the old list or the new one. texture
 * hands a loader to CapeTextures, which gets bytes from a resource, a local file, or the Mojang or
 * community download cache.
 */
package dev.altevo.skyme.features.capes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Every cape the picker knows: the bundled catalogue (assets/skyme/capes/catalog.json: built-in,
 * official and community capes), official capes found later (kept in the cache), the account's
 * own Mojang capes and the player's stored capes. Textures load by key:
 * "builtin:&lt;id&gt;" (bundled PNG), "mojang:&lt;hash&gt;" (Mojang texture server, cached),
 * "community:&lt;card&gt;:&lt;sha256&gt;" (community library, cached) and "file:&lt;path&gt;".
 */
public final class CapeCatalog {
    /**
     * Lower-case hex only, exactly 64 characters.
     */
    public static final Pattern SHA256 = Pattern.compile("^[0-9a-f]{64}$");
    /**
     * Captures a lower-case hex hash of 16 to 64 characters from an http or https texture address.
     * Nothing may come before or after it.
     */
    private static final Pattern MOJANG_URL = Pattern.compile("^https?://textures\\.minecraft\\.net/texture/([0-9a-f]{16,64})$");
    private static final String CATALOG = "/assets/skyme/capes/catalog.json";
    private static final String MOJANG_TEXTURES = "https://textures.minecraft.net/texture/";
    /**
     * The download size limit is 8 MiB, passed to CapeHttp.get.
     */
    private static final int MAX_TEXTURE_BYTES = 8 * 1024 * 1024;

    /** Which part of the picker a cape belongs to. */
    public enum Group { OWNED, OFFICIAL, OPTIFINE, STATIC, ANIMATED, COMMUNITY, UPLOADED_STATIC, UPLOADED_ANIMATED, LIBRARY }

    /**
     * One cape: its reference, group, shown name, detail (theme, state or creator), whether it is
     * animated, the texture key, ticks per frame, and where its image came from (if online).
     */
    public record Entry(CapeRef ref, Group group, String name, String detail, boolean animated,
                        String textureKey, int frametime, @Nullable String source) {
    }

    /**
     * These are replaced as whole immutable lists, never changed in place.
     */
    private static volatile List<Entry> builtin = List.of();
    private static volatile List<Entry> official = List.of();
    private static volatile List<Entry> community = List.of();

    private CapeCatalog() {
    }

    /** Reads the bundled catalogue and the official capes found since. */
    public static void load() {
        // The lists are filled locally and published only at the end, so readers never see them
        // half built.
        List<Entry> builtinOut = new ArrayList<>();
        List<Entry> officialOut = new ArrayList<>();
        List<Entry> communityOut = new ArrayList<>();
        try (InputStream in = CapeCatalog.class.getResourceAsStream(CATALOG)) {
            // A missing resource just leaves the bundled lists empty.
            if (in != null) {
                JsonObject root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                read(root, "builtin", CapeRef.BUILTIN, builtinOut);
                read(root, "official", CapeRef.OFFICIAL, officialOut);
                read(root, "community", CapeRef.COMMUNITY, communityOut);
            }
        } catch (IOException | RuntimeException e) {
            SkyMe.LOGGER.warn("[SkyMe] Capes: the bundled catalogue could not be read", e);
        }
        // Officials added at runtime are appended after the bundled ones.
        Path added = cacheDir().resolve("official-added.json");
        if (Files.isRegularFile(added)) {
            try {
                read(JsonParser.parseString(Files.readString(added, StandardCharsets.UTF_8)).getAsJsonObject(), "official", CapeRef.OFFICIAL, officialOut);
            } catch (IOException | RuntimeException e) {
                SkyMe.LOGGER.warn("[SkyMe] Capes: {} could not be read", added, e);
            }
        }
        builtin = List.copyOf(builtinOut);
        official = List.copyOf(officialOut);
        community = List.copyOf(communityOut);
    }

    private static void read(JsonObject root, String key, String kind, List<Entry> out) {
        // A missing key, or one that is not an array, adds nothing.
        if (!root.has(key) || !root.get(key).isJsonArray()) {
            return;
        }
        for (JsonElement element : root.getAsJsonArray(key)) {
            try {
                JsonObject cape = element.getAsJsonObject();
                String id = cape.get("id").getAsString();
                String detail = cape.has("detail") ? cape.get("detail").getAsString() : "";
                boolean animated = cape.has("animated") && cape.get("animated").getAsBoolean();
                // Official and community capes get a fixed group. Other kinds take "group" by enum
                // constant name, or otherwise ANIMATED or STATIC from the animated flag. An
                // unknown group name throws and the cape is skipped.
                Group group = switch (kind) {
                    case CapeRef.OFFICIAL -> Group.OFFICIAL;
                    case CapeRef.COMMUNITY -> Group.COMMUNITY;
                    default -> cape.has("group") ? Group.valueOf(cape.get("group").getAsString()) : animated ? Group.ANIMATED : Group.STATIC;
                };
                // Without a "texture" field, the key points at the bundled PNG named after the id.
                String textureKey = cape.has("texture") ? cape.get("texture").getAsString() : "builtin:" + id;
                String source = cape.has("url") ? cape.get("url").getAsString() : null;
                // A given frametime goes through CapeStore.clampFrametime. Without one, the
                // default is used.
                int frametime = cape.has("frametime") ? CapeStore.clampFrametime(cape.get("frametime").getAsInt()) : CapeImages.DEFAULT_FRAMETIME;
                // The id doubles as the shown name when "name" is absent.
                out.add(new Entry(new CapeRef(kind, id), group, cape.has("name") ? cape.get("name").getAsString() : id,
                        detail, animated, textureKey, frametime, source));
            } catch (RuntimeException ignored) {
                // A malformed cape is skipped; the rest still load.
            }
        }
    }

    public static List<Entry> builtin() {
        return builtin;
    }

    public static List<Entry> official() {
        return official;
    }

    public static List<Entry> community() {
        return community;
    }

    /** Every known cape: owned, official, built-in, community, then the player's stored capes. */
    public static List<Entry> all() {
        // A new list is built on every call. Owned capes come first, so find returns an owned
        // entry ahead of any other with an equal ref.
        List<Entry> all = new ArrayList<>(OwnedCapes.entries());
        all.addAll(official);
        all.addAll(builtin);
        all.addAll(community);
        all.addAll(CapeStore.entries());
        return all;
    }

    /** The cape a reference points to, or null (also for "none"). */
    public static @Nullable Entry find(CapeRef ref) {
        // Null and the none reference both give null without scanning.
        if (ref == null || ref.isNone()) {
            return null;
        }
        // This is a linear scan over a freshly merged list, and the first equal ref wins.
        for (Entry entry : all()) {
            if (entry.ref().equals(ref)) {
                return entry;
            }
        }
        return null;
    }

    /** Texture hashes of the official capes. */
    public static List<String> officialHashes() {
        List<String> hashes = new ArrayList<>();
        for (Entry entry : official) {
            // Only entries with a "mojang:" key have a hash. Other official keys are ignored.
            if (entry.textureKey().startsWith("mojang:")) {
                hashes.add(entry.textureKey().substring("mojang:".length()));
            }
        }
        return hashes;
    }

    /** The texture hash of a Mojang texture address, or null for any other address. */
    public static @Nullable String mojangHash(String url) {
        // Surrounding whitespace is removed before the full match.
        Matcher matcher = MOJANG_URL.matcher(url.strip());
        return matcher.matches() ? matcher.group(1) : null;
    }

    /** Adds an official cape found online (kept across launches); the NameMC page is its source. */
    public static synchronized void addNewOfficial(String id, String name, String url, @Nullable String namemc) {
        // The call does nothing when the address is not a Mojang texture or its hash is already in
        // the official list.
        String hash = mojangHash(url);
        if (hash == null || officialHashes().contains(hash)) {
            return;
        }
        Path added = cacheDir().resolve("official-added.json");
        JsonObject root = new JsonObject();
        try {
            // The existing file is read first so the new cape is appended to it. A read, parse or
            // write failure is only logged.
            if (Files.isRegularFile(added)) {
                root = JsonParser.parseString(Files.readString(added, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonArray list = root.has("official") ? root.getAsJsonArray("official") : new JsonArray();
            JsonObject cape = new JsonObject();
            cape.addProperty("id", id);
            cape.addProperty("name", name);
            cape.addProperty("texture", "mojang:" + hash);
            if (namemc != null) cape.addProperty("url", namemc);
            list.add(cape);
            root.add("official", list);
            writeCache(added, root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            SkyMe.LOGGER.warn("[SkyMe] Capes: could not keep the new official cape {}", id, e);
        }
        // The in-memory list is updated even when writing the file failed, so the cape shows for
        // this session regardless.
        List<Entry> updated = new ArrayList<>(official);
        updated.add(new Entry(new CapeRef(CapeRef.OFFICIAL, id), Group.OFFICIAL, name, "", false, "mojang:" + hash,
                CapeImages.DEFAULT_FRAMETIME, namemc));
        // A new list is built and published, never appended to in place. Because the method is
        // synchronized, two concurrent adds cannot lose each other's entry.
        official = List.copyOf(updated);
    }

    /** Where downloaded cape images are kept. */
    public static Path cacheDir() {
        return CapeStore.root().resolve("cache");
    }

    /** Writes a file through a temporary file, so a reader never sees half of it. */
    public static void writeCache(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file sits next to the target, named after it with ".tmp", so the move
        // stays within one directory.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temp, data);
        // REPLACE_EXISTING lets a newer download overwrite an older cached copy.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static CapeTextures.@Nullable Loaded texture(Entry entry) {
        return texture(entry.textureKey(), entry.frametime());
    }

    /** The texture for a key, loading it in the background on first use (null until loaded or on failure). */
    public static CapeTextures.@Nullable Loaded texture(String key, int frametime) {
        // The loader runs inside CapeTextures.get. Missing bytes or a PNG that
        // CapeImages.readCapePng rejects are thrown as IOException.
        return CapeTextures.get(key, () -> {
            byte[] bytes = bytesOf(key);
            if (bytes == null) {
                throw new IOException("no image for " + key);
            }
            List<java.awt.image.BufferedImage> frames = CapeImages.readCapePng(bytes);
            if (frames == null) {
                throw new IOException("not a cape image: " + key);
            }
            // The frametime is clamped again, because callers can pass any int.
            return new CapeImages.Animation(frames, CapeStore.clampFrametime(frametime));
        });
    }

    private static byte @Nullable [] bytesOf(String key) throws IOException {
        if (key.startsWith("builtin:")) {
            String id = key.substring("builtin:".length());
            // The id must match CapeRef.ID before it is put into the resource path.
            if (!CapeRef.ID.matcher(id).matches()) return null;
            try (InputStream in = CapeCatalog.class.getResourceAsStream("/assets/skyme/capes/" + id + ".png")) {
                return in == null ? null : in.readAllBytes();
            }
        }
        if (key.startsWith("file:")) {
            Path file = Path.of(key.substring("file:".length()));
            // A file key reads the path as given. A missing file gives null.
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        if (key.startsWith("mojang:")) {
            String hash = key.substring("mojang:".length());
            // The hash is checked again because keys can come from the cache file. Only 16 to 64
            // lower-case hex characters are accepted before the hash goes into a file name or an
            // address.
            if (!hash.matches("[0-9a-f]{16,64}")) return null;
            Path cached = cacheDir().resolve("mojang_" + hash + ".png");
            // A cached copy avoids the download entirely.
            if (Files.isRegularFile(cached)) return Files.readAllBytes(cached);
            CapeHttp.Response response = CapeHttp.get(MOJANG_TEXTURES + hash, MAX_TEXTURE_BYTES);
            // A failed response gives null, which the loader turns into an IOException.
            if (!response.ok()) return null;
            // The body is cached before it is returned, so the next launch reads it from disk.
            writeCache(cached, response.body());
            return response.body();
        }
        if (key.startsWith("community:")) {
            String[] parts = key.substring("community:".length()).split(":");
            // The key must split into exactly two parts: card and sha256.
            if (parts.length != 2) return null;
            Path cached = cacheDir().resolve("skinmc_" + parts[0] + ".png");
            // The card is parsed as a long, so a non-numeric card throws NumberFormatException.
            byte[] png = Files.isRegularFile(cached) ? Files.readAllBytes(cached) : SkinMcLibrary.download(Long.parseLong(parts[0]));
            // The sha256 check covers both cached and downloaded bytes. A mismatch gives null.
            return png != null && CapeImages.sha256(png).equals(parts[1]) ? png : null;
        }
        return null;
    }
}
