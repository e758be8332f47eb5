// Stand-in for NeoForge's net.neoforged.fml.ModList: the loaded mods, set by the stand-in loader.
package net.neoforged.fml;

import java.util.Map;

import net.neoforged.neoforgespi.language.IModFileInfo;

public final class ModList {
    private static ModList instance = new ModList(Map.of());
    private final Map<String, IModFileInfo> files;

    private ModList(Map<String, IModFileInfo> files) {
        this.files = files;
    }

    /** Makes these mods (their files by mod id) the loaded ones. */
    public static void of(Map<String, IModFileInfo> files) {
        instance = new ModList(files);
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
