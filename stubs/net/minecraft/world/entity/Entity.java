// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Every entity has the same 0.6 by 1.8 box whatever its type, getName gives the Java class's
 * simple name, and isSpectator is always false, where Minecraft takes size and name from the
 * entity type and a spectator player answers true.
 */
public abstract class Entity {
    private static int nextId;
    private final int id = ++nextId;
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    private final CompoundTag persistentData = new CompoundTag();

    private final EntityType<?> type;

    protected Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public Component getName() { return Component.literal(getClass().getSimpleName()); }

    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position()); }
    public double getX() { return position().x; }
    public double getY() { return position().y; }
    public double getZ() { return position().z; }
    public int getBlockX() { return blockPosition().getX(); }
    public int getBlockY() { return blockPosition().getY(); }
    public int getBlockZ() { return blockPosition().getZ(); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public float getBbWidth() { return 0.6F; }
    public float getBbHeight() { return 1.8F; }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public AABB getBoundingBox() { Vec3 p = position(); double w = getBbWidth() / 2; return new AABB(p.x - w, p.y, p.z - w, p.x + w, p.y + getBbHeight(), p.z + w); }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public boolean isSpectator() { return false; }
    public void discard() { removed = true; if (level != null) level.removeEntity(this); }
    public CompoundTag getPersistentData() { return persistentData; }
}
