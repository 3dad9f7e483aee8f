// Stand-in for BlockUI (com.ldtteam.blockui), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.blockui.controls;

public class ButtonImage extends Button {}
