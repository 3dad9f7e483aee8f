/*
 * Immutable survey state tying a colony, owner, hut and worker to a catalogued target item, with a
 * revision counter, a lifecycle state and a count of inspected candidates. next and
 * advanceCandidate return a new record with the revision raised by one, and the compact
 * constructor rejects invalid fields. save and load round-trip the record through an NBT compound
 * marked version 1.
 */
package dev.valralin.surveyor;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record SurveyRecord(UUID id, int colony, UUID owner, BlockPos hut, int worker, UUID workerUuid,
        ResourceLocation target, long revision, State state, int inspected) {

    /**
     * Legal moves are PREPARING to SEARCHING or CANCELLED, SEARCHING to RETURNING, RETURNING to
     * COMPLETE or CANCELLED, and any active non-recovery state to RECOVERY_REQUIRED; the last
     * three states have no exits.
     */
    public enum State {
        PREPARING,
        SEARCHING,
        RETURNING,
        COMPLETE,
        CANCELLED,
        RECOVERY_REQUIRED
    }

    public SurveyRecord {
        Objects.requireNonNull(id); Objects.requireNonNull(owner); Objects.requireNonNull(workerUuid); Objects.requireNonNull(state);
        hut = hut.immutable();
        // inspected is capped at 32 to match advanceCandidate's budget, and target must be an item
        // known to SurveyResourceCatalog.
        if (colony <= 0 || worker <= 0 || revision < 0 || inspected < 0 || inspected > 32 || SurveyResourceCatalog.find(target).isEmpty()) {
            throw new IllegalArgumentException("Invalid survey record");
        }
    }

    public static SurveyRecord create(UUID id, int colony, UUID owner, BlockPos hut, int worker, UUID workerUuid, ResourceLocation target) {
        return new SurveyRecord(id, colony, owner, hut, worker, workerUuid, target, 0L, State.PREPARING, 0);
    }
    public boolean belongsToWorker(int expectedId, UUID expectedUuid) { return worker == expectedId && workerUuid.equals(expectedUuid); }
    /**
     * RECOVERY_REQUIRED counts as active, so a stuck survey still blocks a new one for its colony
     * in SurveySavedData.add.
     */
    public boolean active() { return state != State.COMPLETE && state != State.CANCELLED; }
    public SurveyRecord next(State next) {
        boolean legal = switch (state) {
            case PREPARING -> next == State.SEARCHING || next == State.CANCELLED;
            case SEARCHING -> next == State.RETURNING;
            case RETURNING -> next == State.COMPLETE || next == State.CANCELLED;
            default -> false;
        };
        // Example: a SEARCHING record may jump to RECOVERY_REQUIRED even though its switch arm
        // allows only RETURNING.
        if (active() && state != State.RECOVERY_REQUIRED && next == State.RECOVERY_REQUIRED) legal = true;
        if (!legal) throw new IllegalStateException("Invalid survey transition " + state + " -> " + next);
        // addExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping the revision.
        return new SurveyRecord(id, colony, owner, hut, worker, workerUuid, target, Math.addExact(revision, 1L), next, inspected);
    }
    public SurveyRecord advanceCandidate() {
        // Example: inspected 31 advances to 32, and a further call throws.
        if (state != State.SEARCHING || inspected >= 32) throw new IllegalStateException("Search budget exhausted");
        return new SurveyRecord(id, colony, owner, hut, worker, workerUuid, target, Math.addExact(revision, 1L), state, inspected + 1);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag(); t.putInt("version", 1); t.putUUID("id", id); t.putInt("colony", colony);
        t.putUUID("owner", owner); t.putLong("hut", hut.asLong()); t.putInt("worker", worker); t.putUUID("workerUuid", workerUuid);
        t.putString("target", target.toString()); t.putLong("revision", revision); t.putString("state", state.name()); t.putInt("inspected", inspected); return t;
    }
    public static SurveyRecord load(CompoundTag t) {
        // The constructor re-validates loaded fields, and State.valueOf throws on an unknown state
        // name.
        if (t.getInt("version") != 1) throw new IllegalArgumentException("Unsupported survey version");
        return new SurveyRecord(t.getUUID("id"), t.getInt("colony"), t.getUUID("owner"), BlockPos.of(t.getLong("hut")), t.getInt("worker"),
                t.getUUID("workerUuid"), ResourceLocation.parse(t.getString("target")), t.getLong("revision"), State.valueOf(t.getString("state")), t.getInt("inspected"));
    }
}
