/*
 * Exposes whether a courier currently has a delivery in progress.
 */
package dev.valralin.supply;

public interface CourierDeliveryState {
    boolean valraLin$hasOngoingDelivery();
}
