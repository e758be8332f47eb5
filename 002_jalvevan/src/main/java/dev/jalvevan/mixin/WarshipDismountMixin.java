/*
 * Intercepts the start of VehicleEntity's passenger dismount lookup and, for the Warship type
 * only, searches for exit spots beside the hull; any other type returns at once and runs the
 * normal code. The search loops over the passenger's dismount poses, then both sides, then four
 * rows, then three vertical offsets, and returns the first block with a valid, non-dangerous floor
 * where the passenger fits. While the ship is airborne, the first free midair spot is kept as a
 * fallback. If nothing is found, the inherited Entity result is used.
 */
package dev.jalvevan.mixin;

import immersive_aircraft.Entities;
import immersive_aircraft.entity.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Warship-only dismount override. Other vehicles keep Minecraft/Immersive Aircraft behavior.
 */
@Mixin(VehicleEntity.class)
public abstract class WarshipDismountMixin extends Entity {
	protected WarshipDismountMixin(EntityType<?> entityType, Level level) {
		super(entityType, level);
	}

	@Inject(method = "getDismountLocationForPassenger(Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/phys/Vec3;",
			at = @At("HEAD"), cancellable = true, require = 1)
	private void aircraftPatch$dismount(LivingEntity passenger, CallbackInfoReturnable<Vec3> callback) {
		if (getType() != Entities.WARSHIP.get()) {
			return;
		}

		// The reach is 5.75 plus half the passenger's footprint diagonal. For example, width 0.6
		// gives 5.75 + 0.6·√2/2 ≈ 6.17.
		double radius = 5.75 + passenger.getBbWidth() * Math.sqrt(2.0) / 2.0;
		double yaw = Math.toRadians(getYRot());
		Vec3 candidate = null;
		Pose selectedPose = null;
		for (var pose : passenger.getDismountPoses()) {
			// direction picks a side along (cos yaw, sin yaw), and row shifts the point along the
			// perpendicular (−sin yaw, cos yaw), trying −0.2 first and −2.6 last.
			for (int direction : new int[] { -1, 1 }) {
				for (double row : new double[] { -0.2, -1.0, -1.8, -2.6 }) {
					double x = getX() + direction * radius * Math.cos(yaw) - row * Math.sin(yaw);
					double z = getZ() + direction * radius * Math.sin(yaw) + row * Math.cos(yaw);
					var pos = BlockPos.containing(x, getY(), z);
					// Tries the same block level first, then the block below, then the block
					// above.
					for (int dy : new int[] { 0, -1, 1 }) {
						var ground = pos.offset(0, dy, 0);
						// Requires a loaded chunk and no fluid in the block or in the block under
						// it.
						if (level().hasChunkAt(ground) && level().getFluidState(ground).isEmpty()
								&& level().getFluidState(ground.below()).isEmpty()) {
							double groundHeight = level().getBlockFloorHeight(ground);
							// Skips a block that is dangerous for this passenger type. When the
							// floor height is at most 0, meaning the block offers no floor, it
							// also skips the spot if the block below is dangerous.
							if (passenger.getType().isBlockDangerous(level().getBlockState(ground))
									|| groundHeight <= 0.0 && passenger.getType().isBlockDangerous(level().getBlockState(ground.below()))) {
								continue;
							}

							Vec3 result = new Vec3(x, ground.getY() + groundHeight, z);
							if (DismountHelper.isBlockFloorValid(groundHeight) && DismountHelper.canDismountTo(level(), result, passenger, pose)) {
								// The pose is applied because canDismountTo tested the fit with
								// that pose.
								passenger.setPose(pose);
								callback.setReturnValue(result);
								return;
							}
						}
					}

					Vec3 midair = new Vec3(x, getY(), z);
					// The midair spot is used only while the ship is off the ground. Only the
					// first such spot is kept, and the search continues because any ground spot
					// found later takes priority.
					if (!onGround() && candidate == null && level().hasChunkAt(pos)
							&& level().getFluidState(pos).isEmpty()
							&& DismountHelper.canDismountTo(level(), midair, passenger, pose)) {
						candidate = midair;
						selectedPose = pose;
					}
				}
			}
		}

		if (candidate != null) {
			passenger.setPose(selectedPose);
			callback.setReturnValue(candidate);
		} else {
			callback.setReturnValue(super.getDismountLocationForPassenger(passenger));
		}
	}
}
