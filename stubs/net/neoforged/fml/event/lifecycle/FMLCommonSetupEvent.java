// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {}
