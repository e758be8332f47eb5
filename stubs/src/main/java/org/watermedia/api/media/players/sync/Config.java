// Stand-in for WaterMedia's org.watermedia.api.media.players.sync.Config: what a server clock lets its followers do.
package org.watermedia.api.media.players.sync;

public final class Config {
    private Config() {}

    public enum Capability {
        /** Followers may move the clock with Control frames; without it the clock refuses them. */
        CONTROLS
    }
}
