/*
 * Adapts the WaterFrames DisplayScreen editor to WarshipDisplayTile. Edits go to the adapter
 * instead of the WaterFrames network, and nothing runs unless WarshipMediaClient.canEdit allows
 * it. Packets sent from flush and play are diverted to submitPatch or submitPlaylist. Six screen
 * methods are cancelled at their head when editing is denied, and the link-confirmation callback
 * checks permission again when the user answers. Ordinary block tiles pass through every hook
 * unchanged.
 */
package dev.jalvevan.mixin.client;

import dev.jalvevan.client.WarshipMediaClient;
import dev.jalvevan.media.WarshipDisplayTile;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import me.srrapero720.waterframes.client.ui.screen.DisplayScreen;
import me.srrapero720.waterframes.common.block.entity.DisplayTile;
import me.srrapero720.waterframes.common.network.DataPacket;
import me.srrapero720.waterframes.common.network.DisplayNetwork;
import me.srrapero720.waterframes.common.network.packets.DataListSyncPacket;
import me.srrapero720.waterframes.common.network.packets.DataSyncPacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DisplayScreen.class, remap = false)
public abstract class WaterFramesScreenMixin {
    @Shadow @Final public DisplayTile tile;

    /**
     * Exactly three sendServer call sites across flush and play must match, and no more are
     * allowed.
     */
    @Redirect(method = {"flush", "play"}, at = @At(value = "INVOKE", target = "Lme/srrapero720/waterframes/common/network/DisplayNetwork;sendServer(Lme/srrapero720/waterframes/common/network/DataPacket;)V"), require = 3, expect = 3, allow = 3)
    private void jalvevan$sendEntityData(DataPacket packet) {
        if (this.tile instanceof WarshipDisplayTile adapter) {
            // A denied edit drops the packet silently. It is neither given to the adapter nor sent
            // through DisplayNetwork.
            if (!WarshipMediaClient.canEdit((DisplayScreen)(Object)this)) return;
            // Single-value changes arrive as DataSyncPacket and playlists as DataListSyncPacket,
            // and their NBT goes to the adapter. Any other packet type throws, so an unhandled
            // editor packet cannot vanish unnoticed.
            if (packet instanceof DataSyncPacket data) adapter.submitPatch(data.nbt());
            else if (packet instanceof DataListSyncPacket list) adapter.submitPlaylist(list.nbt());
            else throw new IllegalStateException("Unsupported WaterFrames editor packet: " + packet.getClass().getName());
            // Returning here keeps a warship edit from also going out through DisplayNetwork
            // below.
            return;
        }
        DisplayNetwork.sendServer(packet);
    }

    /**
     * Cancels each of the six listed methods, tick included, before its body runs. This happens
     * when the screen shows a warship tile the player may not edit; block tiles are never
     * cancelled.
     */
    @Inject(method = { "flush", "play", "append(Ljava/lang/String;)V", "submit", "openUri", "tick" }, at = @At("HEAD"), cancellable = true, require = 6, expect = 6, allow = 6)
    private void jalvevan$guardEditor(CallbackInfo info) {
        if (this.tile instanceof WarshipDisplayTile && !WarshipMediaClient.canEdit((DisplayScreen)(Object)this)) info.cancel();
    }

    /**
     * Argument 0 of ConfirmLinkScreen is the answer callback. Wrapping it means permission is
     * checked when the user confirms, not only when the dialog opens.
     */
    @ModifyArg(method = "openUri", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/ConfirmLinkScreen;<init>(Lit/unimi/dsi/fastutil/booleans/BooleanConsumer;Ljava/lang/String;Z)V"), index = 0, require = 1, expect = 1, allow = 1)
    private BooleanConsumer jalvevan$guardLinkCallback(BooleanConsumer original) {
        if (!(this.tile instanceof WarshipDisplayTile)) return original;
        DisplayScreen screen = (DisplayScreen)(Object)this;
        return confirmed -> {
            // If editing is no longer allowed when the user answers, the original callback is not
            // called with either answer.
            if (WarshipMediaClient.canEdit(screen)) original.accept(confirmed);
        };
    }
}
