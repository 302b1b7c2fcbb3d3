package dev.altevo.skyme.features.misc.profileviewer.modern.mining;

import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Item stacks for the Mining tab, resolved from the NEU-REPO item database with vanilla items as
 * fallbacks while the repo has no entry. Resolved stacks are cached and revalidated against
 * {@link NeuItemStacks#generation()}, so a repo (re)load swaps in the current item. Powder icons:
 * mithril = PRISMARINE_CRYSTALS, gemstone = pink dye, glacite = PACKED_ICE as fallbacks. */
final class MiningIcons {
    /** Skull texture for the Gold Essence item, used without the repo. */
    static final ItemStack GOLD_ESSENCE = ProfileViewerUtils.createSkull(
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzg4MTY2MDYyNjA3NzliMjNlZDE1Zjg3YzU2YzkzMjI0MGRiNzQ1Zjg2ZjY4M2QxZjRkZWI4M2E0YTEyNWZhN2IifX19");

    /**
     * Keyed by id plus fallback, so each pair shares one Repo and its resolved stack across all
     * callers.
     */
    private static final Map<String, Repo> CACHE = new ConcurrentHashMap<>();

    private MiningIcons() {
    }

    static Supplier<ItemStack> repo(String id, Item fallback) {
        // The fallback stack is built once per key, so every miss returns the same instance.
        return CACHE.computeIfAbsent(id + "|" + fallback, key -> new Repo(id, new ItemStack(fallback)));
    }

    static Supplier<ItemStack> vanilla(Item item) {
        ItemStack stack = new ItemStack(item);
        // Returns the same stack on every call and never consults the repo.
        return () -> stack;
    }

    /** Resolved powder icon for powder {@code idx} (0 mithril, 1 gemstone, otherwise glacite). */
    static Supplier<ItemStack> powder(int idx) {
        return switch (idx) {
            case 0 -> repo("SKYBLOCK_POWDER_MITHRIL", Items.PRISMARINE_CRYSTALS);
            case 1 -> repo("SKYBLOCK_POWDER_GEMSTONE", Items.DYE.pink());
            default -> repo("SKYBLOCK_POWDER_GLACITE", Items.PACKED_ICE);
        };
    }

    /** Resolved essence icon for the given essence type; unknown types get glowstone dust. */
    static Supplier<ItemStack> essence(String type) {
        return switch (type) {
            // Always the fixed skull; Gold Essence never goes through a repo lookup.
            case "GOLD" -> () -> GOLD_ESSENCE;
            case "DIAMOND" -> repo("ESSENCE_DIAMOND", Items.DIAMOND);
            case "ICE" -> repo("ESSENCE_ICE", Items.ICE);
            case "CRIMSON" -> repo("ESSENCE_CRIMSON", Items.NETHER_WART);
            case "FOSSIL" -> repo("ESSENCE_FOSSIL", Items.BONE);
            default -> vanilla(Items.GLOWSTONE_DUST);
        };
    }

    /** Cached repo lookup with a fallback stack, revalidated against {@link NeuItemStacks#generation()}. */
    private static final class Repo implements Supplier<ItemStack> {
        private final String id;
        private final ItemStack fallback;
        private volatile ItemStack found;
        private volatile int foundGeneration;

        Repo(String id, ItemStack fallback) {
            this.id = id;
            this.fallback = fallback;
        }

        @Override
        public ItemStack get() {
            int generation = NeuItemStacks.generation();
            ItemStack cached = found;
            // A hit needs a stack resolved in the current generation; a repo reload changes the
            // generation, so the next call looks the id up again.
            if (cached != null && foundGeneration == generation) return cached;
            ItemStack resolved = NeuItemStacks.getItemStack(id);
            // On a missing entry the cache is cleared, so every call retries the lookup and shows
            // the fallback until the repo has the item.
            if (resolved == null) {
                found = null;
                return fallback;
            }
            // The generation is written before the stack, so a reader that sees the new stack also
            // sees its matching generation.
            foundGeneration = generation;
            found = resolved;
            return resolved;
        }
    }
}
