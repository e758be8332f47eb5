// Stand-in for JourneyMap's journeymap.client.model.chunk.SnapshotChunkMD: chunk metadata for rendering a
// snapshot in a level.
package journeymap.client.model.chunk;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.world.level.Level;

public class SnapshotChunkMD {
    private final Level level;
    private final JMChunkSnapshot snapshot;

    public SnapshotChunkMD(Level level, JMChunkSnapshot snapshot, boolean forceRender) {
        this.level = level;
        this.snapshot = snapshot;
    }

    public Level getLevel() {
        return level;
    }

    public JMChunkSnapshot getSnapshot() {
        return snapshot;
    }
}
