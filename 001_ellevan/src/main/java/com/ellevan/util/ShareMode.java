package com.ellevan.util;

import net.minecraft.server.MinecraftServer;

public final class ShareMode {
	private ShareMode() {}

	public static boolean isServerActive(MinecraftServer server) {
		// A null server counts as not shared rather than failing.
		if (server == null) {
			return false;
		}

		// A singleplayer world that has been opened to LAN counts as a shared server.
		return server.isDedicatedServer() || server.isPublished();
	}
}
