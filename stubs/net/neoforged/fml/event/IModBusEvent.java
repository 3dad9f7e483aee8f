// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.fml.event;

/** Marks events posted on a mod bus (the host may build mod buses with BusBuilder.markerType(IModBusEvent.class)). */
public interface IModBusEvent {}
