// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private IntTag(int value) { super(TAG_INT, value); }
    public static IntTag valueOf(int value) { return new IntTag(value); }
}
