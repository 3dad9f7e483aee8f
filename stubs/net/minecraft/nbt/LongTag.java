// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private LongTag(long value) { super(TAG_LONG, value); }
    public static LongTag valueOf(long value) { return new LongTag(value); }
}
