package com.ellevan.client;

import com.ellevan.util.ShareMode;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/**
 * Client-side counterpart of {@link ShareMode}: whether this client shares maps right now.
 */
public final class ClientShareMode {

    private ClientShareMode() {
    }

    /**
     * True while connected to another server, or while this client's own singleplayer world is
     * open to LAN. A closed singleplayer world, or no world at all, shares nothing.
     */
    public static boolean isActive() {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        if (server != null) {
            return ShareMode.isServerActive(server);
        }
        return mc.getConnection() != null;
    }
}
