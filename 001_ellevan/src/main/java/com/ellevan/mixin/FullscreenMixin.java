/*
 * Mixin into JourneyMap's fullscreen map screen that sets the shared map state's type to day
 * during init(). It runs right after the state's refresh call, so whatever type the refresh chose
 * is replaced before the screen continues.
 */
package com.ellevan.mixin;

import journeymap.client.model.map.MapState;
import journeymap.client.model.map.MapType;
import journeymap.client.ui.fullscreen.Fullscreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Fullscreen.class, remap = false)
public class FullscreenMixin {

    /**
     * Shadow of the target's static state() accessor. Mixin binds calls to the real method, so
     * this AssertionError body runs only if the mixin is not applied.
     */
    @Shadow
    public static MapState state() {
        throw new AssertionError();
    }

    /**
     * Forces the day map type right after MapState#refresh is called within init().
     */
    @Inject(method = "init()V",
            at = @At(value = "INVOKE",
                    target = "Ljourneymap/client/model/map/MapState;refresh(Lnet/minecraft/client/Minecraft;Lnet/minecraft/world/entity/player/Player;Ljourneymap/client/properties/InGameMapProperties;)V",
                    shift = At.Shift.AFTER))
    private void ellevan$forceDayMapType(CallbackInfo ci) {
        state().setMapType(MapType.Name.day);
    }

}
