/*
 * Holds an approved terrain plan together with an arrival camp, exactly four arrival spots and up
 * to eight temporary storage spots, and every constructor checks these rules. review searches rows
 * in front of the request centre for a dry camp and a line of arrival spots. It then checks that
 * every building upgrade volume and a fixed access box lie on the allowed land, and runs the water
 * review. Last, it sizes the storage from the blocks to clear and places it on rings around the
 * camp. save always writes version 2; load also accepts version 1; fingerprint hashes the plan and
 * every position.
 */
package dev.valralin.remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Approved terrain plan, arrival camp with four arrival spots and temporary storage spots.*/
public record PreparedSite(SitePreparationPlan terrain, BlockPos camp, List<BlockPos> arrivals, List<BlockPos> storage) {
    /**
     * Gives an empty storage list, which the storage rules below accept.
     */
    public PreparedSite(SitePreparationPlan terrain, BlockPos camp, List<BlockPos> arrivals) { this(terrain, camp, arrivals, List.of()); }

    /**
     * Positions are copied to immutable form so a mutable BlockPos passed in cannot change the
     * record later. contains and HashSet compare BlockPos by coordinates, so these checks also
     * work before camp is made immutable.
     */
    public PreparedSite {
        Objects.requireNonNull(terrain);
        storage = storage.stream().map(BlockPos::immutable).toList();
        // Storage may hold zero to eight spots, with no duplicates and none on the camp or on an
        // arrival spot.
        if (storage.size() > 8 || new HashSet<>(storage).size() != storage.size()
                || storage.contains(camp) || storage.stream().anyMatch(arrivals::contains)) throw new IllegalArgumentException("Invalid camp storage");
        camp = camp.immutable();
        arrivals = arrivals.stream().map(BlockPos::immutable).toList();
        // Needs an approved plan and four distinct arrival spots, none of them on the camp.
        if (!terrain.approved() || arrivals.size() != 4 || new HashSet<>(arrivals).size() != 4 || arrivals.contains(camp))
            throw new IllegalArgumentException("Invalid prepared site");
    }

    /** Picks a dry arrival camp and storage spots near the site centre and reviews the terrain to prepare.*/
    public static PreparedSite review(ServerLevel level, RemoteModels.SiteRequest request,
                                      List<RemoteModels.BuildingPlan> buildings) {
        // Fails unless FoundingRoster.free accepts the request and at least one building is given.
        if (!FoundingRoster.free(request) || buildings.isEmpty())
            throw new IllegalArgumentException("Terrain preparation needs a four-settler founding plan");
        ArrayList<BoundingBox> volumes = new ArrayList<>();
        buildings.forEach(b -> volumes.add(b.upgradeVolume()));
        BlockPos c = request.center();
        // Access box relative to the centre: x from -36 to +46, y from 0 to +8, z from -28 to +40.
        // For example, centre (100,64,200) gives (64,64,172) to (146,72,240).
        volumes.add(new BoundingBox(c.getX() - 36, c.getY(), c.getZ() - 28, c.getX() + 46, c.getY() + 8, c.getZ() + 40));
        BlockPos camp = null;
        List<BlockPos> arrivals = List.of();
        // Tries z offsets 8, 12, 16 and 20 and stops at the first that works. At z=8 the arrivals
        // are x offsets -2, 0, 2 and 4 and the camp is x -5, all at the centre's height. All five
        // spots must be on allowed land, outside every upgrade volume and dry.
        for (int z = 8; z <= 20 && camp == null; z += 4) {
            BlockPos candidate = c.offset(-5, 0, z);
            ArrayList<BlockPos> targets = new ArrayList<>();
            for (int i = 0; i < 4; i++) targets.add(c.offset(i * 2 - 2, 0, z));
            ArrayList<BlockPos> all = new ArrayList<>(targets); all.add(candidate);
            if (all.stream().allMatch(p -> request.allowedArea().isInside(p) && buildings.stream()
                    .noneMatch(b -> b.upgradeVolume().isInside(p)) && dry(level, p))) { camp = candidate; arrivals = targets; }
        }
        if (camp == null) throw new IllegalArgumentException("No safe natural arrival camp; survey another site");
        // Runs only after a camp is found, so a site with no camp reports the camp error first.
        for (BoundingBox v : volumes)
            if (!RemoteModels.contains(request.allowedArea(), v))
                throw new IllegalArgumentException("Prepared access lies outside approved land");
        SitePreparationPlan plan = SitePreparationPlan.reviewContainedWater(level, volumes, Set.of());
        if (!plan.approved()) throw new IllegalArgumentException(String.join("; ", plan.blockers()));
        // One storage spot per 256 blocks to clear, rounded up and capped at 8. For example, 300
        // gives (300+255)/256 = 2, and 0 gives 0, so no storage.
        int count = Math.min(8, (plan.clearRequired() + 255) / 256);
        ArrayList<BlockPos> storage = new ArrayList<>();
        // Tries rings of radius 2, 4 and 6 around the camp in steps of 2, so chosen spots are
        // never next to each other. The radius-2 ring alone has 8 points: dx and dz in {-2,0,2},
        // without the centre.
        for (int radius = 2; radius <= 6 && storage.size() < count; radius += 2)
            for (int dx = -radius; dx <= radius && storage.size() < count; dx += 2)
                for (int dz = -radius; dz <= radius && storage.size() < count; dz += 2) {
                    // Keeps only points on the ring's edge, since inner points were already tried
                    // on a smaller ring.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    BlockPos target = camp.offset(dx, 0, dz);
                    if (request.allowedArea().isInside(target) && !arrivals.contains(target)
                            && buildings.stream().noneMatch(b -> b.upgradeVolume().isInside(target))
                            && dry(level, target)) storage.add(target);
                }
        // A count of 0 passes with empty storage; any shortfall rejects the site.
        if (storage.size() != count) throw new IllegalArgumentException("No supported temporary storage area; survey another site");
        return new PreparedSite(plan, camp, arrivals, storage);
    }

    /**
     * A spot is dry when its chunk is loaded and it is inside the world border. It also needs no
     * block entity at the spot or below it, a solid top face below with no fluid, and air in the
     * spot and the block above it.
     */
    static boolean dry(ServerLevel l, BlockPos p) { return l.hasChunkAt(p) && l.getWorldBorder().isWithinBounds(p)
            && l.getBlockEntity(p) == null && l.getBlockEntity(p.below()) == null
            && l.getBlockState(p.below()).isFaceSturdy(l, p.below(), Direction.UP) && l.getFluidState(p.below()).isEmpty()
            && l.getBlockState(p).isAir() && l.getBlockState(p.above()).isAir(); }

    public String fingerprint() {
        // Empty storage adds nothing to the hashed text.
        return ArcologySettlementLayout.sha(terrain.fingerprint() + camp + arrivals.toString() + (storage.isEmpty() ? "" : storage.toString()));
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag(); t.putInt("version", 2); t.put("terrain", terrain.save());
        t.putLong("camp", camp.asLong());
        t.putLongArray("arrivals", arrivals.stream().mapToLong(BlockPos::asLong).toArray());
        t.putLongArray("storage", storage.stream().mapToLong(BlockPos::asLong).toArray());
        return t;
    }

    public static PreparedSite load(CompoundTag t) {
        // A missing version reads as 0 and is rejected. Version 2 must have a storage array; camp
        // and arrivals are needed in both versions. The constructor then checks all site rules
        // again.
        if (t.getInt("version") != 1 && t.getInt("version") != 2 || (t.getInt("version") == 2
                && !t.contains("storage", net.minecraft.nbt.Tag.TAG_LONG_ARRAY)) || !t.contains("camp", net.minecraft.nbt.Tag.TAG_LONG)
                || !t.contains("arrivals", net.minecraft.nbt.Tag.TAG_LONG_ARRAY))
            throw new IllegalArgumentException("Unknown preparation version");
        return new PreparedSite(SitePreparationPlan.load(t.getCompound("terrain")), BlockPos.of(t.getLong("camp")),
                Arrays.stream(t.getLongArray("arrivals")).mapToObj(BlockPos::of).toList(),
                Arrays.stream(t.getLongArray("storage")).mapToObj(BlockPos::of).toList());
    }
}
