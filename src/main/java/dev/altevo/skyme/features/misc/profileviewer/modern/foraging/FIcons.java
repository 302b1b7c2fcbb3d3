/*
 * Supplies the ItemStacks used as Foraging card icons. repo hands out one shared supplier per item
 * ID and fallback that looks the item up in NeuItemStacks lazily, keeps the result until the
 * repository generation changes, and returns the vanilla fallback while the item is missing.
 * vanilla and skull resolve each key once and cache the stack for good. All three caches are
 * ConcurrentHashMaps populated through computeIfAbsent.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import com.google.gson.JsonParser;

import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Icons for the Foraging cards: repository items from {@link NeuItemStacks}
 * looked up by item ID with vanilla fallbacks, plus cached vanilla items and
 * textured heads.
 */
final class FIcons {

    /**
     * Keyed by "itemId|fallback", so the same ID with a different fallback gets its own supplier.
     */
    private static final Map<String, Supplier<ItemStack>> REPO = new ConcurrentHashMap<>();
    private static final Map<String, ItemStack> VANILLA = new ConcurrentHashMap<>();
    private static final Map<String, ItemStack> SKULLS = new ConcurrentHashMap<>();

    /**
     * These only create suppliers; no repository lookup happens until get is called.
     */
    static final Supplier<ItemStack> FIG = repo("FIG_LOG", Items.STRIPPED_JUNGLE_LOG);
    static final Supplier<ItemStack> MANGROVE = repo("MANGROVE_LOG", Items.MANGROVE_LOG);
    static final Supplier<ItemStack> HELIX = repo("HELIX_LOG", Items.WARPED_STEM);
    static final Supplier<ItemStack> FOREST_ESSENCE = repo("ESSENCE_FOREST", Items.OAK_LEAVES);
    static final Supplier<ItemStack> SAFARI_ESSENCE = repo("ESSENCE_SAFARI", Items.SLIME_BALL);
    static final Supplier<ItemStack> HARP = repo("HARP", Items.NOTE_BLOCK);
    static final Supplier<ItemStack> TOOLKIT = repo("HUNTING_TOOLKIT", Items.LEAD);
    static final Supplier<ItemStack> AGATHA = repo("AGATHA_NPC", Items.SKELETON_SKULL);
    static final Supplier<ItemStack> HINA = repo("HINA_NPC", Items.SKELETON_SKULL);
    static final Supplier<ItemStack> MELODY = repo("MELODY_NPC", Items.SKELETON_SKULL);

    private FIcons() {
    }

    static Supplier<ItemStack> repo(final String itemId, final Item fallback) {
        // The fallback stack is built once per key and reused on every miss.
        return REPO.computeIfAbsent(itemId + "|" + fallback, key -> new Repo(itemId, new ItemStack(fallback)));
    }

    /** Looks the item up once, without caching. */
    static ItemStack now(final String itemId, final Item fallback) {
        // Queries the repository on every call and allocates a fresh fallback stack whenever the
        // item is absent.
        final ItemStack stack = NeuItemStacks.getItemStack(itemId);
        return stack != null ? stack : new ItemStack(fallback);
    }

    static Supplier<ItemStack> of(final ItemStack stack) {
        // Always returns the very same stack instance that was passed in.
        return () -> stack;
    }

    static Supplier<ItemStack> of(final Item item) {
        final ItemStack stack = new ItemStack(item);
        return () -> stack;
    }

    /** Resolves a vanilla item by id, falling back to a barrier. */
    static ItemStack vanilla(final String id) {
        return VANILLA.computeIfAbsent(id, key -> {
            // The ID is lower-cased before parsing; an ID that fails to parse becomes AIR, and any
            // AIR result is swapped for a barrier.
            final Identifier identifier = Identifier.tryParse(key.toLowerCase(Locale.ROOT));
            final Item item = identifier == null
                    ? Items.AIR : BuiltInRegistries.ITEM.getValue(identifier);
            return new ItemStack(item == Items.AIR ? Items.BARRIER : item);
        });
    }

    /** A player head wearing the given base64 texture, cached per texture. */
    static ItemStack skull(final String texture) {
        // Cached under the original texture string, while the skull itself is built from the
        // compacted payload.
        return SKULLS.computeIfAbsent(texture, t -> ProfileViewerUtils.createSkull(compact(t)));
    }

    /**
     * Re-encodes a head's base64 texture payload with only its skin URL;
     * returns the input unchanged when it cannot be parsed.
     */
    private static String compact(final String base64) {
        try {
            // Trailing '=' are stripped and padding is rebuilt to a multiple of 4, so payloads
            // with missing or surplus padding still decode; for example, 10 remaining characters
            // get (4 − 2) % 4 = 2 '='.
            final String stripped = base64.replaceAll("=+$", "");
            final String json = new String(Base64.getDecoder().decode(stripped + "=".repeat((4 - stripped.length() % 4) % 4)),
                    StandardCharsets.UTF_8);
            // Requires a textures.SKIN.url path; bad base64, bad JSON or any missing member throws
            // and the input is returned unchanged.
            final String url = JsonParser.parseString(json).getAsJsonObject()
                    .getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString();
            return Base64.getEncoder().encodeToString(
                    ("{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}").getBytes(StandardCharsets.UTF_8));
        } catch (final Exception ignored) {
            return base64;
        }
    }

    /**
     * A repository lookup that is resolved again whenever {@link NeuItemStacks}
     * reports a new generation.
     */
    private static final class Repo implements Supplier<ItemStack> {
        private final String id;
        private final ItemStack fallback;
        private volatile ItemStack found;
        private volatile int foundGeneration;

        Repo(final String id, final ItemStack fallback) {
            this.id = id;
            this.fallback = fallback;
        }

        @Override
        public ItemStack get() {
            // The generation is read before the lookup, so a stored stack is tagged with the
            // generation it was looked up under.
            final int generation = NeuItemStacks.generation();
            ItemStack current = this.found;
            // A cached stack is reused only while the repository generation is unchanged.
            if (current != null && this.foundGeneration == generation) {
                return current;
            }
            final ItemStack stack = NeuItemStacks.getItemStack(id);
            if (stack == null) {
                // Misses are not cached, so every later get retries the lookup until the item
                // appears.
                this.found = null; // not in the repository; use the fallback
                return fallback;
            }
            this.foundGeneration = generation;
            this.found = stack;
            return stack;
        }
    }
}
