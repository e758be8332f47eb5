// Stand-in for Minecraft's net.minecraft.world.entity.Entity: id, UUID, type, level, position (with the previous tick's
// for interpolation), rotation, ground flag, pose, passengers and vehicle, synced data, removal and save hooks.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    public double xo;
    public double yo;
    public double zo;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private boolean onGround;
    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getEyeY() {
        // For every type this uses 0.85 of the height. A player's eyes are 1.53 above its feet
        // here (0.85 × 1.8), not the game's 1.62.
        return y + getBbHeight() * 0.85;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** Between the previous tick's position (0) and the current one (1). */
    public Vec3 getPosition(float partialTicks) {
        return new Vec3(xo + (x - xo) * partialTicks, yo + (y - yo) * partialTicks, zo + (z - zo) * partialTicks);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A teleport: no interpolation from the old position. */
    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public float getBbWidth() {
        // Width and height come from the type alone, so pose never changes them. The game shrinks
        // a player's box when crouching or swimming.
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        xo = x;
        yo = y;
        zo = z;
    }

    /** A passenger's tick: its own tick, then the vehicle places it. */
    public void rideTick() {
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    protected void positionRider(Entity passenger) {
        passenger.setPos(x, y + getBbHeight(), z);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean startRiding(Entity newVehicle) {
        // Only riding itself or the current vehicle is refused. The game also asks whether the
        // vehicle can take the passenger and refuses riding loops.
        if (newVehicle == vehicle || newVehicle == this) return false;
        if (vehicle != null) stopRiding();
        vehicle = newVehicle;
        newVehicle.passengers.add(this);
        newVehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : getPassengers()) passenger.stopRiding();
    }

    /** Where a passenger stands after leaving: on top of this entity. */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(x, y + getBbHeight(), z);
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    /** Marks the entity removed, drops its riders and vehicle, and takes it out of its level. */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
        if (level != null) level.entityRemoved(this);
    }

    /** A player moving to another level is removed from the old one and then made whole again. */
    public void unsetRemoved() {
        removalReason = null;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position and yaw go under PosX, PosY, PosZ and Yaw, not the game's Pos and Rotation
        // lists, so tags saved by the game load here at the origin.
        tag.putUUID("UUID", uuid);
        tag.putDouble("PosX", x);
        tag.putDouble("PosY", y);
        tag.putDouble("PosZ", z);
        tag.putFloat("Yaw", yRot);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        moveTo(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
        yRot = tag.getFloat("Yaw");
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " #" + id + " " + position() + "]";
    }

    public enum RemovalReason {
        /**
         * Only three reasons exist here; the game also has KILLED and UNLOADED_TO_CHUNK.
         */
        DISCARDED, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
