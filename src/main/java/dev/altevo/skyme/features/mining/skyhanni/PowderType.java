/*
 * Names each powder with its colour code and two lore patterns, and reads and writes that powder's
 * amounts in the current profile's storage. Every accessor goes through storage, which creates the
 * powder's entry on first use and gives null while no profile is known; then reads return 0 and
 * writes do nothing. setAmount takes the held amount and counts rises as earned, addTotal adds
 * refunded powder, and resetFull zeroes both before a recount. Each write marks the storage dirty.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import java.util.regex.Pattern;

/**
 * The three Heart of the Mountain powders. Amounts live in the profile's mining storage:
 * {@code available} is what the player holds now, {@code total} what they have earned in all,
 * spent powder included.
 */
public enum PowderType {
    MITHRIL("Mithril", "§2"),
    GEMSTONE("Gemstone", "§d"),
    GLACITE("Glacite", "§b");

    public final String displayName;
    /** Legacy colour code the game writes this powder in. */
    public final String color;
    /** A line of the Heart of the Mountain item's lore, e.g. "Mithril Powder: 1,234". */
    final Pattern heartPattern;
    /** A line of the reset item's lore listing the refund, e.g. "- 5,000 Mithril Powder". */
    final Pattern resetPattern;

    PowderType(String displayName, String color) {
        this.displayName = displayName;
        this.color = color;
        // The colon is optional and the number may hold commas or dots, so "Gemstone Powder
        // 12,000" matches as well.
        this.heartPattern = Pattern.compile("\\s*" + displayName + " Powder:? (?<powder>[\\d,.]+)\\s*");
        this.resetPattern = Pattern.compile("\\s*-\\s*(?<powder>[\\d,.]+) " + displayName + " Powder\\s*");
    }

    /** The type named "Mithril", "Gemstone" or "Glacite" (any case), or null. */
    public static PowderType byDisplayName(String name) {
        for (PowderType type : values()) {
            // The input is trimmed first, so " glacite " finds GLACITE.
            if (type.displayName.equalsIgnoreCase(name.trim())) return type;
        }
        return null;
    }

    private ShMiningStorage.PowderStorage storage() {
        ShMiningStorage.ProfileData profile = ShMiningStorage.profile();
        // The entry is created on first access, even by a read.
        return profile == null ? null : profile.powder.computeIfAbsent(this, type -> new ShMiningStorage.PowderStorage());
    }

    /** Powder held now, or 0 with no profile known. */
    public long current() {
        ShMiningStorage.PowderStorage storage = storage();
        return storage == null ? 0 : storage.available;
    }

    /** Powder earned in all, or 0 with no profile known. */
    public long total() {
        ShMiningStorage.PowderStorage storage = storage();
        return storage == null ? 0 : storage.total;
    }

    /** A new held amount; a rise also counts as earned. */
    void setAmount(long amount) {
        ShMiningStorage.PowderStorage storage = storage();
        if (storage == null) return;
        // Only a rise is added: held 1,000 then 1,500 adds 500 to the total, while a drop to 800
        // leaves the total as it is.
        if (amount > storage.available) storage.total += amount - storage.available;
        storage.available = amount;
        ShMiningStorage.markDirty();
    }

    /** Adds spent powder (from the reset item's refund) to the earned total. */
    void addTotal(long amount) {
        ShMiningStorage.PowderStorage storage = storage();
        if (storage == null) return;
        storage.total += amount;
        ShMiningStorage.markDirty();
    }

    /** Starts a full recount from the Heart of the Mountain menu. */
    void resetFull() {
        ShMiningStorage.PowderStorage storage = storage();
        if (storage == null) return;
        storage.available = 0;
        storage.total = 0;
        ShMiningStorage.markDirty();
    }
}
