// Stand-in for NeoForge's net.neoforged.fml.config.ModConfigs: every registered config, in registration order.
package net.neoforged.fml.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModConfigs {
    private static final List<ModConfig> CONFIGS = new CopyOnWriteArrayList<>();

    private ModConfigs() {}

    public static Set<ModConfig> getConfigSet(ModConfig.Type type) {
        Set<ModConfig> set = new LinkedHashSet<>();
        for (ModConfig c : CONFIGS) if (c.getType() == type) set.add(c);
        return set;
    }

    public static List<ModConfig> getModConfigs(String modId) {
        return CONFIGS.stream().filter(c -> c.getModId().equals(modId)).toList();
    }

    public static void register(ModConfig config) {
        CONFIGS.add(config);
    }

    /** Forgets all configs (the stand-in loader starts afresh). */
    public static void clear() {
        CONFIGS.clear();
    }
}
