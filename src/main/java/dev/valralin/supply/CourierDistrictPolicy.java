/*
 * Decides whether a piece of courier work may run, given four resolved endpoints: workplace,
 * warehouse, source and target. Each endpoint is unmanaged, active in a district, or blocked with
 * a reason. Work passes only if all four are unmanaged, or if all four are active in the same
 * district as the workplace. A null or blocked endpoint fails, and so does a mix of unmanaged and
 * active endpoints. An allowed decision carries an empty reason.
 */
package dev.valralin.supply;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class CourierDistrictPolicy {
    private CourierDistrictPolicy() {}

    public enum Status { UNMANAGED, ACTIVE, BLOCKED }

    public record District(ResourceKey<Level> dimension, int colonyId, Optional<UUID> outpostId) {}

    public record Endpoint(Status status, Optional<District> district, String reason) {}

    public record Decision(boolean allowed, String reason) {}

    public static Decision check(Endpoint workplace, Endpoint warehouse, Endpoint source, Endpoint target) {
        Endpoint[] endpoints = {workplace, warehouse, source, target};
        // Stays true only while every endpoint seen so far is unmanaged; a single active endpoint
        // sends all four through the district checks below.
        boolean unmanaged = true;
        for (Endpoint endpoint : endpoints) {
            if (endpoint == null || endpoint.status() == null) {
                return new Decision(false, "Unresolved courier endpoint");
            }
            if (endpoint.status() == Status.BLOCKED) {
                // The first blocked endpoint wins, checked in the order workplace, warehouse,
                // source, target. A blank reason is replaced by a generic one.
                return new Decision(false, endpoint.reason() == null || endpoint.reason().isBlank()
                    ? "Courier endpoint blocked" : endpoint.reason());
            }
            unmanaged &= endpoint.status() == Status.UNMANAGED;
        }
        if (unmanaged) {
            return new Decision(true, "");
        }
        // Managed work: every endpoint must be active and share the workplace's district.
        for (Endpoint endpoint : endpoints) {
            // An unmanaged endpoint mixed with active ones fails here, because its status is not
            // ACTIVE.
            if (endpoint.status() != Status.ACTIVE || endpoint.district() == null || endpoint.district().isEmpty()) {
                return new Decision(false, "Missing courier district identity");
            }
            District district = endpoint.district().get();
            if (district.dimension() == null || district.colonyId() <= 0 || district.outpostId() == null) {
                return new Decision(false, "Invalid courier district identity");
            }
            // Districts are compared by value. Same dimension and colony with different outpost
            // ids fail. Two endpoints that both have an empty outpost id match.
            if (!endpoint.district().equals(workplace.district())) {
                return new Decision(false, "Courier work crosses a district boundary");
            }
        }
        return new Decision(true, "");
    }
}
