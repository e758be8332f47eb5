// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModFileInfo: what the loader knows of a mod file.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
