// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: a pack read from a folder (or a path in a jar).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.repository.Pack;

public class PathPackResources implements PackResources {
    private final Path root;

    public PathPackResources(Path root) {
        this.root = root;
    }

    @Override
    public InputStream getRootResource(String... path) throws IOException {
        Path file = root;
        for (String part : path) file = file.resolve(part);
        // The stream is opened at once, while the game returns a supplier that opens it later and
        // null when the file is absent.
        return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
    }

    public record PathResourcesSupplier(Path content) implements Pack.ResourcesSupplier {
        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(content);
        }
    }
}
