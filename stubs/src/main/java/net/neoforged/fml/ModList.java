// Stand-in for NeoForge's net.neoforged.fml.ModList: the loaded mods, set by the stand-in loader.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforgespi.language.IModFileInfo;

public final class ModList {
    private static ModList instance = new ModList(Map.of(), List.of());
    private final Map<String, IModFileInfo> files;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList(Map<String, IModFileInfo> files, List<ModContainer> containers) {
        this.files = Map.copyOf(files);
        containers.forEach(c -> this.containers.put(c.getModId(), c));
    }

    /** Makes these mods the loaded ones: files by mod id, and one container per mod. */
    public static ModList of(Map<String, IModFileInfo> files, List<ModContainer> containers) {
        instance = new ModList(files, containers);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return files.containsKey(modId);
    }

    public IModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

}
