// Stand-in for JourneyMap's journeymap.client.model.map.MapState: the state of a map view; refresh restores the
// map type from the view's properties.
package journeymap.client.model.map;

import journeymap.client.properties.InGameMapProperties;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class MapState {
    private MapType.Name mapType = MapType.Name.day;

    public void refresh(Minecraft mc, Player player, InGameMapProperties properties) {
        mapType = properties.preferredMapType;
    }

    public void setMapType(MapType.Name mapType) {
        this.mapType = mapType;
    }

    public MapType.Name getMapType() {
        return mapType;
    }
}
