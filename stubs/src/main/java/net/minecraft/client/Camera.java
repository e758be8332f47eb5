// Stand-in for Minecraft's net.minecraft.client.Camera: sits at the client player's eyes.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Minecraft minecraft;

    public Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Vec3 getPosition() {
        var p = minecraft.player;
        return p == null ? Vec3.ZERO : new Vec3(p.getX(), p.getEyeY(), p.getZ());
    }
}
