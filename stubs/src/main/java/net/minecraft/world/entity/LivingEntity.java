// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: dismount poses, and on the server a rider that
// leaves its vehicle is placed where the vehicle says.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public List<Pose> getDismountPoses() {
        return List.of(getPose());
    }

    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && !level().isClientSide && !isRemoved() && !vehicle.isRemoved()) {
            Vec3 to = vehicle.getDismountLocationForPassenger(this);
            moveTo(to.x, to.y, to.z);
        }
    }
}
