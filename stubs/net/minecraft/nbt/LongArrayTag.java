// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.nbt;

public final class LongArrayTag extends ArrayTag {
    public LongArrayTag(long[] values) { super(TAG_LONG_ARRAY, values); }
    public long[] getAsArray() { return (long[]) array; }
}
