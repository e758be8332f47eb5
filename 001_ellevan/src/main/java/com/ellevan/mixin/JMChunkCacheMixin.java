/*
 * Hooks the end of JourneyMap's chunk cache put so that each non-null snapshot is queued for
 * upload while client sharing is active. Snapshots stored while the remote-apply gate is open are
 * skipped.
 */
package com.ellevan.mixin;

import com.ellevan.client.ClientShareMode;
import com.ellevan.client.apply.RemoteApplyGate;
import com.ellevan.client.upload.SnapshotUploadQueue;

import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.core.RegistryAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = JMChunkCache.class, remap = false)
public class JMChunkCacheMixin {

    /**
     * Runs at RETURN, so a snapshot is queued only after put has completed without throwing.
     */
    @Inject(method = "put", at = @At("RETURN"))
    private void ellevan$onPut(JMChunkSnapshot snapshot, RegistryAccess registryAccess, CallbackInfo ci) {
        if (snapshot == null) {
            return;
        }
        if (RemoteApplyGate.isApplyingRemote()) {
            return; // don't re-upload data we received from the network
        }
        if (ClientShareMode.isActive()) {
            SnapshotUploadQueue.enqueueSnapshot(snapshot);
        }
    }
}
