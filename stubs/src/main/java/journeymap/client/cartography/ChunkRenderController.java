// Stand-in for JourneyMap's journeymap.client.cartography.ChunkRenderController: "draws" a chunk by recording it
// under its region and map layer and marking the region's image dirty. It fails for a chunk outside the region or
// an underground slice outside the snapshot's sections.
package journeymap.client.cartography;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import journeymap.client.model.chunk.SnapshotChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;
import journeymap.client.model.region.RegionImageCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.world.level.ChunkPos;

public class ChunkRenderController {
    private final Map<RegionCoord, Set<ChunkPos>> rendered = new ConcurrentHashMap<>();

    public boolean renderChunk(RegionCoord regionCoord, MapType mapType, SnapshotChunkMD chunkMd) {
        JMChunkSnapshot snapshot = chunkMd.getSnapshot();
        ChunkPos pos = snapshot.getChunkPos();
        if (!mapType.equals(regionCoord.mapType()) || pos.x >> 5 != regionCoord.regionX() || pos.z >> 5 != regionCoord.regionZ()) {
            return false;
        }
        Integer slice = mapType.vSlice();
        if (slice != null && (slice < snapshot.getMinSectionY() || slice >= snapshot.getMinSectionY() + snapshot.getSectionCount())) {
            return false;
        }
        rendered.computeIfAbsent(regionCoord, k -> ConcurrentHashMap.newKeySet()).add(pos);
        RegionImageCache.INSTANCE.markDirty(regionCoord);
        return true;
    }

    /** The chunks drawn into this region and map layer so far. */
    public Set<ChunkPos> getRenderedChunks(RegionCoord regionCoord) {
        return rendered.getOrDefault(regionCoord, Set.of());
    }
}
