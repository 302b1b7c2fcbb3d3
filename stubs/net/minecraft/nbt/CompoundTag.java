// Stand-in for the game's CompoundTag (game not available here): named NBT values, read back with Optional or fallback getters.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((key, value) -> copy.put(key, value.copy()));
        return new CompoundTag(copy);
    }

    @Override
    public Optional<CompoundTag> asCompound() {
        return Optional.of(this);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag value) {
        // Accepts a null value, unlike the game's put, which throws IllegalArgumentException for
        // null.
        return tags.put(key, value);
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putByte(String key, byte value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putShort(String key, short value) {
        put(key, ShortTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag remove(String key) {
        return tags.remove(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return tags.entrySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** Copies every entry of the other compound in; nested compounds are merged the same way. */
    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((key, value) -> {
            if (value instanceof CompoundTag compound && tags.get(key) instanceof CompoundTag own) {
                own.merge(compound);
            } else {
                tags.put(key, value.copy());
            }
        });
        return this;
    }

    private Optional<Number> number(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asNumber();
    }

    private <T> Optional<T> typed(String key, Function<Tag, Optional<T>> read) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : read.apply(tag);
    }

    public Optional<String> getString(String key) {
        return typed(key, Tag::asString);
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(Number::floatValue);
    }

    public Optional<Double> getDouble(String key) {
        return number(key).map(Number::doubleValue);
    }

    public Optional<Boolean> getBoolean(String key) {
        return number(key).map(number -> number.byteValue() != 0);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag array ? Optional.of(array.getAsArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return typed(key, Tag::asCompound);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        return typed(key, Tag::asList);
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag that && tags.equals(that.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        tags.forEach((key, value) -> {
            if (builder.length() > 1) {
                builder.append(',');
            }
            // Keys are printed as they stand and never quoted, unlike the game's SNBT, which
            // quotes keys that are not plain words, so a key "my key" is printed as {my key:1}
            // here.
            builder.append(key).append(':').append(value);
        });
        return builder.append('}').toString();
    }
}
