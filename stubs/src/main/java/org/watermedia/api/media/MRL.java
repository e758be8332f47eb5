// Stand-in for WaterMedia's org.watermedia.api.media.MRL: a media resource locator and what its URL tells of the media.
// The stand-in reads a plain media description, fetched over HTTP(S) from the URL itself: UTF-8 text, one
// `key=value` per line (blank lines and lines starting with # are skipped):
//   duration=<milliseconds>  the media's length (absent: unknown)
//   live=true                a live stream
//   source=<uri>             one line per source of a gallery, relative to the URL; none: the URL is the one source
// Any other line, an HTTP status other than 2xx or an unreachable host makes the MRL FAILED.
package org.watermedia.api.media;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class MRL {
    public enum Status {
        LOADED, FAILED;

        public boolean loaded() {
            return this == LOADED;
        }
    }

    public record Source(URI uri) {}

    private final Status status;
    private final List<Source> sources;
    private final long duration;
    private final boolean live;

    private MRL(Status status, List<Source> sources, long duration, boolean live) {
        this.status = status;
        this.sources = List.copyOf(sources);
        this.duration = duration;
        this.live = live;
    }

    static MRL fetch(String url) {
        try {
            URI uri = URI.create(url);
            var connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            String body;
            try (InputStream in = connection.getInputStream()) {
                if (connection.getResponseCode() / 100 != 2) throw new IllegalStateException("HTTP " + connection.getResponseCode());
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
            List<Source> sources = new ArrayList<>();
            long duration = 0L;
            boolean live = false;
            for (String line : body.split("\n")) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int split = line.indexOf('=');
                String key = split < 0 ? line : line.substring(0, split).strip(), value = split < 0 ? "" : line.substring(split + 1).strip();
                switch (key) {
                    case "duration" -> duration = Long.parseLong(value);
                    case "live" -> live = Boolean.parseBoolean(value);
                    case "source" -> sources.add(new Source(uri.resolve(value)));
                    default -> throw new IllegalArgumentException("Unknown media description line: " + line);
                }
            }
            if (duration < 0L) throw new IllegalArgumentException("Negative duration");
            if (sources.isEmpty()) sources.add(new Source(uri));
            return new MRL(Status.LOADED, sources, duration, live);
        } catch (Exception | LinkageError e) {
            return new MRL(Status.FAILED, List.of(), 0L, false);
        }
    }

    public Status status() {
        return status;
    }

    /** The source at index, or null when there is none. */
    public Source source(int index) {
        return index >= 0 && index < sources.size() ? sources.get(index) : null;
    }

    public long duration() {
        return duration;
    }

    public boolean live() {
        return live;
    }
}
