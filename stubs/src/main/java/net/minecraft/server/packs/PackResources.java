// Stand-in for Minecraft's net.minecraft.server.packs.PackResources: the files of an open pack.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;

public interface PackResources extends AutoCloseable {
    /** A file at the pack's root, or null when absent. */
    InputStream getRootResource(String... path) throws IOException;

    @Override
    default void close() {
    }
}
