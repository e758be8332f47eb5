// Stand-in for JourneyMap's journeymap.common.chunk.JMChunkSnapshot: what JourneyMap keeps of a chunk to draw
// it (position, vertical section range, block data as bytes), with a symmetric encode/decode.
package journeymap.common.chunk;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class JMChunkSnapshot {
    private static final int MAX_DATA_BYTES = 2 * 1024 * 1024;

    private final ChunkPos chunkPos;
    private final int minSectionY;
    private final int sectionCount;
    private final byte[] data;

    public JMChunkSnapshot(ChunkPos chunkPos, int minSectionY, int sectionCount, byte[] data) {
        this.chunkPos = chunkPos;
        this.minSectionY = minSectionY;
        this.sectionCount = sectionCount;
        this.data = data;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public int getMinSectionY() {
        return minSectionY;
    }

    public int getSectionCount() {
        return sectionCount;
    }

    public boolean sameContent(JMChunkSnapshot other) {
        return other != null && chunkPos.equals(other.chunkPos) && minSectionY == other.minSectionY
                && sectionCount == other.sectionCount && Arrays.equals(data, other.data);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(chunkPos.x);
        buf.writeInt(chunkPos.z);
        buf.writeInt(minSectionY);
        buf.writeVarInt(sectionCount);
        buf.writeByteArray(data);
    }

    /** Reads what {@link #encode} wrote; the level is the one the snapshot will be drawn for. */
    public static JMChunkSnapshot decode(FriendlyByteBuf buf, Level level) {
        ChunkPos pos = new ChunkPos(buf.readInt(), buf.readInt());
        int minSectionY = buf.readInt();
        int sectionCount = buf.readVarInt();
        if (sectionCount < 0) {
            throw new IllegalArgumentException("Negative section count " + sectionCount);
        }
        return new JMChunkSnapshot(pos, minSectionY, sectionCount, buf.readByteArray(MAX_DATA_BYTES));
    }
}
