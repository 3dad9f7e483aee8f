/*
 * Holds a Mayor appointment as a citizen id, an entity UUID and a station position. Construction
 * rejects ids below 1 and a null UUID, and stores station as an immutable position, so station
 * must be non-null.
 */
package dev.valralin.mayor;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Immutable record of a Mayor appointment. */
public record MayorAppointment(
    int citizenId,
    UUID entityId,
    BlockPos station
) {
    public MayorAppointment {
        if (citizenId <= 0) throw new IllegalArgumentException("Invalid Mayor citizen");
        Objects.requireNonNull(entityId);
        station = station.immutable();
    }
}
