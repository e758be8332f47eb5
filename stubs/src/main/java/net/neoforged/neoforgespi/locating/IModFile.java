// Stand-in for NeoForge's net.neoforged.neoforgespi.locating.IModFile: the jar or folder a mod comes from.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a file inside the mod file (it may not exist). */
    Path findResource(String... path);
}
