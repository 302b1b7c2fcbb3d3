// Stand-in for the game's NbtIo (game not available here): reads and writes gzip-compressed binary NBT with a root compound.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // An end byte as the root gives an empty compound here; the game's reader throws an
        // IOException for it, as for any root that is not a compound.
        if (type == Tag.TAG_END) {
            return new CompoundTag();
        }
        in.readUTF();
        Tag tag = readPayload(in, type, accounter, 0);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    private static Tag readPayload(DataInput in, byte type, NbtAccounter accounter, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            // Each read charges only the value's own bytes here; the game also charges a fixed
            // size for every tag, so the same data fills its quota sooner.
            case Tag.TAG_BYTE: accounter.accountBytes(1); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: accounter.accountBytes(2); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: accounter.accountBytes(4); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: accounter.accountBytes(8); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: accounter.accountBytes(4); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: accounter.accountBytes(8); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int length = in.readInt();
                accounter.accountBytes(length);
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.TAG_STRING: {
                String value = in.readUTF();
                accounter.accountBytes(2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_LIST: {
                // An end element type with a nonzero length is read here as that many end tags;
                // the game rejects such a list.
                byte elementType = in.readByte();
                int length = in.readInt();
                accounter.accountBytes(4L * length);
                List<Tag> list = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    list.add(readPayload(in, elementType, accounter, depth + 1));
                }
                return new ListTag(list);
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    accounter.accountBytes(2L * key.length());
                    compound.put(key, readPayload(in, entryType, accounter, depth + 1));
                }
                return compound;
            }
            case Tag.TAG_INT_ARRAY: {
                int length = in.readInt();
                accounter.accountBytes(4L * length);
                int[] values = new int[length];
                for (int i = 0; i < length; i++) {
                    values[i] = in.readInt();
                }
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY: {
                int length = in.readInt();
                accounter.accountBytes(8L * length);
                long[] values = new long[length];
                for (int i = 0; i < length; i++) {
                    values[i] = in.readLong();
                }
                return new LongArrayTag(values);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case EndTag end -> { }
            case ByteTag value -> out.writeByte(value.value());
            case ShortTag value -> out.writeShort(value.value());
            case IntTag value -> out.writeInt(value.value());
            case LongTag value -> out.writeLong(value.value());
            case FloatTag value -> out.writeFloat(value.value());
            case DoubleTag value -> out.writeDouble(value.value());
            case ByteArrayTag value -> {
                out.writeInt(value.size());
                out.write(value.getAsArray());
            }
            case StringTag value -> out.writeUTF(value.value());
            case ListTag list -> {
                out.writeByte(list.isEmpty() ? Tag.TAG_END : list.get(0).getId());
                out.writeInt(list.size());
                for (Tag element : list) {
                    writePayload(element, out);
                }
            }
            case CompoundTag compound -> {
                for (var entry : compound.entrySet()) {
                    out.writeByte(entry.getValue().getId());
                    out.writeUTF(entry.getKey());
                    writePayload(entry.getValue(), out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case IntArrayTag value -> {
                out.writeInt(value.size());
                for (int element : value.getAsArray()) {
                    out.writeInt(element);
                }
            }
            case LongArrayTag value -> {
                out.writeInt(value.size());
                for (long element : value.getAsArray()) {
                    out.writeLong(element);
                }
            }
            default -> throw new IOException("Cannot write NBT tag " + tag);
        }
    }
}
