/*
 * Keeps a snapshot in the courier citizen's persistent data and refuses work once any part of it
 * has changed. The snapshot holds the colony owner, the workplace and warehouse hut identities,
 * and the source and target of each queued request. validate drops the snapshot when the courier
 * is idle and carries nothing. Otherwise it checks the current state against the stored snapshot
 * and adds any new requests. Hut identities come from identity, which stores a random UUID in each
 * hut's block entity. A new block entity at the same position lacks that UUID, gets a fresh one,
 * and so no longer matches.
 */
package dev.valralin.supply;

import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Pickup;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.colony.jobs.JobDeliveryman;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

final class NativeCourierCustody {
    /**
     * Compound with "context" (owner, work, warehouse) and "requests", which maps each token id to
     * its source and target identities.
     */
    private static final String KEY = "valralin:courier_custody";
    private static final String HUT = "valralin:courier_hut_identity";

    private NativeCourierCustody() {}

    static CourierDistrictPolicy.Decision validate(AbstractEntityCitizen citizen, JobDeliveryman job, ServerLevel level) {
        CompoundTag persistent = citizen.getPersistentData();
        // An idle courier with an empty inventory holds no goods, so the record is dropped. The
        // next assignment then starts a fresh snapshot against whatever workplace and warehouse
        // apply at that time.
        if (job.getTaskQueue().isEmpty() && citizen.getInventoryCitizen().isEmpty()) {
            persistent.remove(KEY);
            return new CourierDistrictPolicy.Decision(true, "");
        }
        try {
            // Rebuilt on every call and compared whole against the stored context. Any change of
            // owner, workplace hut or warehouse hut therefore refuses the work.
            CompoundTag context = new CompoundTag();
            UUID owner = job.getColony().getPermissions().getOwner();
            if (owner == null) throw new IllegalStateException("Colony owner unavailable");
            context.putUUID("owner", owner);
            context.put("work", identity(level, job.getCitizen().getWorkBuilding().getPosition()));
            context.put("warehouse", identity(level, job.findWareHouse().getPosition()));
            CompoundTag proposed = new CompoundTag();
            proposed.put("context", context);
            proposed.put("requests", new CompoundTag());
            // With a stored record, the proposal becomes a copy of it. The stored tag stays
            // untouched until every check has passed and the final put writes the copy back.
            if (persistent.contains(KEY)) {
                // A key holding some other tag type is refused instead of overwritten.
                if (!persistent.contains(KEY, Tag.TAG_COMPOUND)) throw new IllegalStateException("Invalid courier custody record");
                proposed = persistent.getCompound(KEY).copy();
                if (!proposed.getCompound("context").equals(context) || !proposed.contains("requests", Tag.TAG_COMPOUND)) {
                    throw new IllegalStateException("Courier owner, workplace or warehouse changed while work is assigned");
                }
            }
            // Entries are only added here, never removed. The map is cleared only together with
            // the whole record when the courier goes idle.
            CompoundTag requests = proposed.getCompound("requests");
            for (var token : job.getTaskQueue()) {
                var request = job.getColony().getRequestManager().getRequestForToken(token);
                if (request == null) throw new IllegalStateException("Assigned request unavailable");
                CompoundTag endpoints = new CompoundTag();
                if (request.getRequest() instanceof Delivery delivery) {
                    endpoints.put("source", identity(level, delivery.getStart().getInDimensionLocation()));
                    endpoints.put("target", identity(level, delivery.getTarget().getInDimensionLocation()));
                } else if (request.getRequest() instanceof Pickup) {
                    endpoints.put("source", identity(level, request.getRequester().getLocation().getInDimensionLocation()));
                    endpoints.put("target", context.getCompound("warehouse"));
                } else {
                    throw new IllegalStateException("Unknown courier request");
                }
                String key = token.getIdentifier().toString();
                // A token seen before must map to the same endpoints. For example, a delivery
                // first recorded to hut A that now names hut B fails. So does one whose hut now
                // carries a new identity.
                if (requests.contains(key) && !requests.getCompound(key).equals(endpoints)) {
                    throw new IllegalStateException("Courier request endpoint was replaced");
                }
                requests.put(key, endpoints);
            }
            // Reached only after every queued request has passed.
            persistent.put(KEY, proposed);
            return new CourierDistrictPolicy.Decision(true, "");
        } catch (IllegalStateException failure) {
            return new CourierDistrictPolicy.Decision(false, failure.getMessage());
        }
    }

    // Stamps the block entity with a persistent random identity so a replaced hut is detected.
    private static CompoundTag identity(ServerLevel level, BlockPos position) {
        // The chunk must already be loaded; otherwise the call is refused before getBlockEntity is
        // reached.
        if (!level.hasChunkAt(position)) throw new IllegalStateException("Courier hut unloaded");
        var tile = level.getBlockEntity(position);
        if (tile == null) throw new IllegalStateException("Courier hut missing");
        CompoundTag tag = tile.getPersistentData();
        if (!tag.hasUUID(HUT)) {
            // A key holding something other than a UUID is refused, because overwriting it would
            // silently change the hut's identity.
            if (tag.contains(HUT)) throw new IllegalStateException("Invalid courier hut identity");
            tag.putUUID(HUT, UUID.randomUUID());
            // Marks the block entity dirty so the new UUID is saved with it.
            tile.setChanged();
        }
        CompoundTag identity = new CompoundTag();
        // The identity holds both position and UUID, so a change in either makes the compounds
        // unequal.
        identity.putLong("position", position.asLong());
        identity.putUUID("identity", tag.getUUID(HUT));
        return identity;
    }
}
