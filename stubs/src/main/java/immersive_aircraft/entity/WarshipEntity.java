// Stand-in for Immersive Aircraft's immersive_aircraft.entity.WarshipEntity: the warship, an engine vehicle of type
// Entities.WARSHIP.
package immersive_aircraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WarshipEntity extends EngineVehicle {
    public WarshipEntity(EntityType<? extends WarshipEntity> type, Level level) {
        super(type, level);
    }
}
