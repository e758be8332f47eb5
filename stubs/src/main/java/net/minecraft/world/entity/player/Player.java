// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: profile, player dismount poses, and the messages
// shown to the player (kept in a list a test can read).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final List<Component> messages = new ArrayList<>();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public List<Pose> getDismountPoses() {
        return List.of(Pose.STANDING, Pose.CROUCHING, Pose.SWIMMING);
    }

    public void displayClientMessage(Component message, boolean overlay) {
        messages.add(message);
    }

    /** Every message displayClientMessage showed, oldest first. */
    public List<Component> messages() {
        return messages;
    }
}
