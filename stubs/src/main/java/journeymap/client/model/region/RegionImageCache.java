// Stand-in for JourneyMap's journeymap.client.model.region.RegionImageCache: regions drawn since the last flush;
// updateTextures writes each as a blank 512x512 placeholder PNG where no image exists yet.
package journeymap.client.model.region;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class RegionImageCache {
    public static final RegionImageCache INSTANCE = new RegionImageCache();

    private final Set<RegionCoord> dirty = ConcurrentHashMap.newKeySet();
    private byte[] placeholder;

    public void markDirty(RegionCoord region) {
        dirty.add(region);
    }

    /**
     * Unlike JourneyMap, which saves the drawn region images, this stub writes a blank 512x512
     * PNG, never rewrites a file that already exists, and ignores forceFlush and async.
     */
    public void updateTextures(boolean forceFlush, boolean async) {
        for (RegionCoord region : dirty) {
            dirty.remove(region);
            File file = region.imageFile();
            if (file.exists()) {
                continue;
            }
            try {
                if (placeholder == null) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB), "PNG", png);
                    placeholder = png.toByteArray();
                }
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), placeholder);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
