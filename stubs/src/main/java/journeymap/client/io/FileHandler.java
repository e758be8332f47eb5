// Stand-in for JourneyMap's journeymap.client.io.FileHandler: the world's map folder,
// <game dir>/journeymap/data/mp/<server name> or .../sp/<level name>; null outside a world.
package journeymap.client.io;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

public class FileHandler {
    public static File getJMWorldDir(Minecraft mc) {
        if (mc.level == null) {
            return null;
        }
        ServerData server = mc.getCurrentServer();
        String world;
        if (server != null) {
            world = "mp/" + server.name;
        } else if (mc.hasSingleplayerServer()) {
            world = "sp/" + mc.getSingleplayerServer().getWorldData().getLevelName();
        } else {
            return null;
        }
        return new File(mc.gameDirectory, "journeymap/data/" + world.replaceAll("[^\\w/ .-]", "~"));
    }
}
