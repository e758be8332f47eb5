// Stand-in for JourneyMap's journeymap.common.chunk.JMChunkCache: the in-memory snapshots of the current world's
// chunks. put is the call the ellevan mixin hooks.
package journeymap.common.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;

public class JMChunkCache {
    public static final JMChunkCache INSTANCE = new JMChunkCache();

    private final Map<ChunkPos, JMChunkSnapshot> snapshots = new ConcurrentHashMap<>();

    public void put(JMChunkSnapshot snapshot, RegistryAccess registryAccess) {
        if (snapshot != null) {
            snapshots.put(snapshot.getChunkPos(), snapshot);
        }
    }

    public JMChunkSnapshot getMemOnly(ChunkPos pos) {
        return snapshots.get(pos);
    }

    public void clear() {
        snapshots.clear();
    }
}
