package com.ellevan.client.sync;

import journeymap.client.JourneymapClient;

import net.minecraft.client.Minecraft;

/**
 * Whether JourneyMap is up and mapping the current world, so shared tiles can be applied.
 */
public final class JourneyMapReady {

    private JourneyMapReady() {
    }

    /**
     * Needs a client world and player, and a started JourneyMap that is mapping. Its world
     * directory is left to the callers. JourneyMap not being loaded yet, or failing to answer,
     * reads as not ready.
     */
    public static boolean isReady() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) {
                return false;
            }
            JourneymapClient jm = JourneymapClient.getInstance();
            return jm != null && jm.isMapping();
        } catch (Throwable throwable) {
            return false;
        }
    }
}
