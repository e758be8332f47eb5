/*
 * Command-line helper that keeps an instance's journeymap directory in step with a persistent copy
 * outside the instance. "save" copies changed instance files out. "prepare" restores newer
 * persistent files in, installs a surface seed once, then persists the result. The seed comes from
 * a zip or a directory of x_z.png tiles: missing tiles are copied, and existing ones get only
 * their fully transparent pixels filled. Every file write lands in a temp file in the target
 * directory and is then moved over the target, so a crash never leaves a half-written tile or
 * marker in place.
 */
package com.ellevan.tools;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

public final class JourneyMapStateTool {
    private static final String TOOL_PREFIX = "[ChudCraft maps] ";
    /**
     * Metadata file at the root of the seed zip or seed directory; it must carry seed.id.
     */
    private static final String SEED_PROPERTIES = "seed.properties";
    /**
     * Marker kept in the instance map directory recording which seed id was installed, so later
     * prepare runs skip reinstalling it.
     */
    private static final String INSTALLED_SEED_PROPERTIES = ".chudcraft-surface-seed.properties";
    private static final String SEED_ID_KEY = "seed.id";

    private JourneyMapStateTool() {
    }

    /**
     * Expects an action, the game directory and an optional persistent directory. Any exception
     * prints the message and stack trace and exits with status 1.
     */
    public static void main(String[] args) {
        try {
            if (args.length < 2 || args.length > 3) {
                throw new IllegalArgumentException(
                        "Usage: JourneyMapStateTool <prepare|save> <minecraft-dir> [persistent-dir]");
            }
            Path minecraftDir = Path.of(args[1]).toAbsolutePath().normalize();
            Path instanceMaps = minecraftDir.resolve("journeymap");
            // Without a third argument the persistent store is .chudcraft/journeymap under the
            // user's home directory.
            Path persistentMaps = args.length == 3
                    ? Path.of(args[2]).toAbsolutePath().normalize()
                    : Path.of(System.getProperty("user.home"), ".chudcraft", "journeymap")
                            .toAbsolutePath()
                            .normalize();

            switch (args[0]) {
                case "prepare" -> prepare(minecraftDir, instanceMaps, persistentMaps);
                case "save" -> save(instanceMaps, persistentMaps);
                default -> throw new IllegalArgumentException("Unknown action: " + args[0]);
            }
        } catch (Exception e) {
            System.err.println(TOOL_PREFIX + "failed: " + e.getMessage());
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Order matters. Restoring first means seed merges fill gaps in the player's latest tiles, not
     * in stale ones. Persisting last pushes seeded and merged tiles to the store: they carry fresh
     * or seed timestamps, while restored files keep equal times and are skipped.
     */
    private static void prepare(Path minecraftDir, Path instanceMaps, Path persistentMaps) throws IOException {
        CopyCounts restored = copyNewerTree(persistentMaps, instanceMaps);
        SeedCounts seeded = installSurfaceSeed(minecraftDir, instanceMaps);
        CopyCounts persisted = copyNewerTree(instanceMaps, persistentMaps);
        System.out.println(TOOL_PREFIX + "ready (restored=" + restored.copied
                + ", seedCopied=" + seeded.copied
                + ", seedMerged=" + seeded.merged
                + ", persisted=" + persisted.copied + ")");
    }

    private static void save(Path instanceMaps, Path persistentMaps) throws IOException {
        CopyCounts saved = copyNewerTree(instanceMaps, persistentMaps);
        System.out.println(TOOL_PREFIX + "saved " + saved.copied + " changed files to " + persistentMaps);
    }

    /**
     * A seed zip takes precedence over the seed directory. The directory form is skipped, with
     * zero counts, unless both seed.properties and overworld-day exist.
     */
    private static SeedCounts installSurfaceSeed(Path minecraftDir, Path instanceMaps) throws IOException {
        Path seedZip = minecraftDir.resolve("chudcraft-map-seed.zip");
        if (Files.isRegularFile(seedZip)) {
            return installZippedSurfaceSeed(seedZip, instanceMaps);
        }

        Path seedRoot = minecraftDir.resolve("chudcraft-map-seed");
        Path metadata = seedRoot.resolve(SEED_PROPERTIES);
        Path sourceTiles = seedRoot.resolve("overworld-day");
        if (!Files.isRegularFile(metadata) || !Files.isDirectory(sourceTiles)) {
            return new SeedCounts();
        }

        Properties seed = loadProperties(metadata);
        if (isSeedInstalled(seed, instanceMaps)) {
            return new SeedCounts();
        }

        Path destination = seedDestination(instanceMaps);
        Files.createDirectories(destination);
        SeedCounts counts = new SeedCounts();
        // Files.list is not recursive, so only .png files directly inside overworld-day are
        // seeded.
        try (var paths = Files.list(sourceTiles)) {
            for (Path source : paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".png"))
                    .toList()) {
                Path target = destination.resolve(journeyMapTileName(source.getFileName().toString()));
                // Absent tiles are copied whole. Existing tiles keep every pixel the player has
                // already mapped and gain only seed pixels where the local tile is fully
                // transparent.
                if (!Files.exists(target)) {
                    atomicCopy(source, target);
                    counts.copied++;
                    continue;
                }

                try (InputStream in = Files.newInputStream(source)) {
                    if (mergeTransparentPixels(in, target)) {
                        counts.merged++;
                    }
                }
            }
        }

        // The marker is written only after every tile succeeds. If an exception aborts midway, the
        // next run retries, and tiles already copied are then merged instead.
        markSeedInstalled(seed, instanceMaps);
        return counts;
    }

    private static SeedCounts installZippedSurfaceSeed(Path seedZip, Path instanceMaps) throws IOException {
        try (ZipFile zip = new ZipFile(seedZip.toFile())) {
            ZipEntry metadataEntry = zip.getEntry(SEED_PROPERTIES);
            // Unlike the directory form, a zip without metadata is an error rather than a silent
            // skip.
            if (metadataEntry == null) {
                throw new IOException(seedZip + " has no " + SEED_PROPERTIES);
            }

            Properties seed = new Properties();
            try (InputStream in = zip.getInputStream(metadataEntry)) {
                seed.load(in);
            }
            if (isSeedInstalled(seed, instanceMaps)) {
                return new SeedCounts();
            }

            Path destination = seedDestination(instanceMaps);
            Files.createDirectories(destination);
            SeedCounts counts = new SeedCounts();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only file entries under overworld-day/ ending in .png are seeded; everything
                // else in the zip is ignored.
                if (entry.isDirectory()
                        || !name.startsWith("overworld-day/")
                        || !name.endsWith(".png")) {
                    continue;
                }

                String tileName = name.substring("overworld-day/".length());
                // Tiles must sit directly in overworld-day, so each target resolves to a plain
                // file name inside the destination directory.
                if (tileName.contains("/") || tileName.contains("\\")) {
                    throw new IOException("Unexpected nested seed entry: " + name);
                }

                Path target = destination.resolve(journeyMapTileName(tileName));
                try (InputStream in = zip.getInputStream(entry)) {
                    if (!Files.exists(target)) {
                        atomicCopy(in, target);
                        counts.copied++;
                    } else if (mergeTransparentPixels(in, target)) {
                        counts.merged++;
                    }
                }
            }

            markSeedInstalled(seed, instanceMaps);
            return counts;
        }
    }

    /**
     * A blank or missing seed.id throws. The result is true only when the marker exists and its
     * trimmed id equals the seed's, so a new id triggers a reinstall.
     */
    private static boolean isSeedInstalled(Properties seed, Path instanceMaps) throws IOException {
        String seedId = seed.getProperty(SEED_ID_KEY, "").trim();
        if (seedId.isEmpty()) {
            throw new IOException("Surface seed has no " + SEED_ID_KEY);
        }

        Path installedMetadata = instanceMaps.resolve(INSTALLED_SEED_PROPERTIES);
        if (!Files.isRegularFile(installedMetadata)) {
            return false;
        }

        Properties installed = loadProperties(installedMetadata);
        return seedId.equals(installed.getProperty(SEED_ID_KEY, "").trim());
    }

    private static Path seedDestination(Path instanceMaps) {
        return instanceMaps
                .resolve("data")
                .resolve("mp")
                .resolve("ChudCraft")
                .resolve("overworld")
                .resolve("day");
    }

    /**
     * The marker is stored to a temp file in the same directory and then moved into place. The
     * finally block removes the temp only if the move did not happen.
     */
    private static void markSeedInstalled(Properties seed, Path instanceMaps) throws IOException {
        Files.createDirectories(instanceMaps);
        Path installedMetadata = instanceMaps.resolve(INSTALLED_SEED_PROPERTIES);
        Path temp = Files.createTempFile(instanceMaps, ".seed-", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(temp)) {
                seed.store(out, "Installed ChudCraft JourneyMap surface seed");
            }
            atomicMove(temp, installedMetadata);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Converts x_z.png to x,z.png and assumes the caller has already checked the 4-character
     * ".png" suffix. Example: "-3_12.png" has stem "-3_12" and separator 2, giving "-3,12.png".
     * The last underscore is used, and parsing drops leading zeros: "007_1.png" becomes "7,1.png".
     */
    private static String journeyMapTileName(String squaremapName) throws IOException {
        String stem = squaremapName.substring(0, squaremapName.length() - 4);
        int separator = stem.lastIndexOf('_');
        // Rejects a stem with no underscore (-1), one starting with an underscore (0), or one
        // ending with an underscore.
        if (separator <= 0 || separator == stem.length() - 1) {
            throw new IOException("Unexpected Squaremap tile name: " + squaremapName);
        }

        try {
            int x = Integer.parseInt(stem.substring(0, separator));
            int z = Integer.parseInt(stem.substring(separator + 1));
            return x + "," + z + ".png";
        } catch (NumberFormatException e) {
            throw new IOException("Unexpected Squaremap tile name: " + squaremapName, e);
        }
    }

    /**
     * Both images must decode (ImageIO.read returns null for unreadable data) and match in size,
     * or the merge throws.
     */
    private static boolean mergeTransparentPixels(InputStream seed, Path local) throws IOException {
        BufferedImage seedImage = ImageIO.read(seed);
        BufferedImage localImage = ImageIO.read(local.toFile());
        if (seedImage == null || localImage == null
                || seedImage.getWidth() != localImage.getWidth()
                || seedImage.getHeight() != localImage.getHeight()) {
            throw new IOException("Incompatible surface seed tile for " + local);
        }

        boolean changed = false;
        for (int y = 0; y < localImage.getHeight(); y++) {
            for (int x = 0; x < localImage.getWidth(); x++) {
                // getRGB returns ARGB, so the top byte is alpha. A local alpha of 0 takes the seed
                // pixel, but only if the seed pixel is not itself fully transparent.
                if ((localImage.getRGB(x, y) >>> 24) == 0) {
                    int replacement = seedImage.getRGB(x, y);
                    if (replacement >>> 24 != 0) {
                        localImage.setRGB(x, y, replacement);
                        changed = true;
                    }
                }
            }
        }
        // An unchanged tile is neither rewritten nor touched, so its timestamp stays as it was.
        if (!changed) {
            return false;
        }

        // The temp file keeps a .png suffix and sits beside the tile, so the later move stays on
        // one filesystem.
        Path temp = Files.createTempFile(local.getParent(), ".tile-", ".png");
        try {
            if (!ImageIO.write(localImage, "PNG", temp.toFile())) {
                throw new IOException("No PNG writer available");
            }
            atomicMove(temp, local);
            return true;
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Mirrors the source's directory structure and copies each regular file that is absent or
     * older at the destination. A missing source returns zero counts, and files that exist only at
     * the destination are left untouched.
     */
    private static CopyCounts copyNewerTree(Path sourceRoot, Path destinationRoot) throws IOException {
        CopyCounts counts = new CopyCounts();
        if (!Files.isDirectory(sourceRoot)) {
            return counts;
        }
        Files.createDirectories(destinationRoot);
        Files.walkFileTree(sourceRoot, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(destinationRoot.resolve(sourceRoot.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path source, BasicFileAttributes attrs) throws IOException {
                if (!attrs.isRegularFile()) {
                    return FileVisitResult.CONTINUE;
                }
                Path destination = destinationRoot.resolve(sourceRoot.relativize(source));
                if (shouldCopy(destination, attrs)) {
                    atomicCopy(source, destination);
                    counts.copied++;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return counts;
    }

    /**
     * Requires a strictly newer source in milliseconds. Because atomicCopy stamps the destination
     * with the source's time, a file copied one way compares equal and is not copied back.
     */
    private static boolean shouldCopy(Path destination, BasicFileAttributes sourceAttrs) throws IOException {
        if (!Files.isRegularFile(destination)) {
            return true;
        }
        BasicFileAttributes destinationAttrs = Files.readAttributes(destination, BasicFileAttributes.class);
        return sourceAttrs.lastModifiedTime().toMillis() > destinationAttrs.lastModifiedTime().toMillis();
    }

    private static void atomicCopy(Path source, Path destination) throws IOException {
        Files.createDirectories(destination.getParent());
        Path temp = Files.createTempFile(destination.getParent(), ".copy-", ".tmp");
        try {
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            atomicMove(temp, destination);
            // Setting the time explicitly after the move guarantees the equal timestamps that
            // shouldCopy relies on.
            Files.setLastModifiedTime(destination, Files.getLastModifiedTime(source));
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Stream copies carry no source time, so seeded tiles get the current time and count as newer
     * at the next persist.
     */
    private static void atomicCopy(InputStream source, Path destination) throws IOException {
        Files.createDirectories(destination.getParent());
        Path temp = Files.createTempFile(destination.getParent(), ".copy-", ".tmp");
        try {
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
            atomicMove(temp, destination);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Falls back to a plain replacing move where the filesystem cannot move atomically.
     */
    private static void atomicMove(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Properties loadProperties(Path path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Counts files copied by one copyNewerTree pass, for the status line.
     */
    private static final class CopyCounts {
        private int copied;
    }

    /**
     * copied counts tiles that were absent locally; merged counts existing tiles that actually
     * gained pixels.
     */
    private static final class SeedCounts {
        private int copied;
        private int merged;
    }
}
