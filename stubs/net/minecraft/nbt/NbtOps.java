// Stand-in for the game's NbtOps (game not available here): DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createNumeric(Number value) {
        // The game's createNumeric always makes a double tag; this one picks the tag by the
        // number's class, and for other classes by its value, so a BigDecimal 3.0 becomes an int
        // tag 3.
        return switch (value) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            default -> {
                // Numbers from JSON carry no width: whole numbers become int or long, others double.
                double d = value.doubleValue();
                if (d != Math.rint(d) || Math.abs(d) >= 0x1p63) {
                    yield DoubleTag.valueOf(d);
                }
                long l = value.longValue();
                yield l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
            }
        };
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createList(List<Tag> values) {
        return new ListTag(new ArrayList<>(values));
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        return new CompoundTag(new LinkedHashMap<>(values));
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + input));
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        // Only byte tags count here; the game takes any numeric tag and reads a nonzero byte value
        // as true.
        return input instanceof ByteTag b ? DataResult.success(b.value() != 0) : DataResult.error(() -> "Not a boolean: " + input);
    }

    /** Lists, and number arrays as lists of their numbers. */
    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        List<Tag> values = new ArrayList<>();
        switch (input) {
            case ListTag list -> values.addAll(list);
            case ByteArrayTag array -> {
                for (byte value : array.getAsArray()) {
                    values.add(ByteTag.valueOf(value));
                }
            }
            case IntArrayTag array -> {
                for (int value : array.getAsArray()) {
                    values.add(IntTag.valueOf(value));
                }
            }
            case LongArrayTag array -> {
                for (long value : array.getAsArray()) {
                    values.add(LongTag.valueOf(value));
                }
            }
            default -> {
                return DataResult.error(() -> "Not a list: " + input);
            }
        }
        return DataResult.success(values);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Map<String, Tag> values = new LinkedHashMap<>();
        compound.entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue()));
        return DataResult.success(values);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
