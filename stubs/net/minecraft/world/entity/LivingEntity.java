// Stand-in for Minecraft's LivingEntity (game not available here): an entity with health, max health, equipment, effects and hurt/death timers.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public static final EntityDataAccessor<Float> DATA_HEALTH_ID = new EntityDataAccessor<>(9);

    protected final EntityEquipment equipment;
    private final Map<Holder<Attribute>, Double> attributeBaseValues = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    public int hurtTime;
    public int deathTime;
    public float yBodyRot;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public int swingTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.equipment = createEquipment();
        this.entityData.define(DATA_HEALTH_ID, (float) getAttributeBaseValue(Attributes.MAX_HEALTH));
    }

    protected EntityEquipment createEquipment() {
        return new EntityEquipment();
    }

    // Health and attributes

    /** The yaw the last hit came from (the hurt cam leans toward it); no hits arrive here. */
    public float getHurtDir() {
        return 0.0F;
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.clamp(health, 0.0F, getMaxHealth()));
    }

    /**
     * Reads only the base value, so attribute modifiers never change it here, unlike Minecraft,
     * where max health is the full attribute value with its modifiers applied.
     */
    public float getMaxHealth() {
        return (float) getAttributeBaseValue(Attributes.MAX_HEALTH);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributeBaseValues.getOrDefault(attribute, attribute.value().getDefaultValue());
    }

    public void setAttributeBaseValue(Holder<Attribute> attribute, double value) {
        attributeBaseValues.put(attribute, value);
    }

    /** The server says this entity was hurt (the client plays the hurt effect). */
    public void handleDamageEvent(DamageSource source) {
        hurtTime = 10;
    }

    /** Ticks an arm swing lasts. */
    public int getCurrentSwingDuration() {
        return 6;
    }

    /** Starts the arm swing, or restarts it once the current one is half done. */
    public void swing(InteractionHand hand, boolean updateSelf) {
        if (!swinging || swingTime >= getCurrentSwingDuration() / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
        }
    }

    public boolean isSleeping() {
        return getPose() == Pose.SLEEPING;
    }

    /** Looking through a spyglass; nothing here uses one. */
    public boolean isScoping() {
        return false;
    }

    /** A baby mob; nothing here spawns one. */
    public boolean isBaby() {
        return false;
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    // Equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.set(slot, stack);
    }

    public boolean hasItemInSlot(EquipmentSlot slot) {
        return !getItemBySlot(slot).isEmpty();
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    // Effects

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    /**
     * Always stores the new instance over any active one of the same effect and returns true,
     * unlike Minecraft, which merges it with an active instance and refuses effects the entity
     * cannot take.
     */
    public boolean addEffect(MobEffectInstance instance) {
        activeEffects.put(instance.getEffect(), instance);
        return true;
    }

}
