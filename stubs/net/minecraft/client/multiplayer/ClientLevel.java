// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RecipeManager recipes) { super(dimension, true, recipes); }
}
