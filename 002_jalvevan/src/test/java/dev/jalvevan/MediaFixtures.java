package dev.jalvevan;

import com.sun.net.httpserver.HttpServer;

import dev.jalvevan.network.WarshipMediaNetwork.Downstream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.watermedia.api.media.players.sync.Packet;
import org.watermedia.api.media.players.sync.Snapshot;

import standin.Connection;

/** Shared by the media tests: media served on 127.0.0.1 and the last packets a stand-in connection received. */
public final class MediaFixtures {
    private MediaFixtures() {}

    /** Serves media descriptions on 127.0.0.1: /<n> lasts n milliseconds. */
    public static HttpServer serve() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] body = ("duration=" + ex.getRequestURI().getPath().substring(1) + "\n").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        return http;
    }

    public static <T> T last(Connection c, Class<T> type) {
        List<T> all = c.received(type);
        return all.get(all.size() - 1);
    }

    /** The server clock in the last Downstream the connection received. */
    public static Snapshot clock(Connection c) {
        return (Snapshot) Packet.of(ByteBuffer.wrap(last(c, Downstream.class).bytes()));
    }
}
