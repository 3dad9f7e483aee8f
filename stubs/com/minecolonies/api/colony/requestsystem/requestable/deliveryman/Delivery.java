// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.requestsystem.requestable.deliveryman;

import com.minecolonies.api.colony.requestsystem.location.ILocation;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import net.minecraft.world.item.ItemStack;

public record Delivery(ILocation getStart, ILocation getTarget, ItemStack getStack, int getPriority) implements IRequestable {}
