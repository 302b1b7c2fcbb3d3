package dev.altevo.skyme.features.misc.profileviewer.modern.misc;

import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Item visuals for the Misc tab: static essence skulls and repo item models, cached per SkyBlock
 * item id with the repo item generation checked so stale repo items are discarded.
 */
final class MiscIcons {

    /**
     * Static helpers only; never instantiated.
     */
    private MiscIcons() {
    }

    // Texture hashes for the essence skulls; unknown types fall back to a nether star.
    private static final Map<String, String> ESSENCE_SKINS = Map.ofEntries(
            Map.entry("CRIMSON", "67c41930f8ff0f2b0430e169ae5f38e984df1244215705c6f173862844543e9d"),
            Map.entry("DIAMOND", "964f25cfff754f287a9838d8efe03998073c22df7a9d3025c425e3ed7ff52c20"),
            Map.entry("DRAGON", "33ff416aa8bec1665b92701fbe68a4effff3d06ed9147454fa77712dd6079b33"),
            Map.entry("FOREST", "e019ece125ec79f95178e1af4da2a8b982de71ed42c31cac4b1d2f665355df5a"),
            Map.entry("FOSSIL", "93a1b830399ab432a5178fdaf3939b24bf25c724a66be947296c503352bc380d"),
            Map.entry("GOLD", "8816606260779b23ed15f87c56c932240db745f86f683d1f4deb83a4a125fa7b"),
            Map.entry("ICE", "ddba642efffa13ec3730eafc5914ab68115c1f998803f74452e2e0cd26af0b8"),
            Map.entry("SAFARI", "2d9eb19536a482fdffba3dcd89dcbbd5daa94180d69e156d052061e376373aea"),
            Map.entry("SPIDER", "16617131250e578333a441fdf4a5b8c62163640a9d06cd67db89031d03accf6"),
            Map.entry("SUN_GECKO", "acb5e9e5c977ee2f9c6de82d83fdd88c1172fa0e72d2889096bdae32e683dcbd"),
            Map.entry("UNDEAD", "71d7c816fc8c636d7f50a93a0ba7aaeff06c96a561645e9eb1bef391655c531"),
            Map.entry("WITHER", "c4db4adfa9bf48ff5d41707ae34ea78bd2371659fcd8cd8934749af4cce9b")
    );

    private static final Identifier MISSING_MODEL_PROBE =
            Identifier.fromNamespaceAndPath("skyme", "pv_misc_missing_model_probe");

    /**
     * Holds "essence:" entries, which are never evicted, and "item:" entries, which are dropped
     * whenever the repo generation changes.
     */
    private static final Map<String, ItemStack> CACHE = new ConcurrentHashMap<>();
    /**
     * Repo generation seen on the last repo() call.
     */
    private static volatile int generation = -1;

    static ItemStack essence(String type) {
        String upper = type.toUpperCase(Locale.ROOT);
        // The key is uppercased, so "wither" and "WITHER" share one entry. Unknown types cache
        // their nether star too.
        return CACHE.computeIfAbsent("essence:" + upper, key -> {
            String hash = ESSENCE_SKINS.get(upper);
            return hash != null
                    ? ProfileViewerUtils.createSkull(skin(hash))
                    : new ItemStack(Items.NETHER_STAR);
        });
    }

    /**
     * The repo item model for a SkyBlock item id (e.g. {@code PET_SKIN_DIVANS_WEAKNESS}), or
     * {@code fallback} when the id is unknown.
     */
    static ItemStack repo(String itemId, ItemStack fallback) {
        // The generation check runs before the lookup so a stack built from an older repo load is
        // never returned.
        int gen = NeuItemStacks.generation();
        if (gen != generation) {
            generation = gen;
            CACHE.keySet().removeIf(key -> key.startsWith("item:"));
        }
        ItemStack cached = CACHE.get("item:" + itemId);
        if (cached != null) {
            return cached;
        }

        ItemStack stack = NeuItemStacks.getItemStack(itemId);
        // A null or empty repo stack is not cached, so the repo is asked again on the next call.
        if (stack == null || stack.isEmpty()) {
            return fallback;
        }
        // Newer SkyBlock ids can reference models the client lacks; fall back instead of asking
        // the renderer for a missing model identifier.
        Identifier itemModel = stack.get(DataComponents.ITEM_MODEL);
        if (itemModel != null && !modelExists(itemModel)) {
            // The fallback from this call is what gets cached, so later calls for this id return
            // it until the generation changes.
            stack = fallback;
        }
        CACHE.put("item:" + itemId, stack);
        return stack;
    }

    private static boolean modelExists(Identifier id) {
        try {
            ModelManager manager = Minecraft.getInstance().getModelManager();
            // The probe id names no real model and resolves to the manager's missing-model result.
            // The same instance means id is missing too.
            return manager.getItemModel(id) != manager.getItemModel(MISSING_MODEL_PROBE);
        } catch (Exception ignored) {
            // Any failure during the lookup counts as a missing model.
            return false;
        }
    }

    private static String skin(String textureHash) {
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"https://textures.minecraft.net/texture/" + textureHash + "\"}}}";
        // A skull skin value is the Base64 of this textures JSON.
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
