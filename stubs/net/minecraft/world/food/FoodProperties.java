// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.food;

/**
 * Minecraft's record has more fields.
 */
public record FoodProperties(int nutrition, float saturation) {}
