// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** The host creates one per mod; {@link #configs} holds the registered specs by file name. */
public class ModContainer {
    private final String modId;
    public final Map<String, ModConfigSpec> configs = new LinkedHashMap<>();

    public ModContainer(String modId) { this.modId = modId; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        // Drops the type, which NeoForge uses to schedule loading.
        configs.put(fileName, spec);
    }
}
