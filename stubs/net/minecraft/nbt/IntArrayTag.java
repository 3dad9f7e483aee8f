// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.nbt;

public final class IntArrayTag extends ArrayTag {
    public IntArrayTag(int[] values) { super(TAG_INT_ARRAY, values); }
    public int[] getAsArray() { return (int[]) array; }
}
