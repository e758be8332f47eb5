// Stand-in for JourneyMap's journeymap.client.model.map.MapType: a map layer (day, or one underground slice) of a
// dimension. undergroundAllowed stands for the server's cave-mapping permission.
package journeymap.client.model.map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record MapType(Name name, Integer vSlice, ResourceKey<Level> dimension) {
    public static volatile boolean undergroundAllowed = true;

    public enum Name {
        day, underground
    }

    public static MapType day(ResourceKey<Level> dimension) {
        return new MapType(Name.day, null, dimension);
    }

    public static MapType underground(int vSlice, ResourceKey<Level> dimension) {
        return new MapType(Name.underground, vSlice, dimension);
    }

    public boolean isAllowed() {
        return name != Name.underground || undergroundAllowed;
    }
}
