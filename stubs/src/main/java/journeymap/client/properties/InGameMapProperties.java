// Stand-in for JourneyMap's journeymap.client.properties.InGameMapProperties: a map view's settings; here only
// the map type the view last showed, which MapState.refresh restores.
package journeymap.client.properties;

import journeymap.client.model.map.MapType;

public class InGameMapProperties {
    public volatile MapType.Name preferredMapType = MapType.Name.day;
}
