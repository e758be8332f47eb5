/*
 * Tracks warship engine sounds on the client and stops them once the vehicle leaves the level,
 * loses its passengers or is replaced. play records each sound under the vehicle's UUID in PLAYING
 * and either starts it at once or gives it a delay that grows with distance. tick runs after each
 * client tick: it counts delays down, starts sounds that are due, prunes finished ones and drops
 * vehicles with none left. Level unload and sound engine reload empty the whole map.
 */
package dev.jalvevan.client;

import dev.jalvevan.AircraftPatch;

import immersive_aircraft.Entities;
import immersive_aircraft.entity.EngineVehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = AircraftPatch.ID, value = Dist.CLIENT)
public final class WarshipEngineSounds {
    /**
     * Each entry also holds the vehicle object, so a new entity reusing a UUID can be told apart
     * by identity.
     */
    private static final Map<UUID, Samples> PLAYING = new HashMap<>();

    private WarshipEngineSounds() {}

    public static void play(EngineVehicle vehicle, double x, double y, double z, SoundEvent sound,
                            SoundSource source, float volume, float pitch, boolean propagationDelay) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only warships in the level the client is showing, still present and carrying someone,
        // get sounds; every other call returns without playing anything.
        if (vehicle.getType() != Entities.WARSHIP.get() || vehicle.level() != minecraft.level
                || vehicle.isRemoved() || vehicle.getPassengers().isEmpty()) return;
        Samples samples = PLAYING.get(vehicle.getUUID());
        // Same UUID but a different object means the entity was replaced, so the old sounds are
        // stopped before a fresh entry is made.
        if (samples != null && samples.vehicle != vehicle) {
            stop(vehicle.getUUID());
            samples = null;
        }
        if (samples == null) {
            samples = new Samples(vehicle);
            PLAYING.put(vehicle.getUUID(), samples);
        }
        var instance = new SimpleSoundInstance(sound, source, volume, pitch,
                RandomSource.create(vehicle.level().getRandom().nextLong()), x, y, z);
        // The distance is squared, so 100 means 10 blocks. At 60 blocks, 3600 gives a root of 60
        // and 60/40*20 = 30 ticks; at exactly 10 blocks there is no delay.
        double distance = minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(x, y, z);
        // Delay in ticks beyond 10 blocks, as if sound travelled 40 blocks per second
        int delay = propagationDelay && distance > 100
                ? (int) (Math.sqrt(distance) / 40.0 * 20.0) : 0;
        // Sounds played at once are recorded as well, so stop can cut them off and tick can drop
        // them when they finish.
        samples.sounds.add(new Sample(instance, delay));
        if (delay == 0) minecraft.getSoundManager().play(instance);
    }

    public static void stop(UUID vehicleUuid) {
        Samples samples = PLAYING.remove(vehicleUuid);
        if (samples != null) stop(samples, Minecraft.getInstance().getSoundManager());
    }

    private static void stop(Samples samples, SoundManager soundManager) {
        for (Sample sample : samples.sounds) soundManager.stop(sample.sound);
        samples.sounds.clear();
    }

    private static void clear() {
        SoundManager soundManager = Minecraft.getInstance().getSoundManager();
        PLAYING.values().forEach(samples -> stop(samples, soundManager));
        PLAYING.clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        SoundManager soundManager = minecraft.getSoundManager();
        // An entry is dropped when its vehicle is gone or unmounted, or when the level holds
        // another entity under its ID, or once all its sounds are done.
        PLAYING.values().removeIf(samples -> {
            EngineVehicle vehicle = samples.vehicle;
            if (vehicle.level() != minecraft.level || vehicle.isRemoved()
                    || vehicle.getPassengers().isEmpty()
                    || minecraft.level.getEntity(vehicle.getId()) != vehicle) {
                stop(samples, soundManager);
                return true;
            }
            samples.sounds.removeIf(sample -> {
                if (sample.delay > 0) {
                    // A sample reaching zero starts here and is kept; from the next tick it stays
                    // only while the sound manager reports it active.
                    if (--sample.delay == 0) soundManager.play(sample.sound);
                    return false;
                }
                return !soundManager.isActive(sample.sound);
            });
            return samples.sounds.isEmpty();
        });
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // This event also fires for server levels in the same game, so only a client-side unload
        // clears the map.
        if (event.getLevel().isClientSide()) clear();
    }

    @EventBusSubscriber(modid = AircraftPatch.ID, value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class ReloadEvents {
        private ReloadEvents() {}

        @SubscribeEvent
        public static void soundEngineLoaded(SoundEngineLoadEvent event) {
            // clear is queued through execute so it runs on the client thread, where tick also
            // uses the unsynchronised map; every sound started before the reload is stopped and
            // forgotten.
            Minecraft.getInstance().execute(WarshipEngineSounds::clear);
        }
    }

    private static final class Samples {
        private final EngineVehicle vehicle;
        private final ArrayList<Sample> sounds = new ArrayList<>();

        private Samples(EngineVehicle vehicle) {
            this.vehicle = vehicle;
        }
    }

    private static final class Sample {
        private final SimpleSoundInstance sound;
        /**
         * Ticks left before the sound starts; zero once it has started or if it was played at
         * once.
         */
        private int delay;

        private Sample(SimpleSoundInstance sound, int delay) {
            this.sound = sound;
            this.delay = delay;
        }
    }
}
