// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.entity.citizen;

import net.minecraft.resources.ResourceLocation;

public record VisibleCitizenStatus(ResourceLocation icon, String translationKey) {}
