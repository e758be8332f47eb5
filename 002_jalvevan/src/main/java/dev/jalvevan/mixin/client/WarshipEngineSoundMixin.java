/*
 * Routes the engine sounds of warship vehicles through WarshipEngineSounds and leaves other
 * EngineVehicle types unchanged. The running sound in tick and the start sound in setEngineTarget
 * are both redirected from Level.playLocalSound into one shared helper. That helper checks the
 * entity type, then either passes the call and the vehicle itself to WarshipEngineSounds.play or
 * makes the original local call. At the start of every tick, a warship with no passengers has its
 * sounds stopped by UUID.
 */
package dev.jalvevan.mixin.client;

import dev.jalvevan.client.WarshipEngineSounds;

import immersive_aircraft.Entities;
import immersive_aircraft.entity.EngineVehicle;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EngineVehicle.class)
public abstract class WarshipEngineSoundMixin {
    /**
     * Runs at the head of tick, before the redirected running sound further down the same method.
     * An empty warship's sounds are therefore stopped before anything this tick would play.
     * Because of require = 1, loading fails if the injection point is missing.
     */
    @Inject(method = "tick()V", at = @At("HEAD"), require = 1)
    private void jalvevan$stopEmptySounds(CallbackInfo info) {
        EngineVehicle engine = (EngineVehicle)(Object)this;
        // Both conditions must hold. A warship with any passenger keeps its sounds, and other
        // vehicle types are never stopped here.
        if (engine.getType() == Entities.WARSHIP.get() && engine.getPassengers().isEmpty()) {
            WarshipEngineSounds.stop(engine.getUUID());
        }
    }

    /**
     * Replaces the playLocalSound call inside tick. Every argument passes through unchanged, so
     * the helper can repeat the original call exactly.
     */
    @Redirect(method = "tick()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;playLocalSound(DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V"), require = 1)
    private void jalvevan$runningSound(Level level, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        jalvevan$play(level, x, y, z, sound, source, volume, pitch, distanceDelay);
    }

    /**
     * The same redirect for the call inside setEngineTarget, so engine start sounds follow the
     * same warship routing as running sounds.
     */
    @Redirect(method = "setEngineTarget(F)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;playLocalSound(DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V"), require = 1)
    private void jalvevan$startSound(Level level, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        jalvevan$play(level, x, y, z, sound, source, volume, pitch, distanceDelay);
    }

    @Unique
    private void jalvevan$play(Level level, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        EngineVehicle engine = (EngineVehicle)(Object)this;
        // Only the warship type is rerouted. Every other vehicle gets the original playLocalSound
        // call with identical arguments.
        if (engine.getType() == Entities.WARSHIP.get()) {
            WarshipEngineSounds.play(engine, x, y, z, sound, source, volume, pitch, distanceDelay);
        } else {
            level.playLocalSound(x, y, z, sound, source, volume, pitch, distanceDelay);
        }
    }
}
