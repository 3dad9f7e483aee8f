// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public byte getId() { return TAG_LIST; }
    public int getElementType() { return type; }
    public int size() { return list.size(); }
    public Tag get(int index) { return list.get(index); }

    public Tag set(int index, Tag tag) { check(tag); return list.set(index, tag); }
    public void add(int index, Tag tag) { check(tag); list.add(index, tag); }
    public Tag remove(int index) { Tag t = list.remove(index); if (list.isEmpty()) type = TAG_END; return t; }

    private void check(Tag tag) {
        if (type != TAG_END && tag.getId() != type)
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        type = tag.getId();
    }

    /**
     * A negative index throws here, while Minecraft gives the default. Minecraft's getString
     * prints a non-string element instead of giving "", and its getInt reads only int tags.
     */
    public CompoundTag getCompound(int i) { return i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public String getString(int i) { return i < size() && get(i) instanceof StringTag s ? s.getAsString() : ""; }
    public int getInt(int i) { return i < size() && get(i) instanceof NumericTag n ? n.getAsInt() : 0; }

    public ListTag copy() { ListTag copy = new ListTag(); for (Tag t : list) copy.add(t.copy()); return copy; }

    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type); out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    static ListTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        byte id = in.readByte(); int n = in.readInt();
        ListTag tag = new ListTag();
        for (int i = 0; i < n; i++) tag.add(Tag.read(id, in, accounter));
        accounter.popDepth();
        return tag;
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof ListTag l && list.equals(l.list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { return list.toString().replace(", ", ","); }
}
