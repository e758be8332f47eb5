// Stand-in for Immersive Aircraft's immersive_aircraft.entity.EngineVehicle: a vehicle with an engine. The synced ENGINE
// target drives the engine power and the propeller each tick; starting the engine (setEngineTarget from 0) plays the
// start sound and a spin-up burst, and a running engine plays its sound in tick through Level.playLocalSound.
package immersive_aircraft.entity;

import immersive_aircraft.util.InterpolatedFloat;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EngineVehicle extends VehicleEntity {
    protected static final EntityDataAccessor<Float> ENGINE = SynchedEntityData.defineId(EngineVehicle.class, EntityDataSerializers.FLOAT);
    private static final SoundEvent ENGINE_START = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("immersive_aircraft", "engine_start"));
    private static final SoundEvent ENGINE_RUNNING = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("immersive_aircraft", "propeller"));
    public final InterpolatedFloat enginePower = new InterpolatedFloat(20f);
    public final InterpolatedFloat engineRotation = new InterpolatedFloat(5f);
    public float engineSpinUpStrength;
    public float engineSound;

    public EngineVehicle(EntityType<? extends EngineVehicle> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ENGINE, 0f);
    }

    public float getEngineTarget() {
        return entityData.get(ENGINE);
    }

    public void setEngineTarget(float engineTarget) {
        if (getEngineTarget() <= 0f && engineTarget > 0f) {
            engineSpinUpStrength = 1f;
            level().playLocalSound(getX(), getY(), getZ(), ENGINE_START, SoundSource.NEUTRAL, 1.0f, 1.0f, false);
        }
        entityData.set(ENGINE, engineTarget);
    }

    @Override
    public void tick() {
        super.tick();
        enginePower.update(getEngineTarget());
        engineRotation.update(engineRotation.getSmooth() + enginePower.getSmooth());
        engineSpinUpStrength = Math.max(0f, engineSpinUpStrength - 0.05f);
        // The running sound repeats faster with more power, delayed by distance.
        if (level().isClientSide && enginePower.getSmooth() > 0.01f) {
            engineSound += enginePower.getSmooth() * 0.25f;
            if (engineSound > 1f) {
                engineSound--;
                level().playLocalSound(getX(), getY(), getZ(), ENGINE_RUNNING, SoundSource.NEUTRAL,
                        Math.min(1f, 0.25f + engineSpinUpStrength), 0.5f + enginePower.getSmooth() * 0.5f, true);
            }
        }
    }
}
