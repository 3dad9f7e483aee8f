/*
 * A flag a colony carries once its couriers fall under district rules.
 */
package dev.valralin.supply;

public interface ManagedCourierColony {
    boolean valraLin$managedCouriers();
    void valraLin$markManagedCouriers();
}
