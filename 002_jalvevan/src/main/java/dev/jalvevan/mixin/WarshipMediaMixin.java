/*
 * Gives every VehicleEntity a media NBT slot through WarshipMedia.Holder and hooks the end of
 * entity saving and loading. On a server save, Warships write WarshipMedia.save(entity) under
 * "AircraftPatchMedia". On load, Warships copy that compound into the slot, and a missing key
 * leaves it empty.
 */
package dev.jalvevan.mixin;

import dev.jalvevan.media.WarshipMedia;

import immersive_aircraft.entity.VehicleEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores Warship media state in the entity's save NBT. Other vehicles are saved unchanged.
 */
@Mixin(VehicleEntity.class)
public abstract class WarshipMediaMixin implements WarshipMedia.Holder {
	/**
	 * The slot starts as an empty compound. The getter returns the live field, while the setter
	 * stores a copy so later edits to the caller's tag do not reach it.
	 */
	@Unique
	private CompoundTag aircraftPatch$savedMedia = new CompoundTag();

	@Override
	public CompoundTag aircraftPatch$mediaTag() {
		return aircraftPatch$savedMedia;
	}

	@Override
	public void aircraftPatch$mediaTag(CompoundTag tag) {
		aircraftPatch$savedMedia = tag.copy();
	}

	/**
	 * Runs at TAIL so the vehicle's own data is written first, and only the server side adds the
	 * media key.
	 */
	@Inject(method = "addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("TAIL"), require = 1)
	private void aircraftPatch$saveMedia(CompoundTag tag, CallbackInfo ci) {
		var entity = (Entity) (Object) this;
		if (WarshipMedia.isWarship(entity) && !entity.level().isClientSide) {
			tag.put("AircraftPatchMedia", WarshipMedia.save(entity));
		}
	}

	@Inject(method = "readAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("TAIL"), require = 1)
	private void aircraftPatch$loadMedia(CompoundTag tag, CallbackInfo ci) {
		if (WarshipMedia.isWarship((Entity) (Object) this)) {
			// The stored value is a copy, so the slot does not share the compound held by the save
			// tag.
			aircraftPatch$savedMedia = tag.getCompound("AircraftPatchMedia").copy();
		}
	}
}
