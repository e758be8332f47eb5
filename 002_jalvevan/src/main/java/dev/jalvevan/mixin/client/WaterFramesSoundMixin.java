/*
 * Keeps a WaterFrames DisplaySound for a warship display at the position WarshipMediaClient
 * reports. It overwrites the sound's coordinates after each refresh. It extends
 * AbstractTickableSoundInstance so that the inherited x, y and z fields can be reached.
 */
package dev.jalvevan.mixin.client;

import dev.jalvevan.client.WarshipMediaClient;
import dev.jalvevan.media.WarshipDisplayTile;

import me.srrapero720.waterframes.client.sound.DisplaySound;
import me.srrapero720.waterframes.common.block.entity.DisplayTile;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DisplaySound.class, remap = false)
public abstract class WaterFramesSoundMixin extends AbstractTickableSoundInstance {
    @Shadow @Final private DisplayTile tile;
    /**
     * Bound to DisplaySound's own static emulated(), so this body is never run.
     */
    @Shadow private static boolean emulated() { throw new AssertionError("Mixin shadow"); }

    /**
     * Exists only to satisfy the superclass constructor signature.
     */
    protected WaterFramesSoundMixin(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound, source, random);
    }

    /**
     * Injected at TAIL, after refresh has set its own values, so these coordinates win. When
     * emulated() is true, the position WaterFrames set is left alone.
     */
    @Inject(method = "refresh", at = @At("TAIL"), require = 1, expect = 1, allow = 1)
    private void jalvevan$movingPosition(CallbackInfo info) {
        if (this.tile instanceof WarshipDisplayTile adapter && !emulated()) {
            Vec3 position = WarshipMediaClient.position(adapter);
            this.x = position.x;
            this.y = position.y;
            this.z = position.z;
        }
    }
}
