// Stand-in for JourneyMap's journeymap.client.model.region.RegionCoord: a 32x32-chunk region of one map layer
// under a JourneyMap world folder.
package journeymap.client.model.region;

import java.io.File;

import journeymap.client.model.map.MapType;

public record RegionCoord(File worldDir, int regionX, int regionZ, MapType mapType) {
    public static RegionCoord fromChunkPos(File worldDir, MapType mapType, int chunkX, int chunkZ) {
        return new RegionCoord(worldDir, chunkX >> 5, chunkZ >> 5, mapType);
    }

    /** {@code <world>/<dimension>/<day|slice>/<x>,<z>.png}, the dimension folder without "minecraft~". */
    public File imageFile() {
        var dim = mapType.dimension().location();
        String dimFolder = dim.getNamespace().equals("minecraft") ? dim.getPath() : dim.getNamespace() + "~" + dim.getPath();
        String layer = mapType.vSlice() != null ? String.valueOf(mapType.vSlice()) : mapType.name().name();
        return new File(worldDir, dimFolder + File.separator + layer + File.separator + regionX + "," + regionZ + ".png");
    }
}
