/*
 * Persists compressed equipment item lists per string key in a JSON file under the config folder's
 * skyme directory. load reads that file, or on first run imports the same-named SkyblockAddons
 * file and writes it to the own path. saveEquipments encodes stacks to compressed NBT, skips
 * unchanged bytes and rewrites the whole file, while loadDecompressedEquipments decodes through
 * ContainerPreviewManager. All state is the static data map, so load must run before any save or
 * an existing file is replaced by one holding only new entries.
 */
package dev.altevo.skyme.features.misc.equipment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.pet.Pet;
import dev.altevo.skyme.features.storage.backpackpreview.ContainerPreviewManager;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class EquipmentCache {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("skyme");
    private static final Path PATH = DIR.resolve("equipmentCache.json");

    /**
     * Starts empty, so lookups before load find nothing instead of failing.
     */
    private static Data data = new Data();

    private EquipmentCache() {
    }

    public static void load() {
        Path path = PATH;
        if (!Files.isRegularFile(path)) {
            // No own cache yet: import SkyblockAddons' cache if present
            Path legacyPath = FabricLoader.getInstance().getConfigDir().resolve("skyblockaddons")
                .resolve("equipmentCache.json");
            if (!Files.isRegularFile(legacyPath)) {
                return;
            }
            path = legacyPath;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Data loaded = GSON.fromJson(reader, Data.class);
            if (loaded != null) {
                if (loaded.equipmentStorage == null) {
                    loaded.equipmentStorage = new HashMap<>();
                }
                // JSON nulls would otherwise stay as map entries and be counted in the import log.
                loaded.equipmentStorage.values().removeIf(storage -> storage == null);
                data = loaded;
            }
            // A reference check is enough because path is only reassigned to legacyPath. Saving
            // here copies the imported sets to the own file, so later loads read that file
            // instead.
            if (path != PATH) {
                SkyMe.LOGGER.info("[SkyMe] Imported {} equipment sets from SkyblockAddons' equipment cache",
                    data.equipmentStorage.size());
                save();
            }
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not load the equipment cache from {}", path, exception);
            // Any read or parse failure leaves an empty cache, and the unreadable file stays until
            // the next save replaces it.
            data = new Data();
        }
    }

    private static void save() {
        try {
            Files.createDirectories(DIR);
            // Writing to a sibling temp file and then moving it over the target means an
            // interrupted write leaves the previous cache intact.
            Path tempPath = PATH.resolveSibling("equipmentCache.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tempPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
            // If atomic moves are unsupported this throws, and the failure is only logged below.
            Files.move(tempPath, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the equipment cache", exception);
        }
    }

    public static @Nullable List<@Nullable ItemStack> loadDecompressedEquipments(@Nullable String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        Pet.CompressedStorage storage = data.equipmentStorage.get(key);
        if (storage != null) {
            byte[] bytes = storage.bytes();
            // An empty byte array is treated like a missing entry.
            if (bytes.length > 0) {
                return ContainerPreviewManager.decompressItems(bytes);
            }
        }
        return null;
    }

    public static void saveEquipments(@Nullable String key, ItemStack @Nullable [] equipments) {
        if (key == null || key.isEmpty() || equipments == null) {
            return;
        }
        byte[] compressed = getCompressedNBT(equipments);
        if (compressed == null) {
            return;
        }
        Pet.CompressedStorage currentStorage = data.equipmentStorage.get(key);
        // Equal bytes skip both the put and the disk write, so repeated saves of unchanged
        // equipment cost only the encoding.
        if (currentStorage != null && Arrays.equals(currentStorage.bytes(), compressed)) {
            return;
        }
        Pet.CompressedStorage storage = new Pet.CompressedStorage();
        storage.set(compressed);
        data.equipmentStorage.put(key, storage);
        save();
    }

    private static byte @Nullable [] getCompressedNBT(ItemStack[] equipments) {
        ListTag items = new ListTag();
        for (ItemStack stack : equipments) {
            if (stack == null || stack.isEmpty()) {
                // Null or empty stacks become empty tags so list positions stay aligned with the
                // array, e.g. four slots with slot 2 empty still write four entries.
                items.add(new CompoundTag());
            } else {
                items.add(ContainerPreviewManager.encodeItemStack(stack));
            }
        }
        CompoundTag nbt = new CompoundTag();
        nbt.put("i", items);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (outputStream) {
            NbtIo.writeCompressed(nbt, outputStream);
        } catch (Exception exception) {
            // Returning null makes saveEquipments store nothing for this call.
            return null;
        }
        return outputStream.toByteArray();
    }

    private static class Data {
        Map<String, Pet.@Nullable CompressedStorage> equipmentStorage = new HashMap<>();
    }
}
