// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted when datapack contents are (re)sent to players, e.g. after a reload. */
public class OnDatapackSyncEvent extends Event {}
