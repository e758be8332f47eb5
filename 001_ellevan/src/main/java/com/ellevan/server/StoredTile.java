/*
 * Record for one compressed chunk map tile with its timestamp and a content fingerprint. ChunkKey,
 * compared by value, lets caches replace tiles by location, and the fingerprint lets unchanged
 * content be skipped.
 */
package com.ellevan.server;

import com.ellevan.util.SnapshotCompression;

import net.minecraft.resources.ResourceLocation;

/** Compressed map tile stored by the server. */
public record StoredTile(
        ResourceLocation dimension,
        int chunkX,
        int chunkZ,
        long timestamp,
        byte[] compressedSnapshot,
        int fingerprint
) {

    /**
     * Works out the fingerprint from the compressed bytes, so equal bytes always give equal
     * fingerprints.
     */
    public StoredTile(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
        this(dimension, chunkX, chunkZ, timestamp, compressedSnapshot,
                SnapshotCompression.fingerprint(compressedSnapshot));
    }

    public ChunkKey key() {
        return new ChunkKey(this.dimension, this.chunkX, this.chunkZ);
    }

    /** True when both tiles have the same content fingerprint. */
    public boolean sameContentAs(StoredTile other) {
        // Compares fingerprints only, ignoring dimension, position and timestamp.
        return other != null && this.fingerprint == other.fingerprint;
    }

    public record ChunkKey(ResourceLocation dimension, int chunkX, int chunkZ) {
    }
}
