/*
 * Compresses and decompresses snapshot payloads with Deflate, reusing a Deflater, an Inflater and
 * a 4096-byte buffer kept per thread, so repeated calls allocate little. Decompression caps its
 * output at MAX_RAW_BYTES and returns null instead of throwing on bad input, and fingerprint gives
 * a quick int summary of a payload.
 */
package com.ellevan.util;

import com.ellevan.ElleVan;

import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class SnapshotCompression {
	public static final int MAX_COMPRESSED_BYTES = 512 * 1024;
	public static final int MAX_RAW_BYTES = 2 * 1024 * 1024;

	/**
	 * Each thread gets its own instances, so calls on different threads do not share codec state;
	 * both methods reset them first because the previous call leaves state behind.
	 */
	private static final ThreadLocal<Deflater> DEFLATER = ThreadLocal.withInitial(() -> new Deflater(Deflater.BEST_SPEED));
	private static final ThreadLocal<Inflater> INFLATER = ThreadLocal.withInitial(Inflater::new);
	private static final ThreadLocal<byte[]> IO_BUFFER = ThreadLocal.withInitial(() -> new byte[4096]);

	private SnapshotCompression() {}

	/**
	 * Compress a snapshot payload using Deflate at its fastest level.
	 */
	public static byte[] compress(byte[] raw) {
		Deflater deflater = DEFLATER.get();
		deflater.reset();
		deflater.setInput(raw);
		deflater.finish();

		byte[] buffer = IO_BUFFER.get();
		// Output starts slightly larger than the input, so most payloads fit without growing; the
		// array doubles when a chunk would overflow it.
		byte[] out = new byte[Math.max(64, raw.length + 64)];
		int offset = 0;

		while (!deflater.finished()) {
			int count = deflater.deflate(buffer);
			if (count <= 0) {
				break;
			}
			if (offset + count > out.length) {
				byte[] grown = new byte[Math.max(out.length * 2, offset + count)];
				System.arraycopy(out, 0, grown, 0, offset);
				out = grown;
			}
			System.arraycopy(buffer, 0, out, offset, count);
			offset += count;
		}

		if (offset == out.length) {
			return out;
		}

		byte[] exact = new byte[offset];
		System.arraycopy(out, 0, exact, 0, offset);
		return exact;
	}

	/**
	 * Decompress a snapshot payload, failing safely for malformed or oversized input.
	 */
	public static byte[] decompress(byte[] compressed) {
		Inflater inflater = INFLATER.get();
		try {
			inflater.reset();
			inflater.setInput(compressed);

			byte[] buffer = IO_BUFFER.get();
			// The starting size guesses four times the input, at least 256 and at most
			// MAX_RAW_BYTES: 10 input bytes start at 256, and 100 start at 400.
			byte[] out = new byte[Math.min(MAX_RAW_BYTES, Math.max(256, compressed.length * 4))];
			int offset = 0;

			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				if (count == 0) {
					// Input ran out, or a preset dictionary is asked for, before the stream ended:
					// the payload is malformed.
					if (inflater.needsInput() || inflater.needsDictionary()) {
						return null;
					}
					continue;
				}

				// Oversized output is rejected before growing, so the capped growth below always
				// has room for the chunk.
				if (offset + count > MAX_RAW_BYTES) {
					return null;
				}

				if (offset + count > out.length) {
					int next = Math.min(MAX_RAW_BYTES, Math.max(out.length * 2, offset + count));
					byte[] grown = new byte[next];
					System.arraycopy(out, 0, grown, 0, offset);
					out = grown;
				}

				System.arraycopy(buffer, 0, out, offset, count);
				offset += count;
			}

			if (offset == out.length) {
				return out;
			}

			byte[] exact = new byte[offset];
			System.arraycopy(out, 0, exact, 0, offset);
			return exact;
		} catch (Exception e) {
			ElleVan.LOGGER.warn("Failed to decompress snapshot payload", e);
			return null;
		}
	}

	/**
	 * A cheap fingerprint of a payload; 0 for null or empty data.
	 */
	public static int fingerprint(byte[] data) {
		if (data == null || data.length == 0) {
			return 0;
		}

		// Mixes the length, the first and last bytes and the full array hash; for {1} this gives
		// 1, then 32, then 993, then 993*31 + 32 = 30815.
		int h = data.length;
		h = 31 * h + data[0];
		h = 31 * h + data[data.length - 1];
		h = 31 * h + Arrays.hashCode(data);
		return h;
	}
}
