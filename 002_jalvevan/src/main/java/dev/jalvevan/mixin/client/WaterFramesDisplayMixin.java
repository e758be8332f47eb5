/*
 * Lets a WaterFrames Display play media for a WarshipDisplayTile, whose position and sync come
 * from WarshipMediaClient instead of a block position. Three hooks in Display each check whether
 * the shadowed tile is a WarshipDisplayTile. They cover the texture identity built in the
 * constructor, the sync Bridge handed to the media player, and the distance used for volume
 * falloff. For any other tile, each hook yields exactly what WaterFrames would have computed.
 */
package dev.jalvevan.mixin.client;

import dev.jalvevan.client.WarshipMediaClient;
import dev.jalvevan.media.WarshipDisplayTile;

import me.srrapero720.waterframes.WaterFrames;
import me.srrapero720.waterframes.client.display.Display;
import me.srrapero720.waterframes.common.block.entity.DisplayTile;
import me.srrapero720.waterframes.common.media.DisplayBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.watermedia.api.media.players.sync.Bridge;

@Mixin(value = Display.class, remap = false)
public abstract class WaterFramesDisplayMixin {
    /**
     * Display's own tile field. All three hooks branch on its runtime type.
     */
    @Shadow @Final private DisplayTile tile;

    /**
     * Replaces the one DisplayBridge.session call in the constructor, and require and allow pin it
     * to exactly one match. Warship tiles take their texture identity from WarshipMediaClient
     * instead of a session keyed by block position.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lme/srrapero720/waterframes/common/media/DisplayBridge;session(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/resources/ResourceLocation;"), require = 1, expect = 1, allow = 1)
    private ResourceLocation jalvevan$textureIdentity(BlockPos position) {
        return this.tile instanceof WarshipDisplayTile adapter ? WarshipMediaClient.textureIdentity(adapter) : DisplayBridge.session(position);
    }

    /**
     * Index 4 is the Bridge, the fifth argument of MediaAPI.createPlayer. For warship tiles it is
     * swapped for one from WarshipMediaClient; otherwise WaterFrames' own bridge passes through.
     */
    @ModifyArg(method = "openPlayer", at = @At(value = "INVOKE", target = "Lorg/watermedia/api/media/MediaAPI;createPlayer(Lorg/watermedia/api/media/MRL;ILjava/util/function/Supplier;Ljava/util/function/Supplier;Lorg/watermedia/api/media/players/sync/Bridge;)Lorg/watermedia/api/media/players/MediaPlayer;"), index = 4, require = 1, expect = 1, allow = 1)
    private Bridge jalvevan$entityBridge(Bridge fallback) {
        return this.tile instanceof WarshipDisplayTile adapter ? WarshipMediaClient.bridge(adapter) : fallback;
    }

    /**
     * Measures from the warship display's current position to the viewer, turning the viewer
     * Position into a Vec3 for distanceTo. Other tiles keep WaterFrames.getDistance from the block
     * position.
     */
    @Redirect(method = "falloffVol", at = @At(value = "INVOKE", target = "Lme/srrapero720/waterframes/WaterFrames;getDistance(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Position;)D"), require = 1, expect = 1, allow = 1)
    private double jalvevan$movingDistance(Level level, BlockPos position, Position viewer) {
        return this.tile instanceof WarshipDisplayTile adapter
                ? WarshipMediaClient.position(adapter).distanceTo(new Vec3(viewer.x(), viewer.y(), viewer.z()))
                : WaterFrames.getDistance(level, position, viewer);
    }
}
