// Stand-in for WaterMedia's org.watermedia.api.media.MediaAPI: opens MRLs and creates server clocks and client players.
package org.watermedia.api.media;

import java.util.function.Supplier;

import org.watermedia.api.media.players.MediaPlayer;
import org.watermedia.api.media.players.ServerMediaPlayer;
import org.watermedia.api.media.players.sync.Bridge;
import org.watermedia.api.media.players.sync.Config;

public final class MediaAPI {
    private MediaAPI() {}

    /** Fetches the URL's media description now (see MRL); a failure gives a FAILED MRL. */
    public static MRL mrl(String url) {
        return MRL.fetch(url);
    }

    /** A stopped server clock that sends its snapshots through the bridge. */
    public static ServerMediaPlayer createPlayer(Bridge bridge, Config.Capability... capabilities) {
        return new ServerMediaPlayer(bridge, capabilities);
    }

    /** A client player for one source of the MRL, following the server clock it watches through the bridge. */
    public static MediaPlayer createPlayer(MRL mrl, int source, Supplier<Float> falloff, Supplier<Boolean> silenced, Bridge bridge) {
        return new MediaPlayer(mrl, source, falloff, silenced, bridge);
    }
}
