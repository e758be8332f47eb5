/*
 * Refuses to load unless chosen class files inside three other mods match known SHA-256 digests.
 * verify walks a fixed list of mod ID and class path pairs and hands each pair to check. check
 * hashes the class bytes from that mod's jar and throws IllegalStateException for a missing mod,
 * an unreadable resource or an unknown digest. The first failure ends the walk, so later entries
 * go unchecked.
 */
package dev.jalvevan;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforgespi.language.IModFileInfo;

final class Compatibility {
    private Compatibility() {}

    /**
     * Called from the mod constructor before any listener is added, so a mismatch propagates out
     * of the constructor and nothing of this mod gets registered.
     */
    static void verify() {
        check("immersive_aircraft",
                "immersive_aircraft/entity/EngineVehicle.class",
                "70e95509c4ec4befc0b9e7ab0f6e6a80c11febe7f83d545df9e5cddac4f89bdb");
        check("immersive_aircraft",
                "immersive_aircraft/entity/VehicleEntity.class",
                "99c08601eb5b45ca9ef3c2f082ff7414337c35e81a0d4930184eac9367fc4185");
        check("immersive_aircraft",
                "immersive_aircraft/entity/WarshipEntity.class",
                "18fa6aeedd964323d8ac98a6be9bedb116d070ffb2441d4268ce089e88b0264d");
        check("waterframes",
                "me/srrapero720/waterframes/client/ui/screen/DisplayScreen.class",
                "7e0411d90f116bcae06e8c9bd7a9112b9a6fd8e996c928a4f74b5c8e6a1104e1");
        check("waterframes",
                "me/srrapero720/waterframes/client/display/Display.class",
                "4806f55f5ebc29b9cac8b0f5f4b51a026ccad6056941257d1e839aa24c5bdd50");
        check("waterframes",
                "me/srrapero720/waterframes/client/sound/DisplaySound.class",
                "6d1eefa19e2a974aa4fe1dfb84b1f00d3b6f763fc7686e48dec0dfa13db1c892");
        check("waterframes",
                "me/srrapero720/waterframes/common/block/data/DisplayData.class",
                "22d6ec73fc345a06836eccfc9df6612479df45c324be17d5e7f7877cddec87d7");
        // On a dedicated server only the first digest is accepted for the next two classes;
        // elsewhere a second digest is accepted too, so a client may carry either of two builds of
        // these files.
        boolean server = FMLEnvironment.dist == Dist.DEDICATED_SERVER;
        check("waterframes",
                "me/srrapero720/waterframes/common/block/entity/DisplayTile.class",
                server ? new String[]{"d66f2be59daeb6a88ee4466a16d37360aeb76c600cc0eb6b1fd323d80c4e6ed7"}
                        : new String[]{"d66f2be59daeb6a88ee4466a16d37360aeb76c600cc0eb6b1fd323d80c4e6ed7",
                                "e60dfbcb96a7b8e9b8f1840467bc3dddbabbb29ff6f7c4937d9033024f567bb5"});
        check("waterframes",
                "me/srrapero720/waterframes/DisplaysRegistry.class",
                server ? new String[]{"d875c5c676d3abb283a319cdede477f6f2f1df1b6690b17451610fd4aa71d53d"}
                        : new String[]{"d875c5c676d3abb283a319cdede477f6f2f1df1b6690b17451610fd4aa71d53d",
                                "81d78096be12d6476a17d8818043142adb1854058d4688cc8797939f772d5871"});
        check("watermedia",
                "org/watermedia/api/media/players/ServerMediaPlayer.class",
                "1ee05c7bbef860c74d0b2a6fcd792cec90a187910cf64a5ca94d0df2887abf0f");
        check("watermedia",
                "org/watermedia/api/media/players/MediaPlayer.class",
                "ef9e5913c53aaf416d421422d192599ca83f5d254e01567d7794f5afa7cba876");
        check("watermedia",
                "org/watermedia/api/media/players/sync/Packet.class",
                "573918e9f678cdd170c32956326f2629a7175ea727938e94f27466a4cac1f219");
    }

    // Fails unless the class file inside the mod's jar has one of the permitted SHA-256 digests.
    private static void check(String mod, String resource, String... permitted) {
        try {
            IModFileInfo file = ModList.get().getModFileById(mod);
            // getModFileById gives null for an absent mod; failing here yields a named message
            // instead of a NullPointerException that the generic handler would wrap.
            if (file == null) throw new IllegalStateException("Missing " + mod);
            byte[] bytes = Files.readAllBytes(file.getFile().findResource(resource));
            // The digest becomes lowercase hex with no separators, so each permitted string must
            // be written the same way to match.
            String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            // Set.of throws on duplicate or null entries, and the generic handler turns that into
            // a Cannot verify failure; an empty permitted list always fails.
            if (!Set.of(permitted).contains(actual)) {
                throw new IllegalStateException("Unsupported " + mod + " build: " + resource
                        + " SHA-256=" + actual + ". Install the documented compatibility baseline. "
                        + "Dedicated servers need chudcraft-serverfix1.");
            }
        } catch (IllegalStateException e) {
            // Failures this method already described are rethrown as they are, so their messages
            // are not wrapped in the generic one below.
            throw e;
        } catch (Exception e) {
            // Covers other errors, such as I/O failures reading the resource, and keeps the cause
            // attached.
            throw new IllegalStateException("Cannot verify " + mod + " compatibility: " + resource, e);
        }
    }
}
