/*
 * Reviews the terrain under and inside up to 32 bounding volumes of a server level and turns it
 * into a bounded list of block operations: dirt fills beneath each column down to sturdy natural
 * ground, and air clears for natural blocks inside the volume. Every inspected block state is
 * recorded, and each reason to refuse becomes a blocker. A plan with no blockers is approved, and
 * only then can it be saved, fingerprinted from its saved form, and compared with the live world.
 * load rebuilds a plan from NBT and re-checks every rule, and the water-boundary check guards
 * shallow water fills both at review and before each fill runs.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.claim.IChunkClaimData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Bounded reviewed terrain estimate and its drift fingerprint. */
public final class SitePreparationPlan {
    /**
     * Deepest fill below a volume's lowest layer. The downward scan looks one block further for
     * support, and the same number caps the blocks cleared in one column.
     */
    public static final int MAX_DEPTH = 8;
    /**
     * Cap on operations per plan, enforced by review and load and also bounding a journal's total.
     */
    public static final int MAX_OPERATIONS = 32_768;
    /**
     * Cap on the review's estimated inspection count and on the number of saved observations.
     */
    public static final int MAX_INSPECTED = 262_144;
    private final List<Operation> operations;
    /**
     * Every block state seen during review, keyed by position; save writes it, and matches and
     * validateWater compare the world against it.
     */
    private final Map<BlockPos, BlockState> observed;
    private final List<String> blockers;
    /**
     * Computed on first use from the saved form, then cached.
     */
    private String fingerprint;

    public enum Kind { CLEAR, FILL }
    /**
     * original is the state seen at review time. target is the state to place: air for CLEAR, dirt
     * for FILL.
     */
    public record Operation(BlockPos pos, BlockState original,
                            BlockState target, Kind kind) {
        /**
         * Stores an immutable copy of the position; a null position fails on the immutable() call.
         */
        public Operation { pos = pos.immutable(); Objects.requireNonNull(original); Objects.requireNonNull(target);
            Objects.requireNonNull(kind); }
    }

    private SitePreparationPlan(List<Operation> operations, Map<BlockPos, BlockState> observed,
                                Collection<String> blockers) {
        this.operations = List.copyOf(operations);
        this.observed = Map.copyOf(observed);
        this.blockers = List.copyOf(blockers);
    }

    public List<Operation> operations() { return operations; }
    /**
     * True when every observed position lies inside the area and in one of the given chunks. A
     * rejected plan has no observations and passes trivially.
     */
    public boolean within(BoundingBox area, Set<ChunkPos> chunks) { return observed.keySet().stream()
            .allMatch(p -> area.isInside(p) && chunks.contains(new ChunkPos(p))); }
    public List<String> blockers() { return blockers; }
    public boolean approved() { return blockers.isEmpty(); }
    public int dirtRequired() { return (int) operations.stream().filter(o -> o.kind == Kind.FILL).count(); }
    public int clearRequired() { return (int) operations.stream().filter(o -> o.kind == Kind.CLEAR).count(); }
    /**
     * Throws for an unapproved plan because save does.
     */
    public String fingerprint() { if (fingerprint == null) fingerprint = ArcologySettlementLayout.sha(save().toString());
        return fingerprint; }

    public CompoundTag save() {
        if (!approved()) throw new IllegalStateException("Only approved terrain estimates can be saved");
        var tag = new CompoundTag();
        // Version 2 marks a plan that fills water, and load accepts fluid originals only under
        // that version; other plans stay at version 1.
        tag.putInt("version", operations.stream().anyMatch(o -> water(o.original)) ? 2 : 1);
        var states = new ListTag();
        // Observations are written in position order, so the string hashed by fingerprint does not
        // depend on the order in which blocks were seen.
        observed.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            var row = new CompoundTag();
            row.putLong("pos", e.getKey().asLong());
            row.put("state", NbtUtils.writeBlockState(e.getValue()));
            states.add(row);
        });
        tag.put("observed", states);
        var ops = new ListTag();
        // Only position and kind are written. load rebuilds the original from the observation at
        // that position and the target from the kind.
        for (Operation o : operations) {
            var row = new CompoundTag();
            row.putLong("pos", o.pos.asLong());
            row.putString("kind", o.kind.name());
            ops.add(row);
        }
        tag.put("operations", ops);
        return tag;
    }

    public static SitePreparationPlan load(CompoundTag tag) {
        // A missing version reads as 0 and is refused.
        if ((tag.getInt("version") != 1 && tag.getInt("version") != 2)
                || !tag.contains("observed", Tag.TAG_LIST)
                || !tag.contains("operations", Tag.TAG_LIST))
            throw new IllegalArgumentException("Unknown terrain estimate");
        var states = tag.getList("observed", Tag.TAG_COMPOUND);
        var ops = tag.getList("operations", Tag.TAG_COMPOUND);
        // An empty observation list, or more observations or operations than the caps allow, is
        // refused before any state is parsed.
        if (states.isEmpty() || states.size() > MAX_INSPECTED
                || ops.size() > MAX_OPERATIONS)
            throw new IllegalArgumentException("Invalid terrain estimate size");
        var observed = new LinkedHashMap<BlockPos, BlockState>();
        for (Tag raw : states) {
            CompoundTag row = (CompoundTag) raw;
            var stateTag = row.getCompound("state");
            var state = NbtUtils.readBlockState(
                    BuiltInRegistries.BLOCK.asLookup(), stateTag);
            // The parsed state must write back to exactly the stored tag, which refuses any block
            // or property that did not read faithfully. A repeated position is refused too.
            if (!row.contains("pos", Tag.TAG_LONG) || !NbtUtils
                    .writeBlockState(state).equals(stateTag)
                    || observed.putIfAbsent(BlockPos.of(row.getLong("pos")), state) != null)
                throw new IllegalArgumentException("Invalid terrain observation");
        }
        var operations = new ArrayList<Operation>();
        var seen = new HashSet<BlockPos>();
        for (Tag raw : ops) {
            CompoundTag row = (CompoundTag) raw;
            var p = BlockPos.of(row.getLong("pos"));
            var before = observed.get(p);
            // An unknown kind name makes valueOf throw the same IllegalArgumentException type.
            var kind = Kind.valueOf(row.getString("kind"));
            // Each operation must name a distinct observed position. A block holding fluid may
            // appear only in a version 2 plan, as a FILL of plain water. CLEAR needs a non-air
            // natural block. FILL needs air, a natural block or plain water.
            if (!row.contains("pos", Tag.TAG_LONG) || before == null
                    || !seen.add(p) || (!before.getFluidState().isEmpty()
                    && (tag.getInt("version") != 2
                    || kind != Kind.FILL || !water(before)))
                    || (kind == Kind.CLEAR
                    && (before.isAir() || !natural(before)))
                    || (kind == Kind.FILL && !before.isAir()
                    && !natural(before) && !water(before)))
                throw new IllegalArgumentException("Invalid terrain operation");
            operations.add(new Operation(p, before,
                    kind == Kind.CLEAR ? Blocks.AIR.defaultBlockState()
                            : Blocks.DIRT.defaultBlockState(), kind));
        }
        // Re-runs the containment check, so a saved plan with uncontained water fills fails to
        // load with that check's message.
        waterBoundary(operations, observed);
        // Loaded plans carry no blockers and are therefore approved.
        return new SitePreparationPlan(operations, observed, List.of());
    }

    /**
     * Any observed position that is now unloaded, claimed, outside the border, holding a block
     * entity or in a different state makes the plan stale. An unapproved plan never matches.
     */
    public boolean matches(ServerLevel level) {
        return approved() && observed.entrySet().stream().allMatch(e ->
                available(level, e.getKey()) && level.getBlockEntity(e.getKey()) == null
                && level.getBlockState(e.getKey()).equals(e.getValue()));
    }

    public static SitePreparationPlan review(ServerLevel level, RemoteModels.SiteRequest request,
                                             List<RemoteModels.BuildingPlan> buildings) {
        // Each building's upgrade volume must sit inside the requested area before any terrain is
        // read.
        if (buildings.stream().anyMatch(b -> !RemoteModels.contains(request.allowedArea(), b.upgradeVolume())))
            return rejected("Building lies outside the approved area");
        return review(level, buildings.stream().map(RemoteModels.BuildingPlan::upgradeVolume).toList());
    }

    public static SitePreparationPlan review(ServerLevel level, List<BoundingBox> volumes) {
        // Dry review: any fluid below or inside a volume becomes a blocker.
        return review(level, volumes, Set.of(), false);
    }

    public static SitePreparationPlan reviewContainedWater(ServerLevel level,
            List<BoundingBox> volumes, Set<BlockPos> preserved) {
        // Wet review: plain water up to two blocks below a volume may be filled if it is contained
        // and no change touches a preserved position.
        return review(level, volumes, Set.copyOf(preserved), true);
    }

    private static SitePreparationPlan review(ServerLevel level, List<BoundingBox> volumes,
            Set<BlockPos> preserved, boolean wet) {
        if (volumes.isEmpty() || volumes.size() > 32)
            return rejected("Invalid preparation footprint");
        long inspection = 0;
        for (BoundingBox v : volumes) {
            long width = (long) v.maxX() - v.minX() + 1;
            long depth = (long) v.maxZ() - v.minZ() + 1;
            long height = (long) v.maxY() - v.minY() + 1;
            // Per-volume limits: at most 112 blocks wide and deep and 128 high, with both vertical
            // ends strictly inside the build height.
            if (width > 112
                    || depth > 112
                    || height > 128
                    || v.minY() <= level.getMinBuildHeight()
                    || v.maxY() >= level.getMaxBuildHeight())
                return rejected("Preparation footprint exceeds safe bounds");
            // Each column costs its height plus the nine blocks scanned below it. A 112 by 112
            // volume costs 12,544 per layer, so height 11 fits (12,544 × 20 = 250,880), while
            // height 12 gives 263,424 and exceeds the 262,144 budget.
            inspection += width * depth * (height + MAX_DEPTH + 1L);
            if (inspection > MAX_INSPECTED)
                return rejected("Terrain inspection budget exceeded");
        }

        var observed = new LinkedHashMap<BlockPos, BlockState>();
        var changes = new LinkedHashMap<BlockPos, Operation>();
        var blockers = new LinkedHashSet<String>();
        // Each column runs the downward support scan first, then the top-down clearing scan.
        for (BoundingBox v : volumes) for (int x = v.minX(); x <= v.maxX(); x++)
            for (int z = v.minZ(); z <= v.maxZ(); z++) {
                var fill = new ArrayList<BlockPos>();
                boolean supported = false;
                // Positions that are air, natural but not sturdy, or allowed water are queued for
                // filling until a sturdy top face ends the scan.
                for (int dy = 1; dy <= MAX_DEPTH + 1; dy++) {
                    var p = new BlockPos(x, v.minY() - dy, z);
                    var s = observe(level, p, observed, blockers);
                    if (s == null) break;
                    // In wet mode only plain water within two blocks of the volume passes. Any
                    // other fluid, or any fluid in dry mode, stops the column with a blocker.
                    if (!s.getFluidState().isEmpty() && (!wet || !water(s) || dy > 2)) {
                        blockers.add("Wet foundations need enclosed source water at most two blocks deep");
                        break;
                    }
                    // A sturdy top face is support only when the block is natural. For example, a
                    // natural sturdy block at dy 3 yields fills at dy 1 and 2.
                    if (s.isFaceSturdy(level, p, net.minecraft.core.Direction.UP)) {
                        if (!natural(s)) blockers.add("Foundation touches an existing structure");
                        else supported = true;
                        break;
                    }
                    if (!s.isAir() && !natural(s)
                            && (!wet || !water(s))) {
                        blockers.add("Foundation contains protected blocks");
                        break;
                    }
                    // The ninth block may only give support, never be filled. A column without
                    // sturdy ground within nine blocks stays unsupported and gets no fills.
                    if (dy > MAX_DEPTH) break;
                    fill.add(p);
                }
                if (!supported) blockers.add("Foundation cannot reach solid ground within eight blocks");
                else for (int i = fill.size() - 1; i >= 0; i--) {
                    var p = fill.get(i);
                    // Every queued position was observed first, so observed holds its state.
                    put(changes, new Operation(p, observed.get(p),
                            Blocks.DIRT.defaultBlockState(), Kind.FILL), blockers);
                }

                int cut = 0;
                for (int y = v.maxY(); y >= v.minY(); y--) {
                    var p = new BlockPos(x, y, z);
                    var s = observe(level, p, observed, blockers);
                    // Unavailable positions already produced a blocker in observe and are only
                    // skipped here.
                    if (s == null || s.isAir()) continue;
                    if (!s.getFluidState().isEmpty()) {
                        blockers.add("Water must be preserved or separately contained");
                        continue;
                    }
                    if (!natural(s)) {
                        blockers.add("Clearing would disturb a protected or constructed block");
                        continue;
                    }
                    // Only clearable blocks count toward the column limit, so air gaps inside the
                    // volume do not.
                    cut++;
                    put(changes, new Operation(p, s, Blocks.AIR.defaultBlockState(), Kind.CLEAR), blockers);
                }
                if (cut > MAX_DEPTH) blockers.add("Excavation exceeds eight blocks in one column");
                // Checked after each column, so review stops as soon as the operation cap is
                // crossed.
                if (changes.size() > MAX_OPERATIONS)
                    return rejected("Preparation exceeds the block-operation budget");
            }
        // Preserved positions may be observed but not changed.
        if (changes.keySet().stream().anyMatch(preserved::contains))
            blockers.add("Preparation would disturb a preserved aquatic area");
        if (wet) {
            var waters = changes.values().stream().filter(o -> water(o.original)).toList();
            if (waters.size() > 512)
                blockers.add("Shallow-water preparation exceeds 512 blocks");
            else {
                // Each water fill's six neighbours are observed so that waterBoundary has their
                // states. This can add blockers for unavailable neighbours and push the
                // observation count past the budget.
                for (Operation op : waters) for (var direction : net.minecraft.core.Direction.values())
                    observe(level, op.pos.relative(direction), observed, blockers);
                if (observed.size() > MAX_INSPECTED)
                    blockers.add("Terrain inspection budget exceeded");
                try {
                    // Containment failures become blockers, so review still returns a plan.
                    waterBoundary(new ArrayList<>(changes.values()), observed);
                } catch (IllegalArgumentException rejected) {
                    blockers.add(rejected.getMessage());
                }
            }
        }
        var sorted = new ArrayList<>(changes.values());
        // CLEAR sorts before FILL by enum order. Clears run by x, then z, then top down. Fills run
        // by y from the bottom up, then x, then z, so each layer is filled before the one above
        // it.
        sorted.sort(Comparator.comparing(Operation::kind)
                .thenComparingInt(o -> o.kind == Kind.CLEAR ? o.pos.getX() : o.pos.getY())
                .thenComparingInt(o -> o.kind == Kind.CLEAR ? o.pos.getZ() : o.pos.getX())
                .thenComparingInt(o -> o.kind == Kind.CLEAR ? -o.pos.getY() : o.pos.getZ()));
        return new SitePreparationPlan(sorted, observed, blockers);
    }

    static boolean water(BlockState state) {
        // Only the default water state counts; any other water state does not.
        return state.equals(Blocks.WATER.defaultBlockState());
    }

    private static boolean wall(BlockState state, BlockPos pos) {
        // A wall is fluid-free dirt or overworld base stone with a full collision cube. The shape
        // comes from an empty getter, so neighbours do not affect it.
        return state != null && state.getFluidState().isEmpty()
                && (state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD))
                && Block.isShapeFullBlock(state.getCollisionShape(EmptyBlockGetter.INSTANCE, pos));
    }

    /**
     * Checks that every water fill is contained, and returns each water-fill position plus its six
     * neighbours.
     */
    private static Set<BlockPos> waterBoundary(List<Operation> ops, Map<BlockPos, BlockState> states) {
        var wet = new HashSet<BlockPos>();
        var changed = new HashSet<BlockPos>();
        for (Operation op : ops) {
            changed.add(op.pos);
            if (water(op.original)) {
                if (op.kind != Kind.FILL) throw new IllegalArgumentException("Water cannot be cleared");
                wet.add(op.pos);
            }
        }
        if (wet.size() > 512)
            throw new IllegalArgumentException("Shallow-water preparation exceeds 512 blocks");
        var boundary = new HashSet<>(wet);
        for (BlockPos p : wet) {
            // Water both above and below means three stacked fills, which is more than two deep.
            // Fills at y 60 and 61 pass: for 60, the block at 59 must be a wall, and for 61, the
            // block at 62 must be air.
            if (wet.contains(p.above()) && wet.contains(p.below()))
                throw new IllegalArgumentException("Water exceeds two blocks deep");
            for (var direction : net.minecraft.core.Direction.values()) {
                var n = p.relative(direction);
                boundary.add(n);
                if (wet.contains(n)) continue;
                var state = states.get(n);
                // Each non-water neighbour must have been observed and must not be changed itself;
                // the one above must be air and the others walls.
                if (changed.contains(n) || state == null
                        || (direction == net.minecraft.core.Direction.UP
                        ? !state.isAir() : !wall(state, n)))
                    throw new IllegalArgumentException(
                            "Water needs intact natural walls, bottom and a clear surface");
            }
        }
        return boundary;
    }

    /**
     * Runs before the water fill at cursor; operations before cursor are taken as already applied.
     */
    public void validateWater(ServerLevel level, int cursor) {
        if (cursor < 0 || cursor >= operations.size() || !water(operations.get(cursor).original))
            throw new IllegalArgumentException("Not a planned water fill");
        var boundary = waterBoundary(operations, observed);
        var expected = new HashMap<BlockPos, BlockState>();
        for (BlockPos p : boundary) expected.put(p, observed.get(p));
        // Inside the boundary only earlier water fills are changed positions, so their expected
        // state becomes dirt. In the stacked example, the upper fill expects dirt below it.
        for (int i = 0; i < cursor; i++) {
            var op = operations.get(i);
            if (expected.containsKey(op.pos)) expected.put(op.pos, op.target);
        }
        for (var entry : expected.entrySet()) {
            var p = entry.getKey();
            if (!level.hasChunkAt(p) || !level.getWorldBorder().isWithinBounds(p)
                    || level.getBlockEntity(p) != null
                    || !level.getBlockState(p).equals(entry.getValue()))
                throw new IllegalStateException(
                        "Water containment changed; review the site");
        }
    }

    private static void put(Map<BlockPos, Operation> changes, Operation op, Set<String> blockers) {
        // The first operation at a position wins. An identical duplicate from overlapping volumes
        // is accepted, and a different one becomes a blocker.
        var old = changes.putIfAbsent(op.pos, op);
        if (old != null && !old.equals(op)) blockers.add("Preparation footprints conflict");
    }

    private static BlockState observe(ServerLevel level, BlockPos p, Map<BlockPos, BlockState> observed,
                                      Set<String> blockers) {
        if (!available(level, p)) {
            blockers.add("Terrain is unloaded, claimed, or outside the world border");
            return null;
        }
        if (level.getBlockEntity(p) != null) {
            blockers.add("Terrain contains a protected container or block entity");
            return null;
        }
        var s = level.getBlockState(p);
        // Keeps the first state seen, so repeated observations never overwrite it.
        observed.putIfAbsent(p, s);
        return s;
    }

    private static boolean available(ServerLevel level, BlockPos p) {
        if (level.isOutsideBuildHeight(p) || !level.hasChunkAt(p)
                || !level.getWorldBorder().isWithinBounds(p)) return false;
        IChunkClaimData claim = IColonyManager.getInstance().getClaimData(level.dimension(), new ChunkPos(p));
        // A chunk with no claim data, or a claim whose owning colony id is 0, counts as available.
        return claim == null || claim.getOwningColony() == 0;
    }

    static boolean natural(BlockState s) {
        // Leaves are natural unless their persistent property is set; leaves without that property
        // are also natural.
        if (s.is(BlockTags.LEAVES))
            return !s.hasProperty(LeavesBlock.PERSISTENT) || !s.getValue(LeavesBlock.PERSISTENT);
        return s.is(BlockTags.LOGS) || s.is(BlockTags.DIRT) || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS)
                || s.is(Blocks.SAND) || s.is(Blocks.RED_SAND) || s.is(Blocks.GRAVEL)
                || s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS)
                || s.is(Blocks.FERN) || s.is(Blocks.LARGE_FERN)
                || s.is(Blocks.VINE) || s.is(Blocks.SNOW);
    }

    private static SitePreparationPlan rejected(String reason) {
        // No observations and one blocker, so the plan is unapproved, never matches and cannot be
        // saved.
        return new SitePreparationPlan(List.of(), Map.of(), List.of(reason));
    }
}
