// Stand-in for launching the game with the mods: loads the mods on the class path (a mod that fails to load is
// reported and the start ends, as NeoForge's loading error screen would), starts a dedicated-style server in the game
// folder, connects the client player, walks a few chunks east and back, leaves and stops. The mods' log is the output.
package standin;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class Start {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Start() {}

    public static void main(String[] args) {
        if (args.length < 1 || args.length > 3) {
            System.err.println("Usage: java ... standin.Start <game-dir> [level-name] [seed]");
            System.exit(1);
        }
        Host host = Host.client(Path.of(args[0]));
        if (!host.loader().errors().isEmpty()) {
            host.loader().errors().forEach(e -> LOGGER.error("Mod loading failed: {}", e));
            System.exit(1);
        }
        host.startServer(args.length > 1 ? args[1] : "world", args.length > 2 ? Long.parseLong(args[2]) : 20240601L, true);
        host.joinClient();
        ServerPlayer player = host.serverPlayer();
        host.tick(40);
        for (int chunk = 1; chunk <= 6; chunk++) {
            host.move(player, chunk * 16 + 8.5, player.getY(), player.getZ());
            host.tick(20);
        }
        host.move(player, 0.5, player.getY(), 0.5);
        host.tick(100);
        host.leaveClient();
        host.tick(5);
        host.stopServer();
        LOGGER.info("Session over");
        System.exit(0);
    }
}
