// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6, TAG_BYTE_ARRAY = 7,
            TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12, TAG_ANY_NUMERIC = 99;

    byte getId();
    Tag copy();
    void write(DataOutput out) throws IOException;
    default String getAsString() { return toString(); }

    static Tag read(byte id, DataInput in, NbtAccounter accounter) throws IOException {
        // Charges a flat 8 bytes per tag, where Minecraft charges each type its own size and
        // strings by length, so quotas run out later here.
        accounter.accountBytes(8);
        return switch (id) {
            case TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case TAG_SHORT -> new NumericTag(id, in.readShort());
            case TAG_INT -> IntTag.valueOf(in.readInt());
            case TAG_LONG -> LongTag.valueOf(in.readLong());
            case TAG_FLOAT -> new NumericTag(id, in.readFloat());
            case TAG_DOUBLE -> new NumericTag(id, in.readDouble());
            case TAG_STRING -> StringTag.valueOf(in.readUTF());
            case TAG_LIST -> ListTag.read(in, accounter);
            case TAG_COMPOUND -> CompoundTag.read(in, accounter);
            case TAG_BYTE_ARRAY, TAG_INT_ARRAY, TAG_LONG_ARRAY -> ArrayTag.read(id, in, accounter);
            default -> throw new IOException("Invalid tag id " + id);
        };
    }
}
