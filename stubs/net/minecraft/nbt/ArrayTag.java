// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** Byte, int and long array tags. */
public class ArrayTag implements Tag {
    private final byte id;
    final Object array;

    ArrayTag(int id, Object array) { this.id = (byte) id; this.array = array; }

    static ArrayTag of(int id, Object array) {
        return id == TAG_INT_ARRAY ? new IntArrayTag((int[]) array) : id == TAG_LONG_ARRAY ? new LongArrayTag((long[]) array) : new ArrayTag(id, array);
    }

    public byte getId() { return id; }
    public Tag copy() {
        return of(id, array instanceof int[] i ? i.clone() : array instanceof long[] l ? l.clone() : ((byte[]) array).clone());
    }

    public void write(DataOutput out) throws IOException {
        switch (array) {
            case int[] a -> { out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            case long[] a -> { out.writeInt(a.length); for (long v : a) out.writeLong(v); }
            default -> { byte[] a = (byte[]) array; out.writeInt(a.length); out.write(a); }
        }
    }

    static ArrayTag read(byte id, DataInput in, NbtAccounter accounter) throws IOException {
        int n = in.readInt();
        accounter.accountBytes((long) n * (id == TAG_LONG_ARRAY ? 8 : id == TAG_INT_ARRAY ? 4 : 1));
        if (id == TAG_INT_ARRAY) { int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.readInt(); return of(id, a); }
        if (id == TAG_LONG_ARRAY) { long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = in.readLong(); return of(id, a); }
        byte[] a = new byte[n]; in.readFully(a); return of(id, a);
    }

    @Override public boolean equals(Object o) { return o instanceof ArrayTag t && Arrays.deepEquals(new Object[]{array}, new Object[]{t.array}); }
    @Override public int hashCode() { return Arrays.deepHashCode(new Object[]{array}); }
    /**
     * Separates items with a comma and a space and adds no B or L suffixes, so a byte array prints
     * as [B;1, 2], where Minecraft prints [B;1B,2B].
     */
    @Override public String toString() {
        String body = array instanceof int[] i ? Arrays.toString(i) : array instanceof long[] l ? Arrays.toString(l) : Arrays.toString((byte[]) array);
        return "[" + (id == TAG_INT_ARRAY ? "I;" : id == TAG_LONG_ARRAY ? "L;" : "B;") + body.substring(1);
    }
}
