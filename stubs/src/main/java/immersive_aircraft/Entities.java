// Stand-in for Immersive Aircraft's immersive_aircraft.Entities: the registered vehicle types; AIRSHIP is an engine
// vehicle that is not a warship.
package immersive_aircraft;

import java.util.function.Supplier;

import immersive_aircraft.entity.EngineVehicle;
import immersive_aircraft.entity.WarshipEntity;

import net.minecraft.world.entity.EntityType;

public final class Entities {
    private static final EntityType<WarshipEntity> WARSHIP_TYPE = new EntityType<>("immersive_aircraft:warship", WarshipEntity::new, 4.0f, 2.5f);
    private static final EntityType<EngineVehicle> AIRSHIP_TYPE = new EntityType<>("immersive_aircraft:airship", EngineVehicle::new, 2.5f, 2.5f);
    public static final Supplier<EntityType<WarshipEntity>> WARSHIP = () -> WARSHIP_TYPE;
    public static final Supplier<EntityType<EngineVehicle>> AIRSHIP = () -> AIRSHIP_TYPE;

    private Entities() {}
}
