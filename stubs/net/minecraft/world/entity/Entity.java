// Stand-in for Minecraft's Entity (game not available here): an entity in a level with its type, id, uuid, position, rotation, name and custom name; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity implements SyncedDataHolder, dev.altevo.skyme.features.helpers.effects.CompactDamageName {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public static final EntityDataAccessor<Optional<Component>> DATA_CUSTOM_NAME = new EntityDataAccessor<>(2);
    protected static final EntityDataAccessor<Boolean> DATA_CUSTOM_NAME_VISIBLE = new EntityDataAccessor<>(3);

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    protected final SynchedEntityData entityData;

    public double xo;
    public double yo;
    public double zo;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;
    private boolean onGround;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean glowing;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.entityData = new SynchedEntityData(this);
        this.entityData.define(DATA_CUSTOM_NAME, Optional.empty());
        this.entityData.define(DATA_CUSTOM_NAME_VISIBLE, false);
    }

    public EntityType<?> getType() {
        return type;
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

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    public void tick() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    // Position and movement

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockY() {
        return (int) Math.floor(position.y);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        this.position = pos;
    }

    /** Places the entity as the client does a spawned or teleported one: the previous (interpolation) position and rotation become the new ones. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick, zo + (position.z - zo) * partialTick);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position());
    }

    public float distanceTo(Entity other) {
        return (float) position.distanceTo(other.position());
    }

    // Size, eyes and looking direction

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + getBbHeight(), position.z + half);
    }

    public float getEyeHeight() {
        return getEyeHeight(pose);
    }

    public float getEyeHeight(Pose pose) {
        // Crouching takes 0.83 of the height in this stub, while the game reads each pose's eye
        // height from the entity's dimensions. For example, height 1.8 crouching gives 1.8 × 0.83
        // = 1.494, times 0.85 ≈ 1.27.
        float height = pose == Pose.CROUCHING ? getBbHeight() * 0.83F : getBbHeight();
        return height * 0.85F;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
    }

    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored and the current rotation is used, while the game interpolates
        // pitch and yaw between ticks.
        return calculateViewVector(xRot, yRot);
    }

    /** The unit vector for a pitch (degrees, down positive) and yaw (degrees, 0 = south). */
    public final Vec3 calculateViewVector(float pitchDegrees, float yawDegrees) {
        double pitch = Math.toRadians(pitchDegrees);
        double yaw = Math.toRadians(-yawDegrees);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        int quarter = Math.floorMod(Math.round(yRot / 90.0F), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /** The looking direction ignoring pitch. */
    public Vec3 getForward() {
        return calculateViewVector(0.0F, yRot);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /** What the entity looks at within the distance: the first block (or fluid) hit, or a miss at the end of the reach. */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // State flags

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvisibleTo(Player viewer) {
        // The viewer is ignored; the game also lets spectators and teammates who can see invisible
        // allies see the entity.
        return invisible;
    }

    /** The glowing outline the server set on this entity. */
    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    /** The outline colour: white without a team. */
    public int getTeamColor() {
        return 0xFFFFFF;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean isVisuallyCrawling() {
        return pose == Pose.SWIMMING && !isInWater();
    }

    /** In water or lava: the fluid in the level at the entity's block. */
    public boolean isInWater() {
        // This reads the fluid at the entity's block on every call, while the game keeps a flag
        // set each tick from the fluid the bounding box touches.
        return level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    public boolean isInLava() {
        return level.getFluidState(blockPosition()).is(FluidTags.LAVA);
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /** Plays a sound at this entity; a stand-in entity makes no sound. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    // Names

    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        // Same as getName here; the game also applies team formatting and adds hover and insertion
        // data.
        return getName();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public Component getCustomName() {
        return entityData.get(DATA_CUSTOM_NAME).orElse(null);
    }

    public boolean hasCustomName() {
        return getCustomName() != null;
    }

    public void setCustomName(Component name) {
        entityData.set(DATA_CUSTOM_NAME, Optional.ofNullable(name));
    }

    public boolean isCustomNameVisible() {
        return entityData.get(DATA_CUSTOM_NAME_VISIBLE);
    }

    public void setCustomNameVisible(boolean visible) {
        entityData.set(DATA_CUSTOM_NAME_VISIBLE, visible);
    }

    // Riding

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        // force and sendEvent are ignored. Mounts that would form a loop, or a vehicle refusing
        // the passenger, are not refused here as they are in the game.
        if (vehicle == this || this.vehicle == vehicle) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // Removal

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        // Dismounts for every reason and leaves this entity's passengers seated, while the game
        // dismounts only when the reason destroys the entity and also ejects its passengers.
        stopRiding();
        onRemoval(reason);
    }

    public void onRemoval(RemovalReason reason) {
    }

    public void onClientRemoval() {
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }

    // The mod's duck mixin, which the game's mixin loader would apply: a per-entity name override
    // (null means none).
    private @org.jspecify.annotations.Nullable Component displayName;

    @Override
    public @org.jspecify.annotations.Nullable Component skyme$getDisplayName() {
        return this.displayName;
    }

    @Override
    public void skyme$setDisplayName(Component component) {
        this.displayName = component;
    }
}
