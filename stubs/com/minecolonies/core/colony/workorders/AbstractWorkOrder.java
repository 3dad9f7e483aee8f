// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.workorders;

import com.minecolonies.api.colony.workorders.IBuilderWorkOrder;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public abstract class AbstractWorkOrder implements IBuilderWorkOrder {
    private int id;
    protected BlockPos location;
    private BlockPos claimedBy = BlockPos.ZERO;
    protected int currentLevel, targetLevel;
    protected String pack, path;
    public long created = -1;

    protected AbstractWorkOrder(BlockPos location, int currentLevel, int targetLevel, String pack, String path) {
        this.location = location; this.currentLevel = currentLevel; this.targetLevel = targetLevel; this.pack = pack; this.path = path;
    }

    @Override public int getID() { return id; }
    @Override public void setID(int id) { this.id = id; }
    @Override public BlockPos getLocation() { return location; }
    @Override public BlockPos getClaimedBy() { return claimedBy; }
    @Override public void setClaimedBy(BlockPos builder) { claimedBy = builder == null ? BlockPos.ZERO : builder.immutable(); }
    @Override public int getCurrentLevel() { return currentLevel; }
    @Override public int getTargetLevel() { return targetLevel; }
    @Override public String getStructurePack() { return pack; }
    @Override public String getStructurePath() { return path; }
    public boolean isClaimed() { return !claimedBy.equals(BlockPos.ZERO); }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", this instanceof WorkOrderBuilding ? "building" : "decoration");
        tag.putInt("id", id);
        tag.putLong("location", location.asLong());
        tag.putLong("claimedBy", claimedBy.asLong());
        tag.putInt("current", currentLevel);
        tag.putInt("target", targetLevel);
        tag.putString("pack", pack);
        tag.putString("path", path);
        return tag;
    }

    public static AbstractWorkOrder read(CompoundTag tag) {
        BlockPos at = BlockPos.of(tag.getLong("location"));
        AbstractWorkOrder order = tag.getString("type").equals("building")
            ? new WorkOrderBuilding(at, tag.getInt("current"), tag.getInt("target"), tag.getString("pack"), tag.getString("path"))
            : new WorkOrderDecoration(at, tag.getString("pack"), tag.getString("path"));
        order.id = tag.getInt("id");
        order.claimedBy = BlockPos.of(tag.getLong("claimedBy"));
        return order;
    }
}
