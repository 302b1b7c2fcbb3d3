/*
 * Loads three bundled JSON resources from /assets/skyme/storage/ and turns them into preview data.
 * Container descriptors are parsed once, when the class initialises, into an unmodifiable map
 * keyed by storage type. Compactor definitions are kept as raw JSON and built into item stacks
 * only when asked for, then cached per id. The legacy id map is read on the first legacyItemStack
 * call. When a resource is missing or unreadable, read returns an empty object, so lookups fall
 * through to null or barrier defaults instead of failing.
 */
package dev.altevo.skyme.features.storage.backpackpreview;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

/**
 * Pure data behind storage previews: the fixed container descriptors ({@code containers.json}), the
 * compactor item definitions ({@code compactorItems.json}) and the legacy repo-id to item map
 * ({@code legacyIdItemMap.json}), all loaded from bundled resources.
 */
public final class ContainerData {

    /**
     * Matched by name against each descriptor's "type" string through valueOf. A string that
     * matches no constant throws, and loadContainers skips that descriptor with a warning.
     */
    public enum ContainerType {
        BACKPACK,
        NEW_YEARS_CAKE,
        PERSONAL_COMPACTOR,
        PERSONAL_DELETOR,
        BUILDERS_WAND,
        BUILDERS_RULER,
        BASKET_OF_SEEDS,
        NETHER_WART_POUCH
    }

    /**
     * Fixed descriptor of a storage's type and layout.
     */
    public record Entry(
            ContainerType type,
            int size,
            @Nullable String compressedItemStacksTag,
            @Nullable List<String> itemStackDataTags,
            int numRows,
            int numCols
    ) {
        public boolean isCakeBag() {
            return this.type == ContainerType.NEW_YEARS_CAKE;
        }

        public boolean isPersonalCompactor() {
            return this.type == ContainerType.PERSONAL_COMPACTOR;
        }

        public boolean isPersonalDeletor() {
            return this.type == ContainerType.PERSONAL_DELETOR;
        }

        public boolean isBuildersWand() {
            return this.type == ContainerType.BUILDERS_WAND;
        }

        public boolean isBuildersRuler() {
            return this.type == ContainerType.BUILDERS_RULER;
        }

        public boolean isBasketOfSeeds() {
            return this.type == ContainerType.BASKET_OF_SEEDS;
        }

        public boolean isNetherWartPouch() {
            return this.type == ContainerType.NETHER_WART_POUCH;
        }
    }

    /**
     * Initialised before the compactor fields because loadContainers runs during static
     * initialisation. Keys are the top-level field names of containers.json.
     */
    private static final Map<String, Entry> CONTAINERS = loadContainers();
    /**
     * Stays an empty object when the resource is missing, so every compactorItemStack lookup then
     * skips the definition branch.
     */
    private static final JsonObject COMPACTOR_ITEMS = read("compactorItems.json");
    /**
     * Callers receive the cached instance itself, not a copy, so the same object comes back for
     * every later call with that id.
     */
    private static final Map<String, ItemStack> COMPACTOR_STACKS = new HashMap<>();
    /**
     * Stays null until the first legacyItemStack call, which builds the map and stores it here.
     */
    private static @Nullable Map<String, Item> legacyIdItems;

    private ContainerData() {
    }

    /**
     * The bundled descriptor of a storage, or {@code null} when it has no fixed layout.
     */
    public static @Nullable Entry get(@Nullable String backpackType) {
        // Null or empty strings return null without a map lookup. A type with no descriptor also
        // yields null through the map.
        return backpackType == null || backpackType.isEmpty() ? null : CONTAINERS.get(backpackType);
    }

    /**
     * A field without "type" is skipped through continue. A non-object value or an unknown type
     * name throws, is logged and skipped, so one bad descriptor never drops the others. Size
     * defaults to 0 and is capped at 54 (6 x 9). Only the upper bounds are clamped.
     */
    private static Map<String, Entry> loadContainers() {
        Map<String, Entry> containers = new HashMap<>();
        for (Map.Entry<String, JsonElement> field : read("containers.json").entrySet()) {
            try {
                JsonObject element = field.getValue().getAsJsonObject();
                ContainerType type = element.has("type") ? ContainerType.valueOf(element.get("type").getAsString()) : null;
                if (type == null) {
                    continue;
                }
                int size = Math.min(element.has("size") ? element.get("size").getAsInt() : 0, 54);
                String compressedItemStacksTag = element.has("compressedItemStacksTag")
                        ? element.get("compressedItemStacksTag").getAsString()
                        : null;
                List<String> itemStackDataTags = null;
                if (element.has("itemStackDataTags")) {
                    itemStackDataTags = new ArrayList<>();
                    for (JsonElement tag : element.getAsJsonArray("itemStackDataTags")) {
                        itemStackDataTags.add(tag.getAsString());
                    }
                }
                int numRows = 6;
                int numCols = 9;
                // Dimensions apply only when the array has exactly two numbers. Otherwise the grid
                // stays at 6 x 9. For example, [8, 12] gives 6 rows and 9 columns, and [3, 9] is
                // kept as is.
                if (element.has("dimensions") && element.getAsJsonArray("dimensions").size() == 2) {
                    numRows = Math.min(element.getAsJsonArray("dimensions").get(0).getAsInt(), 6);
                    numCols = Math.min(element.getAsJsonArray("dimensions").get(1).getAsInt(), 9);
                }
                containers.put(field.getKey(), new Entry(type, size, compressedItemStacksTag, itemStackDataTags, numRows, numCols));
            } catch (Exception exception) {
                SkyMe.LOGGER.warn("[SkyMe] Skipping container data {}", field.getKey(), exception);
            }
        }
        return Collections.unmodifiableMap(containers);
    }

    /**
     * Recreates a compactor item from its repo definition, falling back to the item index, a vanilla item
     * and then to a barrier (listing the missing item) when it cannot be built locally. Cached per id.
     */
    public static ItemStack compactorItemStack(String id) {
        // A cached id returns at once, including a cached barrier for an id that could not be
        // resolved.
        ItemStack cached = COMPACTOR_STACKS.get(id);
        if (cached != null) {
            return cached;
        }

        ItemStack stack;
        // Tries four sources in order: the bundled compactor definition, the item index icon, a
        // vanilla item with the same id, then a barrier. An empty id skips the first three and
        // ends at the barrier.
        if (!id.isEmpty() && COMPACTOR_ITEMS.get(id) instanceof JsonObject definition) {
            stack = compactorItem(definition);
            // Works on a copy of any existing custom data and overwrites "id", so the stack always
            // carries the requested id in its custom data.
            CompoundTag extraAttributes = extraAttributes(stack);
            extraAttributes.putString("id", id);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(extraAttributes));
        } else if (!id.isEmpty() && SkyblockItemIndex.icon(id) instanceof ItemStack indexed) {
            // Copied so that setting custom data below does not change the stack the index
            // returned.
            stack = indexed.copy();
            CompoundTag extraAttributes = extraAttributes(stack);
            extraAttributes.putString("id", id);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(extraAttributes));
        } else if (!id.isEmpty() && vanillaItem(id) != Items.AIR) {
            stack = new ItemStack(vanillaItem(id));
            CompoundTag extraAttributes = new CompoundTag();
            extraAttributes.putString("id", id);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(extraAttributes));
            if (!SkyblockItemIndex.isLoaded()) {
                // Not cached until the item index is loaded, so a better icon can replace it later.
                return stack;
            }
        } else {
            if (!SkyblockItemIndex.isLoaded()) {
                // Rendered before the item index is ready: the icon can still appear later, so the
                // barrier is not cached yet.
                return unknownItem(id);
            }
            stack = unknownItem(id);
        }

        // Definition and index results are always cached. Vanilla and barrier results reach this
        // line only once the index is loaded.
        COMPACTOR_STACKS.put(id, stack);
        return stack;
    }

    /**
     * A barrier whose name is the id in gold, with a red lore line, so the missing id stays
     * visible in the preview.
     */
    private static ItemStack unknownItem(String id) {
        ItemStack stack = new ItemStack(Items.BARRIER);
        stack.set(DataComponents.ITEM_NAME, Component.literal(ChatFormatting.GOLD + id));
        CompoundTag extraAttributes = new CompoundTag();
        extraAttributes.putString("id", id);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(extraAttributes));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("SkyMe couldn't find this item!")
                        .withStyle(ChatFormatting.RED))));
        return stack;
    }

    /**
     * Lowercases with Locale.ROOT, so "DIAMOND" is looked up as minecraft:diamond. An unparsable
     * id, or one the registry resolves to air, counts as absent for the caller's != Items.AIR
     * check.
     */
    private static Item vanillaItem(String id) {
        Identifier location = Identifier.tryParse(id.toLowerCase(Locale.ROOT));
        return location == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(location);
    }

    /**
     * A definition without "material" gives a plain barrier. "skull_item" builds a player head,
     * and any other material is resolved as an item. Any exception, such as a bad model id or a
     * profile or name that fails to parse, is logged and yields a barrier.
     */
    private static ItemStack compactorItem(JsonObject item) {
        try {
            String material = item.has("material") ? item.get("material").getAsString() : null;
            if (material == null) {
                return new ItemStack(Items.BARRIER);
            }
            Identifier itemModel = item.has("itemModel") ? Identifier.parse(item.get("itemModel").getAsString()) : null;
            DataComponentPatch.Builder patch = DataComponentPatch.builder();
            if (material.equals("skull_item")) {
                if (itemModel != null) {
                    patch.set(DataComponents.ITEM_MODEL, itemModel);
                }
                if (item.has("resolvableProfile")) {
                    // orElseThrow turns a profile that fails to parse into an exception, which the
                    // catch below turns into a barrier.
                    patch.set(DataComponents.PROFILE, ResolvableProfile.CODEC
                            .parse(JsonOps.INSTANCE, item.get("resolvableProfile"))
                            .result()
                            .orElseThrow());
                }
                if (item.has("displayName")) {
                    patch.set(DataComponents.CUSTOM_NAME, componentFromJson(item.get("displayName")));
                }
                return new ItemStackTemplate(Items.PLAYER_HEAD, patch.build()).create();
            }

            // The "enchanted" flag is read only on this non-skull path.
            Item resolved = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(material));
            if (resolved == Items.AIR) {
                // Covers names registered only as blocks by using the block's item form. When both
                // registries give air, the result is a barrier.
                Block block = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(material));
                resolved = block == Blocks.AIR ? Items.BARRIER : block.asItem();
            }
            if (item.has("enchanted") && item.get("enchanted").getAsBoolean()) {
                patch.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            }
            if (item.has("displayName")) {
                patch.set(DataComponents.CUSTOM_NAME, componentFromJson(item.get("displayName")));
            }
            if (itemModel != null) {
                patch.set(DataComponents.ITEM_MODEL, itemModel);
            }
            return new ItemStackTemplate(resolved, patch.build()).create();
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] An error occurred while making a compactor item {}", item, exception);
            return new ItemStack(Items.BARRIER);
        }
    }

    private static MutableComponent componentFromJson(JsonElement element) {
        // Parses text-component JSON with registry-aware ops from the current connection. Bad JSON
        // throws through getOrThrow, and compactorItem catches it.
        return (MutableComponent) ComponentSerialization.CODEC.parse(registryAccess().createSerializationContext(JsonOps.INSTANCE), element).getOrThrow();
    }

    /**
     * The vanilla item that a legacy backpack icon repo id draws as.
     */
    public static ItemStack legacyItemStack(String repoId, int quantity) {
        // On the first call, each value is resolved as minecraft:<value>. A value with no
        // registered item maps to a barrier.
        Map<String, Item> items = legacyIdItems;
        if (items == null) {
            items = new HashMap<>();
            for (Map.Entry<String, JsonElement> field : read("legacyIdItemMap.json").entrySet()) {
                Identifier location = Identifier.withDefaultNamespace(field.getValue().getAsString());
                items.put(field.getKey(), BuiltInRegistries.ITEM.get(location).map(Holder.Reference::value).orElse(Items.BARRIER));
            }
            items = legacyIdItems = Collections.unmodifiableMap(items);
        }
        // An unknown repo id also draws as a barrier, still with the requested quantity.
        return new ItemStack(items.getOrDefault(repoId, Items.BARRIER), quantity);
    }

    private static CompoundTag extraAttributes(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag returns a copy, so edits to the tag do not reach the stack until it is set back
        // as a new CustomData.
        return customData == null ? new CompoundTag() : customData.copyTag();
    }

    private static RegistryAccess registryAccess() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // With no server connection, for example on the title screen, components are parsed
        // against empty registries.
        return connection != null ? connection.registryAccess() : RegistryAccess.EMPTY;
    }

    /**
     * A missing resource, unreadable content or a non-object root all return an empty object. Only
     * failures are logged.
     */
    private static JsonObject read(String fileName) {
        try (InputStream stream = ContainerData.class.getResourceAsStream("/assets/skyme/storage/" + fileName)) {
            if (stream == null) {
                return new JsonObject();
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the bundled {}", fileName, exception);
            return new JsonObject();
        }
    }
}
