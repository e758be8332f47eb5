package com.ellevan.util;

import static com.ellevan.util.WorldSessionKey.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class WorldSessionKeyTest {
    @Test
    void hostSpellingsOfOneServerNormaliseAlike() {
        assertEquals("play.example.org", normalizeHost(" Play.Example.ORG:25565 "));
        assertEquals("play.example.org", normalizeHost("minecraft://play.example.org:25566"));
        assertEquals("play.example.org:25567", normalizeHost("play.example.org:25567"));
        // Bare IPv6 keeps its colons; brackets, zone id and a default port go, another port stays.
        assertEquals("2001:db8::1", normalizeHost("2001:db8::1"));
        assertEquals("2001:db8::1", normalizeHost("[2001:DB8::1%eth0]:25565"));
        assertEquals("2001:db8::1:25570", normalizeHost("[2001:db8::1]:25570"));
        for (String h : List.of("localhost", "127.0.0.1:25565", "127.0.1.1", "0.0.0.0", "::1", "[::1]", "[::1]:25566",
                "0:0:0:0:0:0:0:1")) {
            assertEquals("localhost", normalizeHost(h), h);
        }
        assertEquals("fe80::1", normalizeHost("fe80::1%eth0"), "a link-local address is another machine");
        assertEquals("unknown", normalizeHost(""));
        assertEquals("unknown", normalizeHost(null));
    }

    @Test
    void keysCarryTheSanitisedLevelAndUnsignedSeed() {
        assertEquals("remote:localhost:My_World_@18446744073709551615", forRemote("[::1]:25565", sessionTag("My:World?", -1)));
        assertEquals("integrated:a_b_c@42", forIntegrated(sessionTag(" a/b\\c... ", 42)));
        assertEquals("world@0", sessionTag(" \t", 0));
        assertEquals("world@0", sessionTag("...", 0));
        assertEquals("x_y@1", sessionTag("x\u0001y", 1));
        assertEquals("n".repeat(64) + "@1", sessionTag("n".repeat(80), 1));
    }
}
