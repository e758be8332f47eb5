/*
 * Builds string keys naming a world session: a tag from the cleaned level name and unsigned seed,
 * prefixed with "remote:" plus a normalized host or with "integrated:", while the legacy forms
 * drop the tag. Host normalization folds case, scheme, brackets, default ports, zone ids and
 * loopback spellings into one form.
 */
package com.ellevan.util;

public final class WorldSessionKey {
	private WorldSessionKey() {}

	public static String sessionTag(String levelName, long seed) {
		// For level "My World" and seed -1 this gives "My World@18446744073709551615".
		return sanitize(levelName) + "@" + Long.toUnsignedString(seed);
	}

	public static String forRemote(String host, String sessionTag) {
		return "remote:" + normalizeHost(host) + ":" + sessionTag;
	}

	public static String forIntegrated(String sessionTag) {
		return "integrated:" + sessionTag;
	}

	public static String legacyRemote(String host) {
		return "remote:" + normalizeHost(host);
	}

	public static String legacyIntegrated() {
		return "integrated";
	}

	public static String normalizeHost(String host) {
		if (host == null || host.isEmpty()) {
			return "unknown";
		}
		String h = host.trim().toLowerCase();
		if (h.startsWith("minecraft://")) {
			h = h.substring("minecraft://".length());
		}
		if (h.startsWith("[")) {
			int end = h.indexOf(']');
			// Something must sit between the brackets; "[::1]:25565" becomes "::1", later mapped
			// to localhost, and "[fe80::1%eth0]:25570" becomes "fe80::1:25570".
			if (end > 1) {
				String inner = h.substring(1, end);
				String rest = h.substring(end + 1);
				// The brackets are dropped, and a port after them is kept only when it starts with
				// a colon and is not a default port.
				h = stripZoneId(inner) + (rest.startsWith(":") && !rest.matches(":2556[56]") ? rest : "");
			}
		}
		h = stripDefaultPort(h);
		h = stripZoneId(h);
		return isLoopback(h) ? "localhost" : h;
	}

	private static String stripZoneId(String host) {
		int pct = host.indexOf('%');
		return pct >= 0 ? host.substring(0, pct) : host;
	}

	private static String stripDefaultPort(String host) {
		// Only a single colon is read as host:port; bare IPv6 addresses have several and are left
		// alone.
		long colons = host.chars().filter(c -> c == ':').count();
		if (colons != 1) return host;
		int idx = host.lastIndexOf(':');
		String port = host.substring(idx + 1);
		if (!port.matches("\\d+")) return host;
		return port.equals("25565") || port.equals("25566") ? host.substring(0, idx) : host;
	}

	private static boolean isLoopback(String host) {
		return "localhost".equals(host)
			|| "127.0.0.1".equals(host)
			|| "0.0.0.0".equals(host)
			|| "::1".equals(host)
			|| "0:0:0:0:0:0:0:1".equals(host)
			|| host.startsWith("127.");
	}

	private static String sanitize(String name) {
		if (name == null || name.isBlank()) return "world";
		// Characters not allowed in file names and control characters become underscores, trailing
		// dots are removed and the name is cut to 64 characters; "a:b." gives "a_b".
		String s = name.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1F]", "_").trim();
		while (s.endsWith(".")) s = s.substring(0, s.length() - 1).trim();
		if (s.length() > 64) s = s.substring(0, 64).trim();
		return s.isEmpty() ? "world" : s;
	}
}
