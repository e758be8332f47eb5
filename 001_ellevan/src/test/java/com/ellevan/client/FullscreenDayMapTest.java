/*
 * Sets JourneyMap's preferred fullscreen map type to underground, opens the fullscreen screen, and
 * checks that its state reports the day map.
 */
package com.ellevan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import journeymap.client.JourneymapClient;
import journeymap.client.model.map.MapType;
import journeymap.client.ui.fullscreen.Fullscreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** JourneyMap's fullscreen map opens on the day map whatever type its last view had. */
class FullscreenDayMapTest {
    @TempDir
    Path dir;

    @Test
    void fullscreenOpensOnTheDayMap() {
        Host host = Host.client(dir);
        host.startServer("world", 7L, true);
        host.joinClient();
        // Underground stands for the type a last view left behind, which opening the fullscreen
        // map must not keep.
        JourneymapClient.getInstance().getFullMapProperties().preferredMapType = MapType.Name.underground;
        host.minecraft().setScreen(new Fullscreen());
        assertEquals(MapType.Name.day, Fullscreen.state().getMapType());
    }
}
