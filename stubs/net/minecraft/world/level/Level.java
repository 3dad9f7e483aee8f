// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Blocks by position (unset positions show a flat world: bedrock at the bottom, stone, dirt, grass at y=63, air above),
 * block entities, entities by UUID, loaded chunks and game time.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RecipeManager recipes;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected final Map<ChunkPos, LevelChunk> chunks = new LinkedHashMap<>();
    private final WorldBorder border = new WorldBorder();
    protected long gameTime;
    /** The highest y of a set block or of the flat ground: above it every column is air. */
    protected int top = 63;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RecipeManager recipes) {
        this.dimension = dimension; this.isClientSide = clientSide; this.recipes = recipes;
    }

    private static ResourceKey<Level> key(String id) { return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(id)); }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return isClientSide; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public MinecraftServer getServer() { return null; }
    public RecipeManager getRecipeManager() { return recipes; }
    public WorldBorder getWorldBorder() { return border; }
    public long getGameTime() { return gameTime; }
    /**
     * Returns the game time itself; the game keeps a separate day time, which commands can change
     * alone.
     */
    public long getDayTime() { return gameTime; }
    /**
     * Every position gives a new plains holder, where the game reads the biome stored for that
     * position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return new Holder.Reference<>(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), new Biome()); }

    /**
     * Fixed for all dimensions here; the game takes them from the dimension type (nether and end
     * span 0 to 256).
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public int getHeight() { return getMaxBuildHeight() - getMinBuildHeight(); }
    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    public boolean hasChunk(int x, int z) { return chunks.containsKey(new ChunkPos(x, z)); }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(new ChunkPos(x, z), c -> new LevelChunk(this, c)); }
    public java.util.Collection<ChunkPos> chunkPositions() { return java.util.List.copyOf(chunks.keySet()); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    protected BlockState generated(BlockPos pos) {
        int y = pos.getY();
        Block block = y < getMinBuildHeight() || y > 63 ? Blocks.AIR : y == getMinBuildHeight() ? Blocks.BEDROCK
                : y < 60 ? Blocks.STONE : y < 63 ? Blocks.DIRT : Blocks.GRASS_BLOCK;
        return block.defaultBlockState();
    }

    /**
     * Positions outside the build height read as plain air here, where the game gives void air.
     */
    public BlockState getBlockState(BlockPos pos) { BlockState s = blocks.get(pos); return s != null ? s : generated(pos); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /**
     * The flags are ignored: no neighbour updates, placement callbacks, lighting or client sync
     * happen here, unlike the game.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        blocks.put(pos, state);
        top = Math.max(top, pos.getY());
        if (old.getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            }
        }
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL); }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity entity) {
        BlockEntity old = blockEntities.put(entity.getBlockPos(), entity);
        if (old != null && old != entity) old.setRemoved();
        entity.setLevel(this);
        entity.clearRemoved();
    }
    public void removeBlockEntity(BlockPos pos) { BlockEntity old = blockEntities.remove(pos); if (old != null) old.setRemoved(); }
    public List<BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        return blockEntities.values().stream().filter(e -> new ChunkPos(e.getBlockPos()).equals(chunk)).toList();
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = Math.min(top, getMaxBuildHeight() - 1); y >= getMinBuildHeight(); y--) {
            BlockState s = getBlockState(new BlockPos(x, y, z));
            boolean counts = switch (type) {
                case WORLD_SURFACE -> !s.isAir();
                case MOTION_BLOCKING -> s.isSolid() || !s.getFluidState().isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> (s.isSolid() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES);
                case OCEAN_FLOOR -> s.isSolid();
            };
            if (counts) return y + 1;
        }
        return getMinBuildHeight();
    }

    /**
     * Any non-empty collision shape blocks its whole cell and entities are ignored, whereas the
     * game tests exact shapes and collidable entities.
     */
    public boolean noCollision(AABB box) {
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7)))
            if (!getBlockState(p).getCollisionShape(this, p).isEmpty()) return false;
        return true;
    }
    public boolean noCollision(Entity entity) { return noCollision(entity.getBoundingBox()); }

    /** Walks the ray in small steps and reports the first block with a collision shape. */
    public BlockHitResult clip(ClipContext context) {
        // Block and fluid modes are ignored and the hit is the sample point, not the exact face
        // the game's trace finds.
        Vec3 from = context.getFrom(), to = context.getTo();
        int steps = (int) Math.ceil(from.distanceTo(to) * 8) + 1;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(to.subtract(from).scale((double) i / steps));
            BlockPos p = BlockPos.containing(at);
            if (!getBlockState(p).getCollisionShape(this, p).isEmpty()) return new BlockHitResult(at, p, false);
        }
        return new BlockHitResult(to, BlockPos.containing(to), true);
    }

    /** As NeoForge's patched game: EntityJoinLevelEvent first, and a cancelled entity stays out. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this); entities.put(entity.getUUID(), entity); return true;
    }
    public void removeEntity(Entity entity) { entities.remove(entity.getUUID(), entity); }
    public Entity getEntity(int id) { return entities.values().stream().filter(e -> e.getId() == id).findFirst().orElse(null); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) found.add(e);
        return found;
    }
    /**
     * Checks only the world border; the game's server worlds also refuse spawn-protected
     * positions.
     */
    public boolean mayInteract(net.minecraft.world.entity.player.Player player, BlockPos pos) { return border.isWithinBounds(pos); }

}
