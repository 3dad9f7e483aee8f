// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.item.enchantment;

/**
 * description is a String here, while vanilla's holds a Component.
 */
public record Enchantment(String description, int maxLevel) {}
