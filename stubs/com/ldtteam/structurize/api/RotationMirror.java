// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.api;

/** Quarter turns clockwise, applied after an optional mirror along x. */
public enum RotationMirror {
    NONE(0, false), R90(1, false), R180(2, false), R270(3, false),
    MIR_NONE(0, true), MIR_R90(1, true), MIR_R180(2, true), MIR_R270(3, true);

    public final int turns;
    public final boolean mirrored;

    RotationMirror(int turns, boolean mirrored) { this.turns = turns; this.mirrored = mirrored; }
}
