// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    private Attributes() {}
    public static final Attribute FOLLOW_RANGE = new Attribute("generic.follow_range", 32.0D);
}
