// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    /**
     * Keeps keys in insertion order for writing, copying and printing; Minecraft's compound uses a
     * plain hash map, so its order follows hashing.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte getId() { return TAG_COMPOUND; }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId()); out.writeUTF(e.getKey()); e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        CompoundTag tag = new CompoundTag();
        for (byte id; (id = in.readByte()) != TAG_END; ) {
            String key = in.readUTF();
            accounter.accountBytes(28L + 2L * key.length());
            tag.tags.put(key, Tag.read(id, in, accounter));
        }
        accounter.popDepth();
        return tag;
    }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putByte(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }
    public void putBoolean(String key, boolean value) { putByte(key, (byte) (value ? 1 : 0)); }
    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }
    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }
    public void putIntArray(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }
    public void putIntArray(String key, java.util.List<Integer> value) { putIntArray(key, value.stream().mapToInt(Integer::intValue).toArray()); }
    public void putLongArray(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }
    public void putUUID(String key, UUID id) { putIntArray(key, NbtUtils.uuidToInts(id)); }

    public Tag get(String key) { return tags.get(key); }
    public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.getId(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean contains(String key, int type) {
        int id = getTagType(key);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }
    public void remove(String key) { tags.remove(key); }

    private Number number(String key) { return contains(key, TAG_ANY_NUMERIC) ? ((NumericTag) tags.get(key)).getAsNumber() : 0; }
    public byte getByte(String key) { return number(key).byteValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public String getString(String key) { return contains(key, TAG_STRING) ? tags.get(key).getAsString() : ""; }
    public CompoundTag getCompound(String key) { return contains(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag(); }
    public int[] getIntArray(String key) { return contains(key, TAG_INT_ARRAY) ? (int[]) ((ArrayTag) tags.get(key)).array : new int[0]; }
    public long[] getLongArray(String key) { return contains(key, TAG_LONG_ARRAY) ? (long[]) ((ArrayTag) tags.get(key)).array : new long[0]; }
    public ListTag getList(String key, int type) {
        if (contains(key, TAG_LIST) && (((ListTag) tags.get(key)).isEmpty() || ((ListTag) tags.get(key)).getElementType() == type)) return (ListTag) tags.get(key);
        return new ListTag();
    }
    public boolean hasUUID(String key) { return contains(key, TAG_INT_ARRAY) && getIntArray(key).length == 4; }
    public UUID getUUID(String key) { return NbtUtils.uuidFromInts(getIntArray(key)); }

    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(k, v.copy());
        });
        return this;
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Joins entries in insertion order and never quotes keys; Minecraft's text form sorts the keys
     * and quotes any key that holds characters outside its plain-key set.
     */
    @Override public String toString() {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
