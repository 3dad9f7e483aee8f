// Stand-in for Structurize (com.ldtteam.structurize), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.structurize.storage;

import java.nio.file.Path;

/** A style pack: its name (from pack.json) and its folder. */
public class StructurePackMeta {
    private final String name;
    private final Path path;

    public StructurePackMeta(String name, Path path) { this.name = name; this.path = path; }

    public String getName() { return name; }
    public Path getPath() { return path; }
}
