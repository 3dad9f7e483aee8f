// Stand-in for Mojang brigadier (com.mojang:brigadier), not part of the mod: only what Colony Horizons calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
