/*
 * Holds one replaceable callback through which networking hands received tiles to the client
 * component that applies them. Until a callback is set, tiles go to a no-op.
 */
package com.ellevan.network;

import net.minecraft.resources.ResourceLocation;

/**
 * Bridge between common networking and the client-side tile applier.
 */
public final class ClientTileBridge {

    @FunctionalInterface
    public interface Applier {
        void apply(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot);
    }

    private static Applier applier = (dim, cx, cz, ts, blob) -> {};

    private ClientTileBridge() {}

    public static void setApplier(Applier next) {
        // Passing null restores the no-op, so apply never calls through a null applier.
        applier = next == null ? (d, x, z, t, b) -> {} : next;
    }

    public static void apply(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
        applier.apply(dimension, chunkX, chunkZ, timestamp, compressedSnapshot);
    }
}
