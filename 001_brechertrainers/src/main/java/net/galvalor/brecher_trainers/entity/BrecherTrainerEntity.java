/*
 * Gives a trainer its physical NPC body and answers the TrainerEntityRef calls mostly by handing
 * them to the vanilla Mob methods. The trainer id sits in synced entity data. The home position,
 * an opaque domain compound, the opponent UUID and the last applied template are ordinary fields.
 * Saving writes the id, the home position and a copy of the domain compound, and loading restores
 * all three. On the authoritative server the id is resolved to a registered template every 20
 * ticks and whenever the id is set. That template's name, AI mode and appearance are applied once
 * per template instance, and each such tick also calls the common entity event hooks.
 */
package net.galvalor.brecher_trainers.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.event.CommonEntityEvents;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;

import org.jetbrains.annotations.Nullable;

/**
 * Minimal NPC entity used as the physical body for Brecher trainers.
 */
public class BrecherTrainerEntity extends PathfinderMob implements TrainerEntityRef {
    /**
     * The saved trainer id, the home position packed into a long, and the domain compound each use
     * their own key.
     */
    private static final String NBT_TRAINER_ID = "BrecherTrainerId";
    private static final String NBT_HOME = "BrecherTrainerHome";
    private static final String NBT_DOMAIN_DATA = "BrecherTrainerData";
    /**
     * Defaults to an empty string, which getTrainerId reports as null, so "no trainer" needs no
     * separate flag.
     */
    private static final EntityDataAccessor<String> DATA_TRAINER_ID =
        SynchedEntityData.defineId(BrecherTrainerEntity.class, EntityDataSerializers.STRING);

    /**
     * Callers reach this by reference through trainerPersistentData() and change it in place.
     * Because the field is final, loading clears and merges into the same instance rather than
     * replacing it.
     */
    private final CompoundTag trainerPersistentData = new CompoundTag();
    private BlockPos homePos;
    private UUID opponentUuid;
    /**
     * Compared by reference in applyTemplatePresentation, so the presentation is applied again
     * only when the registry returns a different template object.
     */
    private net.galvalor.brecher_trainers.trainer.TrainerTemplate appliedTemplate;

    public BrecherTrainerEntity(final EntityType<? extends PathfinderMob> type, final Level level) {
        super(type, level);
        // Without this flag the game could despawn the NPC when no player is near.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.22D)
            .add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers mean higher priority, so looking at a player within 8 blocks wins over
        // random looking and strolling.
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.55D));
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TRAINER_ID, "");
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // An unset id is not written, and on load a missing key reads back as an empty string,
        // which restores the unset state.
        if (!this.entityData.get(DATA_TRAINER_ID).isEmpty()) {
            tag.putString(NBT_TRAINER_ID, this.entityData.get(DATA_TRAINER_ID));
        }
        if (this.homePos != null) {
            tag.putLong(NBT_HOME, this.homePos.asLong());
        }
        // Writes a copy so that later edits to the live compound cannot change the tag being
        // saved.
        tag.put(NBT_DOMAIN_DATA, this.trainerPersistentData.copy());
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(DATA_TRAINER_ID, tag.getString(NBT_TRAINER_ID));
        this.homePos = tag.contains(NBT_HOME) ? BlockPos.of(tag.getLong(NBT_HOME)) : null;
        // Clears every current key first so that keys missing from the save don't survive a
        // reload. The key set is copied before removal because removing entries while iterating
        // the live set would fail.
        List.copyOf(this.trainerPersistentData.getAllKeys()).forEach(this.trainerPersistentData::remove);
        if (tag.contains(NBT_DOMAIN_DATA)) {
            this.trainerPersistentData.merge(tag.getCompound(NBT_DOMAIN_DATA));
        }
        if (this.homePos != null) {
            // Keeps pathing within a radius of 6 blocks around home, as setHomePos does at
            // runtime.
            restrictTo(this.homePos, 6);
        }
    }

    public CompoundTag trainerPersistentData() {
        return this.trainerPersistentData;
    }

    @Override
    public void tick() {
        super.tick();
        // Clients and instances that are not the world authority skip template updates and the
        // event hooks entirely.
        if (!level().isClientSide() && DeploymentPolicy.isWorldAuthority()) {
            // Retries once per second, so an id whose template is not yet registered or cannot be
            // resolved is picked up later without a lookup on every tick.
            if (this.tickCount % 20 == 0) applyTemplatePresentation();
            CommonEntityEvents.onTrainerEntityTick(this);
            CommonEntityEvents.onTrainerPersistenceTick(this);
        }
    }

    @Override
    public @Nullable String getTrainerId() {
        final String id = this.entityData.get(DATA_TRAINER_ID);
        return id.isEmpty() ? null : id;
    }

    @Override
    public void setTrainerId(final String trainerId) {
        this.entityData.set(DATA_TRAINER_ID, trainerId == null ? "" : trainerId);
        // Applies on the server at once, instead of waiting for the next 20-tick refresh.
        if (!level().isClientSide()) applyTemplatePresentation();
    }

    private void applyTemplatePresentation() {
        final String trainerId = getTrainerId();
        if (trainerId == null) return;
        // A malformed id parses to null, and the current presentation is then left as it is.
        final ResourceLocation id = ResourceLocation.tryParse(trainerId);
        final net.galvalor.brecher_trainers.trainer.TrainerTemplate template = id == null ? null :
            net.galvalor.brecher_trainers.trainer.TrainerTemplateRegistry.get(id).orElse(null);
        if (template == null || template == this.appliedTemplate) return;
        setCustomName(Component.literal(template.displayName()));
        setCustomNameVisible(true);
        // A stationary template turns off all AI, so the look and stroll goals stop as well, not
        // only movement.
        setNoAi(template.behavior() == net.galvalor.brecher_trainers.trainer.TrainerTemplate.Behavior.STATIONARY);
        net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator.applyTemplateToTrainer(this, template.appearance());
        this.appliedTemplate = template;
    }

    @Override
    public void setHomePos(final BlockPos pos) {
        // Stores an immutable copy, so a mutable position passed by the caller can't move home
        // later.
        this.homePos = pos.immutable();
        restrictTo(this.homePos, 6);
    }

    @Override
    public void setPersistent(final boolean persistent) {
        // Only switches persistence on, and passing false does nothing.
        if (persistent) {
            setPersistenceRequired();
        }
    }

    @Override
    public void setOpponent(final ServerPlayer player) {
        // Kept only in memory, because the save methods don't write it.
        this.opponentUuid = player == null ? null : player.getUUID();
    }

    public @Nullable UUID getOpponentUuid() {
        return this.opponentUuid;
    }

    @Override
    public UUID getUuid() {
        return getUUID();
    }

    @Override
    public int getEntityId() {
        return getId();
    }

    @Override
    public Component getDisplayName() {
        return super.getDisplayName();
    }

    @Override
    public boolean isAlive() {
        return super.isAlive();
    }

    @Override
    public boolean isEntityRemoved() {
        return isRemoved();
    }

    @Override
    public void discardEntity() {
        discard();
    }

    @Override
    public Level level() {
        return super.level();
    }

    @Override
    public BlockPos blockPosition() {
        return super.blockPosition();
    }

    /**
     * Lets callers that hold only the TrainerEntityRef interface reach the underlying vanilla Mob.
     */
    @Override
    public Mob asMob() {
        return this;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.VILLAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(final DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }
}
