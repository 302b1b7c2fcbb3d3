package dev.altevo.skyme.features.misc.pet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.equipment.SkyblockEquipment;
import dev.altevo.skyme.util.AsyncFileWriter;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * The pet cache ({@code config/skyme/petCache.json}): the known pets keyed by index, the current
 * pet's index ({@code -1} for none) and whether no pet is known to be equipped. On first launch
 * SkyblockAddons' pet cache is imported.
 *
 * <p>{@link #changeCount()} is bumped whenever the current pet changes, so consumers can compare it
 * instead of wiring callbacks.
 */
public final class PetCache {
    /**
     * Without HTML escaping, characters such as '=' and '<' stay literal in the file.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Our own config directory. */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("skyme");
    private static final Path PATH = DIR.resolve("petCache.json");

    private static Data data = new Data();
    /** Bumped on every effective change of the current pet — consumers compare instead of wiring callbacks. */
    private static int changeCount = 0;

    private PetCache() {
    }

    public static void load() {
        // First launch: import SkyblockAddons' pet cache. Our own file always wins once it exists.
        Path source = PATH;
        // SkyblockAddons' file is read only when ours is absent.
        if (!Files.isRegularFile(source)) {
            source = FabricLoader.getInstance().getConfigDir().resolve("skyblockaddons").resolve("petCache.json");
            if (!Files.isRegularFile(source)) return;
        }
        try (Reader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            Data loaded = GSON.fromJson(reader, Data.class);
            if (loaded != null) {
                if (loaded.petMap == null) loaded.petMap = new LinkedHashMap<>();
                // Drop null entries and entries missing required fields.
                loaded.petMap.values().removeIf(p -> p == null || p.displayName == null || p.petInfo == null);
                data = loaded;
            }
            // A reference comparison is enough, since source only ever points at PATH or the
            // import path. Saving writes our file, so the import runs once.
            if (source != PATH) {
                SkyMe.LOGGER.info("[SkyMe] Imported {} pets from SkyblockAddons' pet cache", data.petMap.size());
                save();
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not load the pet cache from {}", source, e);
            // Any failure leaves an empty cache; the file on disk is untouched.
            data = new Data();
        }
    }

    public static void save() {
        try {
            AsyncFileWriter.write(PATH, GSON.toJson(data), "[SkyMe] Failed to save the pet cache");
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the pet cache", e);
        }
    }

    // --- Pets ---

    /** The cached pets, keyed by index. */
    public static Map<Integer, Pet> petMap() {
        return data.petMap;
    }

    // --- Current pet ---

    /** The current pet, or {@code null} when none is set or it isn't cached. */
    public static @Nullable Pet getCurrentPet() {
        // Also null when the index has no entry.
        return data.currentPetIdx == -1 ? null : data.petMap.get(data.currentPetIdx);
    }

    public static int getCurrentPetIndex() {
        return data.currentPetIdx;
    }

    /** Set the current pet's index ({@code -1} = no pet). Notifies {@link SkyblockEquipment}. */
    public static void setCurrentPetIndex(int currentPetIdx) {
        setCurrentPetIndex(currentPetIdx, true);
    }

    /**
     * @param notifyEquipment whether to notify {@link SkyblockEquipment} of the current pet.
     */
    public static void setCurrentPetIndex(int currentPetIdx, boolean notifyEquipment) {
        boolean idxChanged = data.currentPetIdx != currentPetIdx;
        // Catches an index already at -1 whose noPet flag is false, e.g. after an import or
        // setCurrentPetIdxNoSave(-1).
        boolean noPetChanged = data.noPet != (currentPetIdx == -1);
        if (idxChanged || noPetChanged) {
            data.currentPetIdx = currentPetIdx;
            data.noPet = currentPetIdx == -1;
            changeCount++;
            save();
        }
        // Equipment is notified even when nothing changed.
        if (notifyEquipment) SkyblockEquipment.onCurrentPetSet(currentPetIdx, getCurrentPet());
    }

    /**
     * Set the current pet index <em>without</em> saving. Bumps {@link #changeCount} when the index
     * changes, and clears the no-pet flag when a pet is set.
     */
    static void setCurrentPetIdxNoSave(int currentPetIdx) {
        // Setting -1 here never sets noPet, so noPetKnown() keeps its previous state.
        if (data.currentPetIdx != currentPetIdx) changeCount++;
        data.currentPetIdx = currentPetIdx;
        if (currentPetIdx != -1) data.noPet = false;
    }

    /** Whether it is known that no pet is equipped. */
    public static boolean noPetKnown() {
        // Both must agree; a stale noPet alongside a set index reads false.
        return data.noPet && data.currentPetIdx == -1;
    }

    /** Bumped on every effective change of the current pet — compare to detect a change without wiring callbacks. */
    public static int changeCount() {
        return changeCount;
    }

    // --- Pet cache (per index) ---

    /** Last-cached {@link Pet} at {@code slot}, from this or a previous launch, or {@code null}. */
    public static @Nullable Pet getPet(int slot) {
        return data.petMap.get(slot);
    }

    /** Cache or replace the pet at {@code slot}. */
    public static void putPet(int slot, Pet pet) {
        // Neither putPet nor removePet saves; changes persist on the next save().
        data.petMap.put(slot, pet);
    }

    /** Delete the cached pet at {@code slot}; returns whether one was there. */
    public static boolean removePet(int slot) {
        return data.petMap.remove(slot) != null;
    }

    /** Seed for a test: set the current pet to {@code pet} at {@code slot}. */
    public static void setForTesting(int slot, Pet pet) {
        data.petMap.put(slot, pet);
        data.currentPetIdx = slot;
        data.noPet = false;
        // Doesn't save.
        changeCount++;
    }

    private static class Data {
        /** Current pet's index, or {@code -1} for no pet. */
        int currentPetIdx = -1;
        /** True when it is known that no pet is equipped. */
        boolean noPet = false;
        /**
         * Insertion order is kept in the saved JSON, where Gson writes the integer keys as object
         * keys.
         */
        Map<Integer, Pet> petMap = new LinkedHashMap<>();
    }
}
