// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.util;

public class BlueprintPositionInfo {
    private final BlockInfo info;

    public BlueprintPositionInfo(BlockInfo info) { this.info = info; }

    public BlockInfo getBlockInfo() { return info; }
}
