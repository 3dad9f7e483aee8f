/*
 * Holds one expedition as an immutable value: who runs it, which offer it follows, how many ticks
 * are left, whether it repeats, and its state and status text. Every change builds a new record
 * through tick, transition, returning or message, and each goes through the validating
 * constructor, so an inconsistent record cannot exist. Revision rises by one on each change except
 * a non-final tick. save and load carry the record through NBT under version 1.
 */
package dev.valralin.surveyor;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record GatheringRecord(
        UUID id,
        long revision,
        int colony,
        UUID owner,
        BlockPos hut,
        int worker,
        UUID workerUuid,
        UUID discovery,
        GatheringOffer offer,
        int remaining,
        boolean repeat,
        State state,
        String status) {
    /**
     * Lifecycle runs PREPARING to GATHERING to RETURNING to COMPLETE; RECOVERY_REQUIRED can be
     * entered from PREPARING, GATHERING or RETURNING and has no exit.
     */
    public enum State {
        PREPARING,
        GATHERING,
        RETURNING,
        COMPLETE,
        RECOVERY_REQUIRED
    }

    public GatheringRecord {
        Objects.requireNonNull(id);
        Objects.requireNonNull(owner);
        Objects.requireNonNull(workerUuid);
        Objects.requireNonNull(discovery);
        Objects.requireNonNull(offer);
        Objects.requireNonNull(state);
        Objects.requireNonNull(status);
        // immutable() keeps a mutable BlockPos handed in by the caller from changing this record
        // later.
        hut = Objects.requireNonNull(hut).immutable();
        // remaining must lie in 0..offer.ticks(); GATHERING needs at least one tick left and
        // PREPARING needs the full count, so with ticks 100 a PREPARING record with remaining 99
        // throws. The offer must also equal the catalog entry for its target, which rejects a
        // saved offer whose values no longer match.
        if (revision < 0 || colony <= 0 || worker <= 0 || remaining < 0 || remaining > offer.ticks()
                || status.length() > 256 || state == State.GATHERING && remaining == 0
                || state == State.PREPARING && remaining != offer.ticks()
                || GatheringCatalog.find(offer.target()).filter(offer::equals).isEmpty()) {
            throw new IllegalArgumentException("Invalid gathering record");
        }
    }

    public static GatheringRecord create(UUID id, int colony, UUID owner, BlockPos hut, int worker,
            UUID workerUuid, UUID discovery, GatheringOffer offer, boolean repeat) {
        // Revision 0, full ticks and PREPARING are exactly the shape GatheringSavedData.add
        // accepts.
        return new GatheringRecord(id, 0, colony, owner, hut, worker, workerUuid, discovery,
                offer, offer.ticks(), repeat, State.PREPARING, "Preparing expedition");
    }

    public boolean active() {
        // RECOVERY_REQUIRED still counts as active, so it keeps blocking a new expedition for the
        // colony.
        return this.state != State.COMPLETE;
    }

    private GatheringRecord next(int time, boolean again, State next, String message) {
        // addExact makes a revision overflow throw ArithmeticException instead of wrapping.
        return new GatheringRecord(this.id, Math.addExact(this.revision, 1), this.colony,
                this.owner, this.hut, this.worker, this.workerUuid, this.discovery, this.offer,
                time, again, next, message);
    }

    // The revision only advances on the final tick, when the expedition starts returning.
    public GatheringRecord tick() {
        if (this.state != State.GATHERING) {
            throw new IllegalStateException("Expedition is not gathering");
        }
        // With remaining 3 the result has 2, the same revision and stays GATHERING; with remaining
        // 1 it has 0, revision plus one and RETURNING.
        return new GatheringRecord(this.id, this.remaining == 1 ? Math.addExact(this.revision, 1)
                : this.revision, this.colony, this.owner, this.hut, this.worker, this.workerUuid,
                this.discovery, this.offer, this.remaining - 1, this.repeat,
                this.remaining == 1 ? State.RETURNING : State.GATHERING,
                this.remaining == 1 ? "Returning gathered resources" : "Gathering resources");
    }

    public GatheringRecord transition(State next, String message) {
        boolean legal = this.state == State.PREPARING && next == State.GATHERING
                || this.state == State.RETURNING && next == State.COMPLETE
                || this.active() && this.state != State.RECOVERY_REQUIRED
                        && next == State.RECOVERY_REQUIRED;
        if (!legal) {
            throw new IllegalStateException("Invalid gathering transition");
        }
        // remaining is carried over unchanged; repeat survives only into GATHERING and is cleared
        // on COMPLETE or RECOVERY_REQUIRED.
        return next(this.remaining, next != State.RECOVERY_REQUIRED && next != State.COMPLETE
                && this.repeat, next, message);
    }

    public GatheringRecord returning(String message) {
        // Recall works only from GATHERING or RETURNING.
        if (!this.active() || this.state == State.RECOVERY_REQUIRED || this.state == State.PREPARING) {
            throw new IllegalStateException("Cannot recall this expedition");
        }
        // A repeat-cleared RETURNING record with the same message comes back as the same instance
        // with no revision bump; otherwise repeat is cleared and remaining kept, so an early
        // recall leaves remaining above zero.
        return this.state == State.RETURNING && !this.repeat && this.status.equals(message)
                ? this : next(this.remaining, false, State.RETURNING, message);
    }

    public GatheringRecord message(String message) {
        // An unchanged message returns this, so no revision is spent on a no-op.
        return this.status.equals(message) ? this
                : next(this.remaining, this.repeat, this.state, message);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("version", 1);
        t.putUUID("id", this.id);
        t.putLong("revision", this.revision);
        t.putInt("colony", this.colony);
        t.putUUID("owner", this.owner);
        t.putLong("hut", this.hut.asLong());
        t.putInt("worker", this.worker);
        t.putUUID("workerUuid", this.workerUuid);
        t.putUUID("discovery", this.discovery);
        t.put("offer", this.offer.save());
        t.putInt("remaining", this.remaining);
        t.putBoolean("repeat", this.repeat);
        t.putString("state", this.state.name());
        t.putString("status", this.status);
        return t;
    }

    public static GatheringRecord load(CompoundTag t) {
        // colony, worker, state and status are not checked here; missing ints read as 0 and the
        // constructor rejects them, and an unknown state name makes valueOf throw
        // IllegalArgumentException.
        if (t.getInt("version") != 1 || !t.hasUUID("id") || !t.hasUUID("owner")
                || !t.hasUUID("workerUuid") || !t.hasUUID("discovery")
                || !t.contains("revision", Tag.TAG_LONG) || !t.contains("hut", Tag.TAG_LONG)
                || !t.contains("remaining", Tag.TAG_INT) || !t.contains("repeat", Tag.TAG_BYTE)) {
            throw new IllegalArgumentException("Invalid gathering schema");
        }
        return new GatheringRecord(t.getUUID("id"), t.getLong("revision"), t.getInt("colony"),
                t.getUUID("owner"), BlockPos.of(t.getLong("hut")), t.getInt("worker"),
                t.getUUID("workerUuid"), t.getUUID("discovery"),
                GatheringOffer.load(t.getCompound("offer")), t.getInt("remaining"),
                t.getBoolean("repeat"), State.valueOf(t.getString("state")),
                t.getString("status"));
    }
}
