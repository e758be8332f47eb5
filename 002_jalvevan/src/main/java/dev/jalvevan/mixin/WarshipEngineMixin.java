/*
 * At the start of every EngineVehicle tick, an empty Warship has its engine forced off. On the
 * client the synced ENGINE value is set to 0 directly, and on the server the engine target is set
 * to 0. Engine power, spin-up strength and sound are then cleared, and the propeller angle is
 * frozen where it is. This repeats on each tick while the ship has no passengers.
 */
package dev.jalvevan.mixin;

import immersive_aircraft.Entities;
import immersive_aircraft.entity.EngineVehicle;

import net.minecraft.network.syncher.EntityDataAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EngineVehicle.class)
public abstract class WarshipEngineMixin {
	/**
	 * This is the synced engine value, written directly on the client because the client does not
	 * set the target.
	 */
	@Shadow @Final
	protected static EntityDataAccessor<Float> ENGINE;

	@Inject(method = "tick()V", at = @At("HEAD"), require = 1)
	private void aircraftPatch$resetEmptyEngine(CallbackInfo callback) {
		var entity = (EngineVehicle) (Object) this;
		if (entity.getType() != Entities.WARSHIP.get() || !entity.getPassengers().isEmpty()) {
			return;
		}

		if (entity.level().isClientSide) {
			entity.getEntityData().set(ENGINE, 0f);
		} else {
			entity.setEngineTarget(0f);
		}

		// One step and two updates make both the previous and the current value 0, so nothing
		// interpolates from the old power; then the 20-step smoothing is restored.
		entity.enginePower.setSteps(1f);
		entity.enginePower.update(0f);
		entity.enginePower.update(0f);
		entity.enginePower.setSteps(20f);
		entity.engineSpinUpStrength = 0f;
		entity.engineSound = 0f;
		// Uses the same one-step, two-update trick on the current smoothed angle, so the propeller
		// holds its position instead of snapping to 0. Afterwards the 5-step smoothing is
		// restored.
		float propeller = entity.engineRotation.getSmooth();
		entity.engineRotation.setSteps(1f);
		entity.engineRotation.update(propeller);
		entity.engineRotation.update(propeller);
		entity.engineRotation.setSteps(5f);
	}
}
