/*
 * Holds a reviewed building plan with its material cost, a review state and a revision, and
 * converts it to and from NBT. The revision modulo 8 encodes the state. next allows only forward
 * transitions and adds one to the revision. renewedRevision gives the starting revision for a
 * fresh proposal after a rejection. load checks tag types, bounds and duplicate materials before
 * the constructor enforces the same limits as for a newly built record.
 */
package dev.valralin.remote;

import com.ldtteam.structurize.api.RotationMirror;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Durable review; only an approved proposal advances to placement. */
public record ExpansionProposal(RemoteModels.BuildingPlan plan, Map<RemoteModels.ItemKey, Integer> cost,
        ExpansionProposal.State state, long revision) {
    public enum State { PROPOSED, APPROVED, REJECTED, PLACING, PLACED, COMPLETE }
    public ExpansionProposal {
        Objects.requireNonNull(plan); Objects.requireNonNull(state); cost = Map.copyOf(cost);
        // Besides the plan and cost limits, revision % 8 must match the state: 0 proposed, 1
        // approved or rejected, 2 placing, 3 placed, 4 complete; Map.copyOf rejects null keys or
        // values.
        if (!Set.of("home", "lumberjack").contains(plan.role()) || plan.targetLevel() != 1
                || plan.transform() != RotationMirror.NONE || cost.isEmpty() || cost.size() > 128
                || cost.values().stream().anyMatch(n -> n <= 0 || n > 1_000_000) || revision < 0
                || revision % 8 != switch (state) {
                        case PROPOSED -> 0; case APPROVED, REJECTED -> 1;
                        case PLACING -> 2; case PLACED -> 3; case COMPLETE -> 4; }) {
            throw new IllegalArgumentException("Invalid expansion review");
        }
    }

    /** Revisions are disjoint by state; a renewed proposal continues from the rejected revision. */
    public static long renewedRevision(ExpansionProposal rejected) {
        if (rejected.state() != State.REJECTED) {
            throw new IllegalArgumentException("Only rejected reviews can be renewed");
        }
        // A rejected revision is 1 mod 8, so adding 7 reaches the next multiple of 8, the proposed
        // residue: 17 becomes 24; addExact throws on overflow.
        return Math.addExact(rejected.revision(), 7);
    }

    /**
     * True for APPROVED and every later state.
     */
    public boolean approved() { return state != State.PROPOSED && state != State.REJECTED; }
    public ExpansionProposal next(State next) {
        // Each allowed step raises the residue by one, for example 8 proposed, 9 approved, 10
        // placing, 11 placed, 12 complete; REJECTED and COMPLETE have no successor.
        if (!(state == State.PROPOSED && (next == State.APPROVED || next == State.REJECTED))
                && !(state == State.APPROVED && next == State.PLACING)
                && !(state == State.PLACING && next == State.PLACED)
                && !(state == State.PLACED && next == State.COMPLETE)) {
            throw new IllegalArgumentException("Invalid expansion transition");
        }
        return new ExpansionProposal(plan, cost, next, revision + 1);
    }
    /**
     * Transform and target level are not written because the constructor fixes them to NONE and 1.
     */
    public CompoundTag save(HolderLookup.Provider registry) {
        var t = new CompoundTag();
        t.putUUID("operation", plan.operationId());
        t.putString("role", plan.role());
        t.putLong("anchor", plan.anchor().asLong());
        t.putString("pack", plan.pack());
        t.putString("blueprint", plan.blueprint());
        t.putString("hash", plan.hash());
        var v = plan.upgradeVolume();
        // Stored as the min corner then the max corner, the order load reads back.
        t.putIntArray("volume", new int[] { v.minX(), v.minY(), v.minZ(), v.maxX(), v.maxY(), v.maxZ() });
        t.putString("state", state.name());
        t.putLong("revision", revision);
        var costs = new ListTag();
        cost.forEach((item, n) -> {
            var c = new CompoundTag();
            c.put("item", item.stack().save(registry));
            c.putInt("count", n);
            costs.add(c);
        });
        t.put("cost", costs);
        return t;
    }
    public static ExpansionProposal load(CompoundTag t, HolderLookup.Provider registry) {
        if (!t.hasUUID("operation") || !t.contains("anchor", Tag.TAG_LONG) || !t.contains("revision", Tag.TAG_LONG)
                || !t.contains("volume", Tag.TAG_INT_ARRAY) || !(t.get("cost") instanceof ListTag costs)
                || costs.isEmpty() || costs.size() > 128 || costs.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Incomplete expansion record");
        }
        int[] box = t.getIntArray("volume");
        if (box.length != 6 || box[0] > box[3] || box[1] > box[4] || box[2] > box[5]) {
            throw new IllegalArgumentException("Invalid expansion bounds");
        }
        var cost = new LinkedHashMap<RemoteModels.ItemKey, Integer>();
        for (Tag value : costs) {
            var c = (CompoundTag) value;
            // Each saved stack must parse to exactly one item, and a repeated item key is refused
            // through putIfAbsent; count ranges are left to the constructor.
            var item = ItemStack.parseOptional(registry, c.getCompound("item"));
            if (item.isEmpty() || item.getCount() != 1 || !c.contains("count", Tag.TAG_INT)
                    || cost.putIfAbsent(new RemoteModels.ItemKey(item), c.getInt("count")) != null) {
                throw new IllegalArgumentException("Invalid expansion material");
            }
        }
        // State.valueOf throws IllegalArgumentException for an unknown name, and the constructor
        // then rechecks role, cost and the revision residue.
        return new ExpansionProposal(new RemoteModels.BuildingPlan(t.getUUID("operation"), t.getString("role"),
            BlockPos.of(t.getLong("anchor")), t.getString("pack"), t.getString("blueprint"), t.getString("hash"),
            RotationMirror.NONE, new BoundingBox(
                box[0], box[1], box[2], box[3], box[4], box[5]), 1),
                cost, State.valueOf(t.getString("state")), t.getLong("revision"));
    }
}
