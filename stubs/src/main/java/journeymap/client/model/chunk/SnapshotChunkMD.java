// Stand-in for JourneyMap's journeymap.client.model.chunk.SnapshotChunkMD: chunk metadata for rendering a
// snapshot in a level.
package journeymap.client.model.chunk;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.world.level.Level;

public class SnapshotChunkMD {
    private final JMChunkSnapshot snapshot;

    public SnapshotChunkMD(Level level, JMChunkSnapshot snapshot, boolean forceRender) {
        this.snapshot = snapshot;
    }

    public JMChunkSnapshot getSnapshot() {
        return snapshot;
    }
}
