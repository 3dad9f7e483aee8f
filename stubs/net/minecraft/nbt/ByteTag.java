// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private ByteTag(byte value) { super(TAG_BYTE, value); }
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
}
