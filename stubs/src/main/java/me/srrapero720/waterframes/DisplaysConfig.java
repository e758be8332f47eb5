// Stand-in for WaterFrames' me.srrapero720.waterframes.DisplaysConfig: the server's URL whitelist (setWhitelist; empty
// allows every host) and the volume and distance limits (max volume 100, max volume distance 64 blocks).
package me.srrapero720.waterframes;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.entity.player.Player;

public final class DisplaysConfig {
    private static volatile List<String> whitelist = List.of();

    private DisplaysConfig() {}

    /** Hosts a URL may point at; an entry also allows its subdomains. */
    public static void setWhitelist(List<String> hosts) {
        whitelist = hosts.stream().map(h -> h.toLowerCase(Locale.ROOT)).toList();
    }

    /** Empty URLs (no media) are always allowed; otherwise the URL's host must be whitelisted, unless the list is empty. */
    public static boolean canSave(Player player, String url) {
        if (url.isEmpty() || whitelist.isEmpty()) return true;
        try {
            String host = URI.create(url).getHost();
            if (host == null) return false;
            String h = host.toLowerCase(Locale.ROOT);
            return whitelist.stream().anyMatch(allowed -> h.equals(allowed) || h.endsWith("." + allowed));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static int maxVol(int volume) {
        return Math.clamp(volume, 0, 100);
    }

    public static int maxVolDis(int distance) {
        return Math.clamp(distance, 0, 64);
    }
}
