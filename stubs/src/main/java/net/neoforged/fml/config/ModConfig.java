// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: one registered config of a mod.
package net.neoforged.fml.config;

public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, IConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    /**
     * Lacks NeoForge's CLIENT and STARTUP types.
     */
    public enum Type {
        COMMON, SERVER
    }
}
