/*
 * Holds a pet's name, level and petInfo, plus its item stack, which is saved as a text list of
 * compressed bytes. compressItem encodes the live stack with the item codec against the current
 * registries into an NBT list under "i", writes it GZIP-compressed, and stores the bytes.
 * getItemStack reverses this lazily, keeps the result, and remembers a failure so it does not
 * retry. Because the stack and failure flag are transient, Gson saves only the compressed form,
 * and equality ignores the item.
 */
package dev.altevo.skyme.features.misc.pet;

import dev.altevo.skyme.SkyMe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Objects;
import java.util.StringJoiner;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A cached pet: display name, level and the {@code petInfo} data. The pet's item stack is kept
 * in {@link CompressedStorage} and decoded on demand, then cached in {@link #itemStack}.
 * See {@link #compressItem()} / {@link #getItemStack()}.
 */
public class Pet {
    public String displayName;
    public int petLevel;
    public PetInfoData petInfo;
    /**
     * Gson can overwrite this with null from JSON, which is why compressItem and getItemStack both
     * check it.
     */
    public CompressedStorage compressedStorage = new CompressedStorage();

    @SuppressWarnings("unused") // for gson
    private Pet() {
    }

    /**
     * Stores the stack only in memory; compressItem must run before the item survives a save.
     */
    public Pet(@Nullable ItemStack itemStack, String displayName, int petLevel, PetInfoData petInfo) {
        this.displayName = displayName;
        this.petLevel = petLevel;
        this.petInfo = petInfo;
        this.itemStack = itemStack;
    }

    /**
     * Encode {@link #itemStack} into {@link #compressedStorage} (if not already set).
     */
    public void compressItem() {
        if (compressedStorage == null) compressedStorage = new CompressedStorage();
        // Existing bytes are never replaced, so a stack changed after the first compression keeps
        // its old bytes.
        if (!compressedStorage.isEmpty() || itemStack == null) return;
        try {
            RegistryOps<Tag> ops = registryAccess().createSerializationContext(NbtOps.INSTANCE);
            // Encoding errors are discarded; a partial result is used, otherwise an empty
            // compound.
            Tag item = ItemStack.CODEC.encodeStart(ops, itemStack)
                .resultOrPartial(err -> {
                })
                .orElseGet(CompoundTag::new);
            ListTag list = new ListTag();
            list.add(item);
            CompoundTag root = new CompoundTag();
            // The "i" key and single-element list are the layout getItemStack reads back.
            root.put("i", list);
            var out = new ByteArrayOutputStream();
            NbtIo.writeCompressed(root, out);
            compressedStorage.set(out.toByteArray());
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not compress pet item", e);
        }
    }

    private transient @Nullable ItemStack itemStack;
    /**
     * Once set, this instance never tries decoding again.
     */
    private transient boolean decodeFailed;

    /**
     * Lazily decompress {@link #compressedStorage} on first access. Cheap no-op when already
     * decoded, when decoding failed before, or when the compressed storage is empty.
     */
    public @Nullable ItemStack getItemStack() {
        if (itemStack == null && !decodeFailed && compressedStorage != null && !compressedStorage.isEmpty()) {
            try {
                CompoundTag root = NbtIo.readCompressed(
                    new ByteArrayInputStream(compressedStorage.bytes()), NbtAccounter.unlimitedHeap());
                // A missing "i" list yields null and falls through to the failure flag.
                ListTag list = root.getList("i").orElse(null);
                if (list != null && !list.isEmpty()) {
                    RegistryOps<Tag> ops = registryAccess().createSerializationContext(NbtOps.INSTANCE);
                    itemStack = ItemStack.CODEC.parse(ops, list.getCompoundOrEmpty(0))
                        .resultOrPartial(err -> {
                        })
                        .orElse(null);
                }
            } catch (Exception e) {
                SkyMe.LOGGER.warn("[SkyMe] Could not decompress pet item", e);
            }
            // Covers an exception, a missing or empty list, and a codec failure alike.
            if (itemStack == null) decodeFailed = true;
        }
        return itemStack;
    }

    private static RegistryAccess registryAccess() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Without a server connection it falls back to RegistryAccess.EMPTY.
        return connection != null ? connection.registryAccess() : RegistryAccess.EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pet pet)) return false;
        return petLevel == pet.petLevel
            && Objects.equals(displayName, pet.displayName)
            && Objects.equals(petInfo, pet.petInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, petLevel, petInfo);
    }

    /** Compressed item bytes, stored as a single-line array string such as {@code [1,2,3]}. */
    public static class CompressedStorage {
        /**
         * "[]" is the empty form that bytes() maps to a zero-length array.
         */
        private String storage = "[]";
        private transient byte @Nullable [] cache;

        public boolean isEmpty() {
            return bytes().length == 0;
        }

        public byte[] bytes() {
            // Parse once; replaced by set().
            if (cache == null) {
                // Two characters or fewer means "[]" or less, so it is treated as empty.
                if (storage == null || storage.length() <= 2) {
                    cache = new byte[0];
                } else {
                    // "[1,-2,3]" splits into "1", "-2", "3"; a value outside -128..127 makes
                    // Byte.parseByte throw.
                    String[] parts = storage.substring(1, storage.length() - 1).split(",");
                    byte[] out = new byte[parts.length];
                    for (int i = 0; i < parts.length; i++) out[i] = Byte.parseByte(parts[i].trim());
                    cache = out;
                }
            }
            return cache;
        }

        public void set(byte[] value) {
            cache = value;
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            // {1, -2} becomes "[1,-2]", the form bytes() parses back.
            for (byte b : value) joiner.add(Byte.toString(b));
            storage = joiner.toString();
        }
    }
}
