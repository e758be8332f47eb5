/*
 * Drives JourneyMapStateTool.main on temporary folders. Each test lays out an instance folder
 * holding a journeymap folder and a map seed (as a folder or a zip), plus a persistent folder,
 * with files at fixed modification times. It then checks the one-line summary main prints and the
 * files left behind. prepare restores persisted files newer than the instance's, installs seed
 * tiles once per seed id, and persists what changed: x_z.png becomes x,z.png, absent tiles are
 * copied, and present ones get seed colour only in their transparent pixels. save copies changed
 * files back, and bad arguments run in a child JVM so the exit status can be read.
 */
package com.ellevan.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool's main on folders and PNGs made here, as the README's command does.
 */
class JourneyMapStateToolTest {
    /**
     * ARGB values: CLEAR has alpha 0, so a merge may fill it, while the other three are opaque and
     * distinct, so each pixel shows which source it came from.
     */
    private static final int CLEAR = 0, OLD = 0xFF00FF00, SEED = 0xFFFF0000, OTHER = 0xFF0000FF;
    /**
     * Tile folder relative to both the journeymap folder and the persistent folder; tiles there
     * are named x,z.png.
     */
    private static final String TILES = "data/mp/ChudCraft/overworld/day/";

    /**
     * JUnit gives each test a fresh directory, so nothing one test writes reaches another.
     */
    @TempDir
    Path tmp;

    @Test
    void prepareRestoresSeedsFromFolderOncePerIdAndPersists() throws Exception {
        // mc is the instance folder, maps is its journeymap folder, and persist lies outside the
        // instance.
        Path mc = tmp.resolve("mc"), maps = mc.resolve("journeymap"), persist = tmp.resolve("persist");
        // Persistent copy: a half-explored tile, a newer config and an older waypoint file.
        png(persist.resolve(TILES + "0,0.png"), (x, y) -> x < 2 ? OLD : CLEAR);
        text(persist.resolve("config/a.txt"), "persisted", 2_000_000);
        text(persist.resolve("waypoints/w.txt"), "old", 1_000_000);
        // Config is newer in persist (2,000,000 ms against 1,000,000) and waypoints are newer
        // locally, so restore should take the first and leave the second.
        text(maps.resolve("config/a.txt"), "local", 1_000_000);
        text(maps.resolve("waypoints/w.txt"), "local-newer", 2_000_000);
        // The seed folder holds seed.properties with the seed id, and tiles under overworld-day
        // named x_z.png.
        Path seed = mc.resolve("chudcraft-map-seed");
        text(seed.resolve("seed.properties"), "seed.id=s1\n", 1_000_000);
        png(seed.resolve("overworld-day/0_0.png"), (x, y) -> SEED);
        png(seed.resolve("overworld-day/-3_-5.png"), (x, y) -> OTHER);

        // restored=2 counts the absent 0,0 tile and the newer config; seedCopied=1 is -3_-5, which
        // had no tile; seedMerged=1 is 0_0, which met the restored tile.
        assertEquals("ready (restored=2, seedCopied=1, seedMerged=1, persisted=4)", run("prepare", mc, persist));
        assertEquals("persisted", Files.readString(maps.resolve("config/a.txt")));
        assertEquals("local-newer", Files.readString(maps.resolve("waypoints/w.txt")));
        // The newer local waypoint file is kept and copied out to persist.
        assertEquals("local-newer", Files.readString(persist.resolve("waypoints/w.txt")));
        // Only the transparent pixels of the tile already there took the seed's colour.
        for (Path dir : new Path[] {maps, persist}) {
            BufferedImage merged = ImageIO.read(dir.resolve(TILES + "0,0.png").toFile());
            // Pixel (1,3) has x<2, so it was OLD and stays; (2,3) was CLEAR and took SEED.
            assertEquals(OLD, merged.getRGB(1, 3));
            assertEquals(SEED, merged.getRGB(2, 3));
            assertEquals(OTHER, ImageIO.read(dir.resolve(TILES + "-3,-5.png").toFile()).getRGB(0, 0));
        }
        // The seed's underscore name is not kept in the tile folder.
        assertFalse(Files.exists(maps.resolve(TILES + "-3_-5.png")));

        // The same seed id installs nothing again, even where its tile is gone.
        Files.delete(maps.resolve(TILES + "-3,-5.png"));
        Files.delete(persist.resolve(TILES + "-3,-5.png"));
        // All counts are zero: nothing in persist is newer, and s1 is already recorded.
        assertEquals("ready (restored=0, seedCopied=0, seedMerged=0, persisted=0)", run("prepare", mc, persist));
        assertFalse(Files.exists(maps.resolve(TILES + "-3,-5.png")));

        // save copies only what changed in the instance; a new seed id installs again.
        text(maps.resolve("config/a.txt"), "edited", System.currentTimeMillis());
        // Only config/a.txt changed since prepare, hence 1; the printed path is absolute.
        assertEquals("saved 1 changed files to " + persist.toAbsolutePath(), run("save", mc, persist));
        assertEquals("edited", Files.readString(persist.resolve("config/a.txt")));
        text(seed.resolve("seed.properties"), "seed.id=s2\n", 1_000_000);
        // Only -3,-5 is absent, so there is one copy; 0,0 has no transparent pixel left after the
        // first merge and is expected not to count as merged.
        assertEquals("ready (restored=0, seedCopied=1, seedMerged=0, persisted=2)", run("prepare", mc, persist));
    }

    @Test
    void seedZipWinsOverSeedFolder() throws Exception {
        Path mc = tmp.resolve("mc"), persist = tmp.resolve("persist");
        png(mc.resolve("journeymap/" + TILES + "7,-1.png"), (x, y) -> y == 0 ? OLD : CLEAR);
        // The folder seed has another id and a 5_5 tile, neither of which may be used.
        text(mc.resolve("chudcraft-map-seed/seed.properties"), "seed.id=folder\n", 1_000_000);
        png(mc.resolve("chudcraft-map-seed/overworld-day/5_5.png"), (x, y) -> SEED);
        // The zip sits beside the folder as chudcraft-map-seed.zip, and its entries mirror the
        // folder layout.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(mc.resolve("chudcraft-map-seed.zip")))) {
            zip.putNextEntry(new ZipEntry("seed.properties"));
            zip.write("seed.id=zip\n".getBytes());
            zip.putNextEntry(new ZipEntry("overworld-day/7_-1.png"));
            ImageIO.write(image((x, y) -> SEED), "PNG", zip);
            zip.putNextEntry(new ZipEntry("overworld-day/12_3.png"));
            ImageIO.write(image((x, y) -> OTHER), "PNG", zip);
            // An empty non-PNG entry, which prepare must skip without failing.
            zip.putNextEntry(new ZipEntry("readme.txt"));
        }

        // seedMerged=1 is 7,-1 over the existing tile, and seedCopied=1 is 12,3; an empty persist
        // gives nothing to restore.
        assertEquals("ready (restored=0, seedCopied=1, seedMerged=1, persisted=3)", run("prepare", mc, persist));
        Path tiles = mc.resolve("journeymap/" + TILES);
        BufferedImage merged = ImageIO.read(tiles.resolve("7,-1.png").toFile());
        // Row 0 was OLD and stays; row 1 was CLEAR and took SEED.
        assertEquals(OLD, merged.getRGB(3, 0));
        assertEquals(SEED, merged.getRGB(3, 1));
        assertEquals(OTHER, ImageIO.read(tiles.resolve("12,3.png").toFile()).getRGB(2, 2));
        assertFalse(Files.exists(tiles.resolve("5,5.png")));
        // A second run installs nothing, so the zip's id was the one recorded.
        assertEquals("ready (restored=0, seedCopied=0, seedMerged=0, persisted=0)", run("prepare", mc, persist));
    }

    @Test
    void aSeedIdWithSpacesAroundItIsInstalledOnce() throws Exception {
        Path mc = tmp.resolve("mc"), persist = tmp.resolve("persist");
        // A trailing space follows the id.
        text(mc.resolve("chudcraft-map-seed/seed.properties"), "seed.id=delta \n", 1_000_000);
        png(mc.resolve("chudcraft-map-seed/overworld-day/0_0.png"), (x, y) -> SEED);
        assertEquals("ready (restored=0, seedCopied=1, seedMerged=0, persisted=2)", run("prepare", mc, persist));
        // Zero counts: the recorded id and the one read compare equal despite the space.
        assertEquals("ready (restored=0, seedCopied=0, seedMerged=0, persisted=0)", run("prepare", mc, persist));
    }

    @Test
    void wrongArgumentsAndBadSeedsExitWithOne() throws Exception {
        Path mc = tmp.resolve("mc");
        text(mc.resolve("chudcraft-map-seed/seed.properties"), "seed.id=s1\n", 1_000_000);
        png(mc.resolve("chudcraft-map-seed/overworld-day/a_b.png"), (x, y) -> SEED);
        // The child JVM uses this test's java binary and class path.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Each row gives the expected output text first, then main's arguments: a single argument,
        // an unknown action, and a seed tile a_b.png whose coordinates are not numbers.
        String[][] cases = {
                {"Usage: JourneyMapStateTool <prepare|save>", "prepare"},
                {"Unknown action: load", "load", "a", "b"},
                {"Unexpected Squaremap tile name: a_b.png", "prepare", mc.toString(), tmp.resolve("p").toString()}};
        for (String[] c : cases) {
            List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"),
                    JourneyMapStateTool.class.getName()));
            // Drops the expected text, leaving only the arguments.
            command.addAll(List.of(c).subList(1, c.length));
            // Merging stderr into stdout catches the message on whichever stream it is printed.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            assertEquals(1, process.waitFor(), output);
            assertTrue(output.contains(c[0]), output);
        }
        // A failed seed stays unmarked, so the next run retries it.
        assertFalse(Files.exists(mc.resolve("journeymap/.chudcraft-surface-seed.properties")));
    }

    /**
     * Calls main in this JVM with System.out captured, so prepare and save are checked by their
     * summary text.
     */
    private static String run(String action, Path mc, Path persist) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            JourneyMapStateTool.main(new String[] {action, mc.toString(), persist.toString()});
        } finally {
            // Restored in finally, so a throwing main does not leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        // Trims the newline and strips the log prefix, leaving text such as "ready (restored=0,
        // ...)".
        return captured.toString().trim().replace("[ChudCraft maps] ", "");
    }

    private interface Pixels {
        int at(int x, int y);
    }

    private static BufferedImage image(Pixels pixels) {
        // TYPE_INT_ARGB keeps the alpha channel, so CLEAR pixels stay transparent in the written
        // PNG.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                image.setRGB(x, y, pixels.at(x, y));
        return image;
    }

    private static void png(Path file, Pixels pixels) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(image(pixels), "PNG", file.toFile());
        // Every PNG gets 1,000,000 ms, older than the 2,000,000 ms text files, so comparisons of
        // age do not depend on when the test runs.
        Files.setLastModifiedTime(file, FileTime.fromMillis(1_000_000));
    }

    private static void text(Path file, String content, long modified) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        Files.setLastModifiedTime(file, FileTime.fromMillis(modified));
    }
}
