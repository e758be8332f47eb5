// Stand-in for JourneyMap's journeymap.client.JourneymapClient: the client mod. The host's client tick calls
// mapAroundPlayer(), which maps the loaded chunks around the player as JourneyMap does: a new or changed chunk
// becomes a JMChunkSnapshot put into JMChunkCache (the call the ellevan mixin hooks) and is drawn on the day map; the
// region images it drew are written to disk on an interval (FLUSH_INTERVAL_TICKS), not per chunk.
package journeymap.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.Map;

import journeymap.client.cartography.ChunkRenderController;
import journeymap.client.io.FileHandler;
import journeymap.client.model.chunk.SnapshotChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;
import journeymap.client.model.region.RegionImageCache;
import journeymap.client.properties.InGameMapProperties;
import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class JourneymapClient {
    /** Chunks mapped around the player: a square of (2 * radius + 1) chunks a side. */
    private static final int MAP_RADIUS = 2;
    private static final int FLUSH_INTERVAL_TICKS = 20;
    private static final JourneymapClient INSTANCE = new JourneymapClient();

    private final ChunkRenderController chunkRenderController = new ChunkRenderController();
    private final InGameMapProperties fullMapProperties = new InGameMapProperties();
    private volatile boolean mapping;
    private ClientLevel mappedLevel;
    private boolean flushDue;
    private int ticksSinceDraw;

    public static JourneymapClient getInstance() {
        return INSTANCE;
    }

    public ChunkRenderController getChunkRenderController() {
        return chunkRenderController;
    }

    public InGameMapProperties getFullMapProperties() {
        return fullMapProperties;
    }

    public boolean isMapping() {
        return mapping;
    }

    /** Maps while the client has a level and a player; a new level starts with an empty chunk cache. */
    public static void mapAroundPlayer() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        INSTANCE.mapping = level != null && mc.player != null;
        if (!INSTANCE.mapping) {
            return;
        }
        if (INSTANCE.mappedLevel != level) {
            JMChunkCache.INSTANCE.clear();
            INSTANCE.mappedLevel = level;
        }
        File worldDir = FileHandler.getJMWorldDir(mc);
        MapType day = MapType.day(level.dimension());
        ChunkPos center = mc.player.chunkPosition();
        for (int x = center.x - MAP_RADIUS; x <= center.x + MAP_RADIUS; x++) {
            for (int z = center.z - MAP_RADIUS; z <= center.z + MAP_RADIUS; z++) {
                JMChunkSnapshot snapshot = snapshotOf(level, level.getChunk(x, z));
                if (snapshot.sameContent(JMChunkCache.INSTANCE.getMemOnly(snapshot.getChunkPos()))) {
                    continue;
                }
                JMChunkCache.INSTANCE.put(snapshot, level.registryAccess());
                if (worldDir != null) {
                    INSTANCE.flushDue |= INSTANCE.chunkRenderController.renderChunk(RegionCoord.fromChunkPos(worldDir, day, x, z), day,
                            new SnapshotChunkMD(level, snapshot, false));
                }
            }
        }
        if (INSTANCE.flushDue && ++INSTANCE.ticksSinceDraw >= FLUSH_INTERVAL_TICKS) {
            INSTANCE.flushDue = false;
            INSTANCE.ticksSinceDraw = 0;
            RegionImageCache.INSTANCE.updateTextures(false, false);
        }
    }

    /** The chunk's blocks set on top of the flat world, in a fixed order: local x/z, y, solid/fluid kind. */
    private static JMChunkSnapshot snapshotOf(ClientLevel level, LevelChunk chunk) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            var placed = chunk.placedBlocks().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.comparingInt(BlockPos::getY)
                            .thenComparingInt(BlockPos::getX).thenComparingInt(BlockPos::getZ)))
                    .toList();
            for (Map.Entry<BlockPos, BlockState> entry : placed) {
                BlockPos pos = entry.getKey();
                BlockState state = entry.getValue();
                out.writeByte((pos.getX() & 15) | (pos.getZ() & 15) << 4);
                out.writeShort(pos.getY());
                out.writeByte((state.isSolid() ? 1 : 0) | (state.getFluidState().isEmpty() ? 0 : 2));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new JMChunkSnapshot(chunk.getPos(), level.getMinBuildHeight() >> 4, level.getHeight() >> 4, bytes.toByteArray());
    }
}
