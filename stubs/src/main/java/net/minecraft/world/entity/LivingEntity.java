// Stand-in for Minecraft's LivingEntity: health from the type's registered attributes, held items, damage and the head's rotation.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final AttributeSupplier attributes;
    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};
    private float health;
    private float yHeadRot;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier(type);
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        // Gives the registered base value with no modifiers applied, unlike Minecraft's
        // LivingEntity, whose attribute map adds modifiers to the base.
        return attributes != null && attributes.hasAttribute(attribute) ? attributes.getBaseValue(attribute) : attribute.value().getDefaultValue();
    }

    public float getMaxHealth() { return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public boolean hasInfiniteMaterials() { return false; }

    public float getYHeadRot() { return yHeadRot; }

    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    protected void pushEntities() {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isDeadOrDying()) return false;
        // The amount comes straight off health here, without the armour, effects and
        // invulnerability ticks that Minecraft's LivingEntity applies.
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Dies: the loader's death event runs, then the entity is removed. */
    public void die(DamageSource source) {
        if (level() != null && !level().isClientSide) standin.host.game.Hooks.get().livingDeath(this, source);
        // The entity is removed at once here, while Minecraft's LivingEntity keeps a dying entity
        // for its death animation before removing it.
        remove(RemovalReason.KILLED);
    }

    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    protected SoundEvent getDeathSound() { return null; }

    public ItemStack getItemInHand(InteractionHand hand) { return handItems[hand.ordinal()]; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) { handItems[hand.ordinal()] = stack; }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
    }
}
