/*
 * Runs the server-side handling for trainer entities: it keeps spawner-managed trainers near their
 * home point, rebuilds their registry entries after a reload, cleans up after kills and orphaning,
 * and handles Gym Linker clicks, skin sync on tracking and battle interactions. Most trainer paths
 * start by resolving the entity through Services.trainerEntities() and checking the
 * world-authority policy. Per-entity state lives in the platform's persistent entity NBT: the
 * saved home and radius, a re-registration retry counter, a needs-init flag and a wakeup attempt
 * counter. Work that touches the registry or starts a battle is queued with the server's execute,
 * and each queued task checks its conditions again before acting.
 */
package net.galvalor.brecher_trainers.event;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.api.trainer.TrainerRoster;
import net.galvalor.brecher_trainers.battle.GymEligibilityValidator;
import net.galvalor.brecher_trainers.block.entity.GymLinkerInteractable;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.item.GymLinkerItem;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.network.OpenGymRulesScreenPacket;
import net.galvalor.brecher_trainers.network.SkinSyncHelper;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;
import net.galvalor.brecher_trainers.trainer.NativeTrainerRoster;
import net.galvalor.brecher_trainers.trainer.TrainerLifecycle;
import net.galvalor.brecher_trainers.trainer.TrainerTemplateRegistry;
import net.galvalor.brecher_trainers.util.MessageHelper;
import net.galvalor.brecher_trainers.util.NbtHelper;
import net.galvalor.brecher_trainers.util.PermissionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Platform-agnostic entity-lifecycle and entity-interaction handlers.
 */
public final class CommonEntityEvents {
    
    /**
     * Only static handlers live here, so the class cannot be instantiated.
     */
    private CommonEntityEvents() {}
    
    // ========== Movement limiting ==========
    
    private static final double TELEPORT_THRESHOLD = 0.9;
    /**
     * Movement is checked only on even ticks. TELEPORT_THRESHOLD pulls the trainer back before it
     * reaches the restriction edge: with a radius of 10, the trainer is teleported once it is more
     * than 9 blocks from home.
     */
    private static final int MOVEMENT_CHECK_INTERVAL = 2;

    /**
     * Handle trainer entity tick for movement limiting enforcement.
     */
    public static void onTrainerEntityTick(Entity entity) {
                // Deployments without world authority never enforce movement, so this check comes
                // before any entity work.
                if (!DeploymentPolicy.isWorldAuthority()) return;
        // fromEntity yields null for entities that are not trainers, so one handler can be
        // attached to a generic tick.
        TrainerEntityRef trainer = Services.trainerEntities().fromEntity(entity);
        if (trainer == null || trainer.level().isClientSide()) return;
        
        net.minecraft.world.entity.Mob m = trainer.asMob();
        
        // Because odd ticks return here, the later checks on multiples of 100 are still reached,
        // since 100 is even.
        if (m.tickCount % MOVEMENT_CHECK_INTERVAL != 0) return;
        
        String trainerId = trainer.getTrainerId();
        // Only trainers whose id has the managed format, meaning it encodes a spawner position,
        // get their movement limited. Template or unmanaged trainers may roam freely.
        if (trainerId == null || !CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) return;
        
        // With no restriction there is nothing to measure against. The warning fires only every
        // 100 ticks so the log is not flooded.
        if (!m.hasRestriction()) {
            if (m.tickCount % 100 == 0) {
                Constants.LOG.warn("Brecher trainer {} has NO restriction set! Cannot enforce movement limits.", 
                    trainerId);
            }
            return;
        }
        
        BlockPos homePos = m.getRestrictCenter();
        // A restriction whose center is null would make the distance maths throw, so the handler
        // logs and stops instead.
        if (homePos == null) {
            Constants.LOG.warn("Brecher trainer {} has restriction but getRestrictCenter() returned null!", 
                trainerId);
            return;
        }
        
        // Distance is measured to the horizontal center of the home block (x+0.5, z+0.5) at its
        // bottom Y. Vertical offset therefore counts too: a trainer standing 3 blocks directly
        // above home is 3 blocks away.
        double distanceSquared = m.position().distanceToSqr(
            homePos.getX() + 0.5, 
            homePos.getY(), 
            homePos.getZ() + 0.5
        );
        double distance = Math.sqrt(distanceSquared);
        
        double actualRadius = m.getRestrictRadius();
        // Example: a restriction radius of 16 gives a teleport radius of 14.4. A trainer at
        // distance 14.5 is sent back, and one at 14.4 is not.
        double teleportRadius = actualRadius * TELEPORT_THRESHOLD;
        
        if (m.tickCount % 100 == 0) {
            Constants.LOG.debug("Brecher trainer {} distance check: current={}, radius={}, threshold={}, pos={}, home={}", 
                trainerId, 
                String.format("%.2f", distance), 
                actualRadius, 
                String.format("%.2f", teleportRadius),
                m.blockPosition(), 
                homePos);
        }
        
        // After teleporting to the block center, velocity is cleared and navigation is stopped.
        // Otherwise leftover momentum or an active path could carry the trainer straight back past
        // the threshold.
        if (distance > teleportRadius) {
            BlockPos safePos = findSafePosition(m, homePos);
            m.teleportTo(safePos.getX() + 0.5, safePos.getY(), safePos.getZ() + 0.5);
            m.setDeltaMovement(0, 0, 0);
            m.getNavigation().stop();
            Constants.LOG.info("Teleported Brecher trainer {} back to home position {} (was {} blocks away from {})", 
                trainerId, safePos, String.format("%.2f", distance), homePos);
        }
    }
    
    /**
     * Home is tried first. Then all 27 offsets in a 3x3x3 cube around it are scanned in dx, then
     * dz, then dy order, so the first safe cell in that order wins. If nothing is safe, home is
     * returned anyway, so the trainer is always moved somewhere.
     */
    private static BlockPos findSafePosition(net.minecraft.world.entity.Mob trainer, BlockPos homePos) {
        if (isSafePosition(trainer, homePos)) return homePos;
        
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos testPos = homePos.offset(dx, dy, dz);
                    if (isSafePosition(trainer, testPos)) return testPos;
                }
            }
        }
        
        return homePos;
    }
    
    /**
     * A position counts as standable when the feet and head blocks are air and the block
     * underneath is solid.
     */
    private static boolean isSafePosition(net.minecraft.world.entity.Mob trainer, BlockPos pos) {
        return trainer.level().getBlockState(pos).isAir() && 
               trainer.level().getBlockState(pos.above()).isAir() && 
               trainer.level().getBlockState(pos.below()).isSolid();
    }
    
    // ========== Death handling ==========
    
    /**
     * Handle entity death for trainer cleanup and player reset.
     */
    public static void onLivingDeath(LivingEntity entity) {
        // Only the server side acts. Player deaths are forwarded before the authority check, so
        // they are handled in every deployment mode.
        if (entity.level().isClientSide) return;
        
        if (entity instanceof Player player) {
            CommonServerEvents.onPlayerDeath(player);
            return;
        }
        
        // Trainer death cleanup runs only on the world authority. The cast to ServerLevel below is
        // sound because the client side has already returned.
        if (!DeploymentPolicy.isWorldAuthority()) return;
        
        TrainerEntityRef trainerRef = Services.trainerEntities().fromEntity(entity);
        if (trainerRef == null) return;
        
        ServerLevel level = (ServerLevel) entity.level();
        String trainerId = trainerRef.getTrainerId();
        
        // A trainer entity without an id has no registry entry or spawner to clean up.
        if (trainerId == null || trainerId.isEmpty()) {
            Constants.LOG.debug("TrainerMob {} died but has no trainerId, ignoring", trainerRef.getUuid());
            return;
        }
        
        Constants.LOG.debug("Got trainerId '{}' from entity data for death handling", trainerId);
        Constants.LOG.info("TrainerMob {} died (killed directly, not via battle)", trainerId);
        
        // Any battle is stopped for every trainer with an id, including unmanaged ones. That is
        // why this call comes before the managed-format check.
        Services.trainerBattle().stopBattleForTrainer(trainerRef);
        
        if (!CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) {
            Constants.LOG.debug("Trainer {} is not a managed trainer, ignoring death", trainerId);
            return;
        }
        
        Constants.LOG.info("Managed trainer {} was killed directly, updating spawner state", trainerId);
        
        // The spawner position is decoded from the trainer id. If decoding fails, cleanup still
        // runs, but with no spawner, so registry and entity state are cleared either way.
        BlockPos spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
        if (spawnerPos == null) {
            Constants.LOG.warn("Failed to parse spawner position from trainer ID: {}", trainerId);
            TrainerLifecycle.cleanupOnKill(level, trainerId, null, entity.getUUID());
            return;
        }
        
        BlockEntity blockEntity = level.getBlockEntity(spawnerPos);
        // When the block entity at that position is a gym spawner, it is handed to cleanupOnKill
        // so its link to this trainer can be cleared. As the log states, a direct kill is not
        // treated as a defeat.
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            Constants.LOG.info("Found spawner at {} for killed trainer {}, clearing linkage (NOT marking as defeated)", spawnerPos, trainerId);
            TrainerLifecycle.cleanupOnKill(level, trainerId, spawner, entity.getUUID());
        } else {
            Constants.LOG.warn("No gym spawner block entity found at {} for killed trainer {}", spawnerPos, trainerId);
            TrainerLifecycle.cleanupOnKill(level, trainerId, null, entity.getUUID());
        }
    }
    
    // ========== Entity persistence & re-registration ==========
    
    // NBT keys for fallback restriction data
    private static final String NBT_HOME_X = "brecher_trainers_home_x";
    private static final String NBT_HOME_Y = "brecher_trainers_home_y";
    private static final String NBT_HOME_Z = "brecher_trainers_home_z";
    private static final String NBT_RADIUS = "brecher_trainers_radius";
    /**
     * Present only while re-registration is being retried. The 100-tick persistence check uses
     * whether the key exists to decide whether to retry.
     */
    private static final String NBT_RETRY_COUNT = "brecher_trainers_reregister_retries";
    /**
     * Set when the spawner cannot be resolved or retries ran out. It switches the trainer into the
     * slower wakeup loop in handleWakeupLogic.
     */
    private static final String NBT_NEEDS_INIT = "brecher_trainers_needs_init";
    /**
     * Counts wakeup checks; each one runs on a 100-tick persistence pass.
     */
    private static final String NBT_WAKEUP_ATTEMPTS = "brecher_trainers_wakeup_attempts";
    /**
     * Both re-registration retries and wakeup checks run on this 100-tick cadence.
     */
    private static final int REREGISTER_RETRY_TICKS = 100;
    /**
     * advanceReregisterBackstop counts retries 1 through 6. The next failure clears the counter
     * and sets the needs-init flag instead.
     */
    private static final int REREGISTER_MAX_RETRIES = 6;
    /**
     * After 60 wakeup checks, about 6000 ticks at 100 ticks each, handleWakeupLogic decides
     * whether to discard the trainer, reset the counter or keep waiting.
     */
    private static final int MAX_WAKEUP_ATTEMPTS = 60;
    
    /**
     * Save movement restriction data to entity NBT for fallback persistence.
     */
    public static void saveRestrictionData(TrainerEntityRef trainer, BlockPos homePos, int radius) {
        // The four values go into the entity's persistent NBT. This lets
        // restoreRestrictionIfNeeded rebuild the restriction after a reload even if the mob's own
        // restriction was not kept.
        CompoundTag data = Services.platform().getEntityPersistentData(trainer);
        data.putInt(NBT_HOME_X, homePos.getX());
        data.putInt(NBT_HOME_Y, homePos.getY());
        data.putInt(NBT_HOME_Z, homePos.getZ());
        data.putInt(NBT_RADIUS, radius);
        Constants.LOG.debug("Saved restriction data for trainer {}: home={}, radius={}", 
            trainer.getUuid(), homePos, radius);
    }
    
    /**
     * Handle entity join level for re-registration tracking.
     */
    public static void onTrainerEntityJoinLevel(Entity entity, Level level) {
                // The order matters: the restriction is restored before re-registration and skin
                // work, so a reloaded trainer is bounded from its first tick.
                if (!DeploymentPolicy.isWorldAuthority()) return;
        TrainerEntityRef trainer = Services.trainerEntities().fromEntity(entity);
        if (trainer == null || level.isClientSide()) return;
        
        restoreRestrictionIfNeeded(trainer, "join");
        // The cast is sound because the client side returned on the line above.
        reregisterTrainerIfNeeded(trainer, (ServerLevel) level);
        SkinAssignmentCoordinator.reconcileTrainer(trainer);
        SkinAssignmentCoordinator.resumeTrainerAttachment(trainer);
    }
    
    /**
     * Periodic trainer persistence checks: re-registration retries, wakeup, restriction, skin and orphan cleanup.
     */
    public static void onTrainerPersistenceTick(Entity entity) {
                // This path runs only on the world authority, like the other trainer handlers.
                if (!DeploymentPolicy.isWorldAuthority()) return;
        TrainerEntityRef trainer = Services.trainerEntities().fromEntity(entity);
        if (trainer == null || trainer.level().isClientSide()) return;
        
        net.minecraft.world.entity.Mob m = trainer.asMob();
        
        // Every 100 ticks, a pending retry counter triggers another re-registration attempt and a
        // needs-init flag triggers a wakeup check.
        if (m.tickCount % REREGISTER_RETRY_TICKS == 0) {
            var data = Services.platform().getEntityPersistentData(trainer);
            
            if (data.contains(NBT_RETRY_COUNT)) {
                Constants.LOG.debug("Retrying re-registration for trainer {} with {} pending retries", 
                    trainer.getUuid(), data.getInt(NBT_RETRY_COUNT));
                reregisterTrainerIfNeeded(trainer, (ServerLevel) trainer.level());
            }
            
            if (data.getBoolean(NBT_NEEDS_INIT)) {
                handleWakeupLogic(trainer, data);
            }
        }
        
        // The lighter checks run every 20 ticks, so at multiples of 100 both groups run in the
        // same tick.
        if (m.tickCount % 20 != 0) return;
        
        restoreRestrictionIfNeeded(trainer, "tick");
        SkinAssignmentCoordinator.reconcileTrainer(trainer);
        checkOrphanCleanup(trainer);
    }
    
    /**
     * Only spawner-managed trainers are checked, and only when the spawner's chunk is loaded. An
     * unloaded chunk cannot prove the spawner is gone, so the check does nothing then.
     */
    private static void checkOrphanCleanup(TrainerEntityRef trainer) {
        
        String trainerId = trainer.getTrainerId();
        if (trainerId == null || !CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) return;
        
        if (!(trainer.level() instanceof ServerLevel level)) return;
        
        BlockPos spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
        if (spawnerPos == null || !level.isLoaded(spawnerPos)) return;
        
        // A loaded position without a gym spawner block entity starts the bounded wakeup loop
        // rather than discarding the trainer immediately.
        if (!(level.getBlockEntity(spawnerPos) instanceof GymTrainerSpawnerBlockEntity spawner)) {
            markTrainerForWakeup(trainer, trainerId, spawnerPos, "spawner is missing");
            return;
        }
        
        // The spawner decides ownership from the trainer id, the entity UUID and the entity's tick
        // count. If it disowns the trainer, the entity removes itself and its registry entry.
        if (spawner.isDisownedTrainer(trainerId, trainer.getUuid(), trainer.asMob().tickCount)) {
            Constants.LOG.info("[Orphan] Trainer {} disowned by spawner at {} - self-cleanup (despawn + unregister)", 
                trainerId, spawnerPos);
            TrainerLifecycle.cleanupOrphan(level, trainerId, trainer, spawner);
        }
    }

    /**
     * Each call adds one attempt until the limit is reached. Before that, a managed trainer whose
     * spawner is loaded and owns it gets a re-registration attempt. Once the limit is reached, the
     * method chooses between discarding the trainer, restarting the count or waiting.
     */
    private static void handleWakeupLogic(TrainerEntityRef trainer, CompoundTag data) {
        int attempts = data.getInt(NBT_WAKEUP_ATTEMPTS);
        
        if (attempts >= MAX_WAKEUP_ATTEMPTS) {
             String trainerId = trainer.getTrainerId();
             // A trainer without a managed id has no spawner that could ever reclaim it, so it is
             // discarded once the attempts run out.
             if(trainerId == null || !CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) {
                 Constants.LOG.info("Unmanaged trainer {} exceeded wakeup attempts. Discarding.", trainer.getUuid());
                 data.remove(NBT_NEEDS_INIT);
                 data.remove(NBT_WAKEUP_ATTEMPTS);
                 TrainerLifecycle.cleanupOrphan((ServerLevel) trainer.level(), trainerId, trainer, null);
                 return;
             }
             
             BlockPos spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
             // The block is checked rather than the block entity. If a gym spawner block still
             // stands there, the counter goes back to 0 and another 60 checks begin. Any other
             // block, including air, is taken as proof that the spawner was deleted.
             if (spawnerPos != null && trainer.level().isLoaded(spawnerPos)) {
                 net.minecraft.world.level.block.state.BlockState state = trainer.level().getBlockState(spawnerPos);
                 if (!state.isAir() && state.getBlock() instanceof net.galvalor.brecher_trainers.block.AbstractGymSpawnerBlock) {
                     Constants.LOG.warn("Trainer {} spawner at {} exists but trainer not registered. Resetting wakeup counter.", trainer.getUuid(), spawnerPos);
                     data.putInt(NBT_WAKEUP_ATTEMPTS, 0);
                     return;
                 }
                 
                 Constants.LOG.info("Trainer {} spawner at {} confirmed deleted (block: {}). Removing trainer.", trainer.getUuid(), spawnerPos, state.getBlock());
                 data.remove(NBT_NEEDS_INIT);
                 data.remove(NBT_WAKEUP_ATTEMPTS);
                 TrainerLifecycle.cleanupOrphan((ServerLevel)trainer.level(), trainerId, trainer, null);
                 return;
             }
             
             // While the chunk stays unloaded, the counter stays at or above the limit. Every
             // later call therefore comes back to this branch until the chunk loads.
             Constants.LOG.debug("Trainer {} spawner chunk still unloaded after {} attempts. Continuing to wait.", trainer.getUuid(), attempts);
             return;
        }

        // The counter goes up before the spawner is checked, so failed checks also count toward
        // the limit.
        data.putInt(NBT_WAKEUP_ATTEMPTS, attempts + 1);
        String trainerId = trainer.getTrainerId();
        if (trainerId != null && CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) {
            BlockPos spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
            if (spawnerPos != null && trainer.level().isLoaded(spawnerPos)) {
                ServerLevel level = (ServerLevel) trainer.level();
                // Re-registration is attempted only when the loaded spawner still claims this
                // exact trainer id and UUID.
                if (level.getBlockEntity(spawnerPos) instanceof GymTrainerSpawnerBlockEntity spawner
                        && spawner.ownsTrainer(trainerId, trainer.getUuid())) {
                    reregisterTrainerIfNeeded(trainer, level);
                    // The wakeup flags are cleared only if the registry reports the trainer as
                    // registered at this point. Otherwise they stay, and a later wakeup call tries
                    // again.
                    if(Services.trainerRegistry().isRegistered(trainerId)) {
                        data.remove(NBT_NEEDS_INIT);
                        data.remove(NBT_WAKEUP_ATTEMPTS);
                        Constants.LOG.info("Trainer {} successfully re-registered after wakeup", trainer.getUuid());
                    }
                }
            }
        }
    }
    
    /**
     * Does nothing unless a home was saved. It reapplies the saved home and radius when the mob
     * has no restriction or its restriction center differs from the saved one. A matching center
     * returns early even if the radius differs.
     */
    private static void restoreRestrictionIfNeeded(TrainerEntityRef trainer, String source) {
        CompoundTag data = Services.platform().getEntityPersistentData(trainer);
        if (!data.contains(NBT_HOME_X)) return;
        
        if (trainer.asMob().hasRestriction()) {
            BlockPos savedHome = new BlockPos(
                data.getInt(NBT_HOME_X),
                data.getInt(NBT_HOME_Y),
                data.getInt(NBT_HOME_Z)
            );
            BlockPos currentHome = trainer.asMob().getRestrictCenter();
            
            // Example: saved home (100, 64, 200) and a current center (100, 64, 200) mean no
            // change. A current center of (0, 64, 0) logs a warning and the restriction is rebuilt
            // below.
            if (currentHome != null && currentHome.equals(savedHome)) return;
            
            Constants.LOG.warn("Trainer {} has incorrect home position! Expected {}, got {}. Fixing...", 
                trainer.getUuid(), savedHome, currentHome);
        }
        
        BlockPos homePos = new BlockPos(
            data.getInt(NBT_HOME_X),
            data.getInt(NBT_HOME_Y),
            data.getInt(NBT_HOME_Z)
        );
        int radius = data.getInt(NBT_RADIUS);
        
        // Both the trainer's own home position and the mob's restriction are set, so code reading
        // either one sees the same center.
        trainer.setHomePos(homePos);
        trainer.asMob().restrictTo(homePos, radius);
        Constants.LOG.info("Restored restriction for trainer {} (source: {}): home={}, radius={}", 
            trainer.getUuid(), source, homePos, radius);
    }
    
    /**
     * For a managed, unregistered trainer, the registry entry is rebuilt from the loaded spawner
     * when possible. Otherwise it is rebuilt from the team data saved on the entity, or a retry or
     * wakeup is recorded.
     */
    private static void reregisterTrainerIfNeeded(TrainerEntityRef trainer, ServerLevel level) {
        String trainerId = trainer.getTrainerId();
        if (trainerId == null || trainerId.isEmpty()) return;
        if (!CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) return;
        
        // Once the trainer is registered, any pending retry counter is dropped, which stops the
        // 100-tick retries.
        if (Services.trainerRegistry().isRegistered(trainerId)) {
            Constants.LOG.debug("Trainer {} already registered, skipping re-registration", trainerId);
            Services.platform().getEntityPersistentData(trainer).remove(NBT_RETRY_COUNT);
            return;
        }
        
        Constants.LOG.info("Trainer {} not in registry (world reload detected), attempting re-registration", trainerId);
        
        BlockPos spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
        if (spawnerPos == null) {
            Constants.LOG.warn("Failed to parse spawner position from trainer ID: {}", trainerId);
            return;
        }
        
        // With the spawner's chunk unloaded, the only source is the team JSON saved on the entity.
        // If it is absent, or its parsing fails before scheduling, the retry backstop is advanced.
        if (!level.isLoaded(spawnerPos)) {
            var persistentData = Services.platform().getEntityPersistentData(trainer);
            if (persistentData.contains("brecher_trainers_team_json")) {
                if (reregisterFromTrainerNBT(trainer, trainerId, persistentData, level, spawnerPos)) {
                    return;
                }
            }
            advanceReregisterBackstop(persistentData, trainerId, spawnerPos, "spawner not loaded");
            return;
        }
        
        BlockEntity be = level.getBlockEntity(spawnerPos);
        if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
            // A loaded spawner that does not own this trainer means the entity is a leftover copy,
            // so it is removed instead of being registered again.
            if (!spawner.ownsTrainer(trainerId, trainer.getUuid())) {
                Constants.LOG.info(
                    "[Orphan] Trainer {} disowned by spawner at {} on reload - discarding instead of re-registering",
                    trainerId, spawnerPos);
                TrainerLifecycle.cleanupOrphan(level, trainerId, trainer, spawner);
                return;
            }
            // Without a saved party there is nothing to register from. The method returns without
            // changing the retry state.
            if (!spawner.hasSavedParty()) {
                Constants.LOG.warn("Spawner at {} has no saved party, cannot re-register trainer {}", 
                    spawnerPos, trainerId);
                return;
            }
            
            // The display name is read now, on the calling thread, and captured by the queued
            // task.
            String displayName = trainer.asMob().getCustomName() != null 
                ? trainer.asMob().getCustomName().getString() 
                : "Gym Trainer";
            
            // The queued task may run after the world has changed, so it checks again that the
            // entity still exists in this level, the chunk is loaded, the spawner still owns the
            // trainer, and no other task has already registered it.
            level.getServer().execute(() -> {
                if (!trainer.isEntityRemoved() && trainer.level() == level) {
                    if (!level.isLoaded(spawnerPos)) {
                        var retryData = Services.platform().getEntityPersistentData(trainer);
                        advanceReregisterBackstop(retryData, trainerId, spawnerPos,
                            "spawner unloaded before scheduled registration");
                        return;
                    }

                    BlockEntity currentBlockEntity = level.getBlockEntity(spawnerPos);
                    if (currentBlockEntity instanceof GymTrainerSpawnerBlockEntity currentSpawner) {
                        if (!currentSpawner.ownsTrainer(trainerId, trainer.getUuid())) {
                            cleanupOrphanTrainer(trainer, trainerId, spawnerPos, currentSpawner,
                                "spawner disowned it before scheduled registration");
                            return;
                        }
                        if (Services.trainerRegistry().isRegistered(trainerId)) {
                            Constants.LOG.debug("Trainer {} already registered by another task, skipping", trainerId);
                            return;
                        }

                        try {
                            boolean registered = Services.trainerRegistry().registerFromSpawner(trainerId, displayName, currentSpawner);
                            if (registered) {
                                Constants.LOG.info("Successfully re-registered trainer {} after world reload", trainerId);
                                // This is the same key as NBT_RETRY_COUNT. Removing it ends the
                                // periodic retries once registration succeeds.
                                Services.platform().getEntityPersistentData(trainer).remove("brecher_trainers_reregister_retries");
                                // Reset the trainer id so the entity picks up the new registration.
                                trainer.setTrainerId("");
                                trainer.setTrainerId(trainerId);
                                Constants.LOG.info("Trainer {} is now fully functional after re-registration", trainerId);
                            } else {
                                // The saved party was cleared between the tick check and this task.
                                Constants.LOG.debug(
                                    "Re-registration skipped for trainer {} at spawner {}: "
                                    + "saved party cleared between the tick check and this task (likely a gym reset).",
                                    trainerId, spawnerPos);
                            }
                        } catch (Exception e) {
                            // An exception is only logged here. The retry counter is not advanced
                            // on this path.
                            Constants.LOG.error("Failed to re-register trainer {}", trainerId, e);
                        }
                        return;
                    }

                    // If the block entity is no longer a gym spawner by the time the task runs,
                    // the trainer moves to the wakeup loop.
                    markTrainerForWakeup(trainer, trainerId, spawnerPos,
                        "spawner was removed before scheduled registration");
                    return;
                }
                Constants.LOG.debug("Trainer {} removed before re-registration completed, skipping", trainerId);
            });
            return;
        }

        // The chunk is loaded but there is no gym spawner block entity at the position, so there
        // is nothing to register against yet.
        markTrainerForWakeup(trainer, trainerId, spawnerPos, "spawner is missing");
    }
    
    /**
     * If the trainer is already flagged, the call does nothing, so repeated calls do not reset a
     * wakeup count in progress. On first marking, the retry counter is dropped so the two loops do
     * not both run from this path.
     */
    private static void markTrainerForWakeup(TrainerEntityRef trainer, String trainerId, BlockPos spawnerPos, String reason) {
        CompoundTag data = Services.platform().getEntityPersistentData(trainer);
        if (data.getBoolean(NBT_NEEDS_INIT)) return;
        data.remove(NBT_RETRY_COUNT);
        data.putBoolean(NBT_NEEDS_INIT, true);
        data.putInt(NBT_WAKEUP_ATTEMPTS, 0);
        Constants.LOG.warn("Trainer {} cannot resolve its spawner at {} ({}); starting bounded wakeup checks",
            trainerId, spawnerPos, reason);
    }
    
    private static void cleanupOrphanTrainer(TrainerEntityRef trainer, String trainerId, BlockPos spawnerPos,
                                             @Nullable GymTrainerSpawnerBlockEntity spawner, String reason) {
        Constants.LOG.info("[Orphan] Trainer {} at spawner {} is no longer owned ({}); despawning and unregistering",
            trainerId, spawnerPos, reason);
        TrainerLifecycle.cleanupOrphan((ServerLevel) trainer.level(), trainerId, trainer, spawner);
    }

    /**
     * Example: a stored count of 2 becomes 3 and is logged as 3/6. At a stored count of 6, the
     * counter is removed and the needs-init flag is set. The wakeup counter is left as it is, and
     * reads as 0 if it was never written.
     */
    private static void advanceReregisterBackstop(CompoundTag persistentData, String trainerId,
                                                  BlockPos spawnerPos, String reason) {
        int retryCount = persistentData.getInt(NBT_RETRY_COUNT);
        if (retryCount >= REREGISTER_MAX_RETRIES) {
            Constants.LOG.warn(
                "Trainer {} could not be re-registered after {} retries ({}, spawner {}). Pausing re-registration.",
                trainerId, retryCount, reason, spawnerPos);
            persistentData.remove(NBT_RETRY_COUNT);
            persistentData.putBoolean(NBT_NEEDS_INIT, true);
        } else {
            persistentData.putInt(NBT_RETRY_COUNT, retryCount + 1);
            Constants.LOG.info("Re-registration retry {}/{} for trainer {} ({}, spawner {}).",
                retryCount + 1, REREGISTER_MAX_RETRIES, trainerId, reason, spawnerPos);
        }
    }
    
    /**
     * Returns true as soon as the task is queued, so the caller skips the backstop. Failures
     * inside the task advance the backstop themselves. Only an exception while reading the NBT or
     * building the config returns false.
     */
    private static boolean reregisterFromTrainerNBT(TrainerEntityRef trainer, String trainerId, CompoundTag data, 
                                                     ServerLevel level, BlockPos spawnerPos) {
        try {
            String teamJson = data.getString("brecher_trainers_team_json");
            String bagItemsJson = data.contains("brecher_trainers_bag_items") ? data.getString("brecher_trainers_bag_items") : null;
            String displayName = data.getString("brecher_trainers_display_name");
            
            // An empty team string cannot be rebuilt, so the caller falls through to the backstop.
            if (teamJson == null || teamJson.isEmpty()) return false;

            int schemaVersion = net.galvalor.brecher_trainers.trainer.GymTrainerSpawner.readRecoverySchemaVersion(data);
            net.galvalor.brecher_trainers.config.GymBattleConfig battleConfig;
            // How the battle config is rebuilt depends on the schema version. Version 2 stores a
            // complete config compound. Version 1 starts from defaults with bag items disabled and
            // adds the stored format ordinal, falling back to SINGLES. Lower versions resolve the
            // format through resolveLegacyFormat.
            if (schemaVersion == 2) {
                battleConfig = net.galvalor.brecher_trainers.config.GymBattleConfig
                    .fromCompleteNbt(data.getCompound("brecher_trainers_battle_config"));
            } else {
                battleConfig = net.galvalor.brecher_trainers.config.GymBattleConfig.defaults()
                    .withBagItemMode(net.galvalor.brecher_trainers.config.BagItemMode.DISABLED)
                    .withFormat(schemaVersion >= 1
                        ? NbtHelper.getEnumOrdinalOrDefault(data,
                            "brecher_trainers_format",
                            net.galvalor.brecher_trainers.config.GymBattleFormat.SINGLES)
                        : resolveLegacyFormat(data, trainer, level));
            }
            
            // The task checks removal and registration again because either may change before it
            // runs.
            level.getServer().execute(() -> {
                if (trainer.isEntityRemoved()) {
                    Constants.LOG.debug("Trainer {} removed before NBT re-registration completed, skipping", trainerId);
                    return;
                }
                if (Services.trainerRegistry().isRegistered(trainerId)) {
                    Constants.LOG.debug("Trainer {} already registered (NBT path), skipping", trainerId);
                    return;
                }
                
                try {
                    // For schema 2 and above, bag items are passed as null. Older data passes the
                    // separately stored bag JSON, which is itself null when that key is absent.
                    boolean ok = Services.trainerRegistry().reregisterFromNbt(trainerId, teamJson,
                        schemaVersion >= 2
                            ? null
                            : bagItemsJson,
                        battleConfig, displayName == null || displayName.isEmpty() ? "Gym Trainer" : displayName);
                    
                    if (ok) {
                        Constants.LOG.info("Successfully re-registered trainer {} from NBT data (chunk-independent)", trainerId);
                        Services.platform().getEntityPersistentData(trainer).remove("brecher_trainers_reregister_retries");
                        // Reset the trainer id so the entity picks up the new registration.
                        trainer.setTrainerId("");
                        trainer.setTrainerId(trainerId);
                        Constants.LOG.info("Trainer {} is now fully functional (from NBT self-healing)", trainerId);
                    } else {
                        Constants.LOG.warn("NBT re-registration build returned false for trainer {} (team parse/build yielded null)", trainerId);
                        var retryData = Services.platform().getEntityPersistentData(trainer);
                        advanceReregisterBackstop(retryData, trainerId, spawnerPos, "NBT team parse/build yielded null");
                    }
                } catch (Exception e) {
                    Constants.LOG.error("Failed to re-register trainer {} from NBT", trainerId, e);
                    var retryData = Services.platform().getEntityPersistentData(trainer);
                    advanceReregisterBackstop(retryData, trainerId, spawnerPos, "NBT re-registration threw");
                }
            });
            
            return true; // Registration was scheduled
        } catch (Exception e) {
            Constants.LOG.error("Failed to parse trainer NBT for {}", trainerId, e);
            return false;
        }
    }
    
    /**
     * The format is taken from the first source available: the stored ordinal (SINGLES if it
     * cannot be read), then the loaded spawner's configured format, then SINGLES.
     */
    private static net.galvalor.brecher_trainers.config.GymBattleFormat resolveLegacyFormat(CompoundTag data, TrainerEntityRef trainer, ServerLevel level) {
        if (data.contains("brecher_trainers_format")) {
            net.galvalor.brecher_trainers.config.GymBattleFormat format = NbtHelper.getEnumOrdinalOrDefault(data,
                "brecher_trainers_format", net.galvalor.brecher_trainers.config.GymBattleFormat.SINGLES);
            Constants.LOG.debug("Legacy trainer {}: format from NBT ordinal: {}", trainer.getTrainerId(), format);
            return format;
        }

        BlockPos spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainer.getTrainerId());
        if (spawnerPos != null && level.isLoaded(spawnerPos)) {
            BlockEntity be = level.getBlockEntity(spawnerPos);
            if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
                net.galvalor.brecher_trainers.config.GymBattleFormat format = spawner.getBattleConfig().format();
                Constants.LOG.debug("Legacy trainer {}: format from spawner config: {}", trainer.getTrainerId(), format);
                return format;
            }
        }
        Constants.LOG.debug("Legacy trainer {}: defaulting to SINGLES", trainer.getTrainerId());
        return net.galvalor.brecher_trainers.config.GymBattleFormat.SINGLES;
    }
    
    // ========== Entity join routing ==========

    /** Handle entity join: forward Pokémon entities to the Cobblemon handler and route trainers to the standard path. */
    public static void onEntityJoinLevel(Entity entity, Level level) {
        // Entity joins are ignored on the client side.
        if (level.isClientSide()) return;

        // The Pokémon and trainer checks are separate ifs rather than else-if, so each applies on
        // its own. The authority check for trainers happens inside onTrainerEntityJoinLevel.
        if (entity instanceof com.cobblemon.mod.common.entity.pokemon.PokemonEntity pokemonEntity) {
            CommonCobblemonEvents.onPokemonEntityJoinLevel(pokemonEntity);
        }

        if (Services.trainerEntities().isTrainerEntity(entity)) {
            onTrainerEntityJoinLevel(entity, level);
        }
    }
    
    // ========== Gym linker block interaction ==========

    /** Returns true when the held Gym Linker consumed the interaction. */
    public static boolean onBlockRightClickWithLinker(Player player, ItemStack heldItem, 
                                                       Level level, BlockPos pos) {
        // This check comes before the item test. On a deployment without world authority, any item
        // the policy treats as an authority placement or tool is stopped here and the click is
        // consumed.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && !DeploymentPolicy.isWorldAuthority() && DeploymentPolicy.isAuthorityPlacementOrTool(heldItem)) {
            DeploymentPolicy.requireWorldAuthority(serverPlayer);
            return true;
        }
        // Returning false for any other item leaves normal block interaction untouched.
        if (heldItem.getItem() != ModRegistries.GYM_LINKER.get()) {
            return false;
        }
        
        // Get the block entity and check if it's a GymLinkerInteractable
        BlockEntity be = level.getBlockEntity(pos);
        // Clicking a block that does not accept linker actions is not consumed, so the block's
        // normal behaviour still runs.
        if (!(be instanceof GymLinkerInteractable target)) {
            return false;
        }
        
        // Only handle on server side
        if (!level.isClientSide) {
            // Check permissions
            if (!PermissionHelper.canEditGymLinks(player, be)) {
                // Players without edit rights get an error, and the click is still consumed so
                // nothing else happens.
                if (player instanceof ServerPlayer sp) {
                    MessageHelper.sendError(sp, "error.brecher_trainers.not_owner");
                }
                return true;
            }
            
            // The mode is read up front, but shift-clicks ignore it.
            GymLinkerItem.LinkerMode mode = GymLinkerItem.getMode(heldItem);
            
            // Shift+click always adds to buffer, regardless of mode
            if (player.isShiftKeyDown()) {
                // Spawners that cannot link to a controller are refused before their position
                // enters the buffer.
                if (target instanceof GymTrainerSpawnerBlockEntity spawner
                        && !spawner.canLinkToController()) {
                    if (player instanceof ServerPlayer sp) {
                        MessageHelper.sendError(sp, "error.brecher_trainers.standalone_not_linkable");
                    }
                    return true;
                }
                // After buffering, the action-bar message uses the target's own translation key
                // with the coordinates, for example "(10, 64, -3)".
                addToLinkerBuffer(heldItem, level, pos);
                player.displayClientMessage(
                    Component.translatable(target.getLinkerBufferKey(), formatPos(pos))
                        .withStyle(ChatFormatting.AQUA),
                    true
                );
            } else {
                // Regular click: depends on mode
                if (mode == GymLinkerItem.LinkerMode.LINK) {
                    // Link the buffered positions to the target
                    List<BlockPos> buffer = GymLinkerItem.getBuffer(heldItem, level);
                    // LINK mode hands the whole buffer for the current level to the target. The
                    // buffer is not cleared here.
                    GymLinkerInteractable.LinkerContext ctx = new GymLinkerInteractable.LinkerContext(
                        level, player, buffer
                    );
                    target.handleLinkerLink(ctx);
                } else {
                    // In UNLINK mode, process immediately
                    List<BlockPos> buffer = GymLinkerItem.getBuffer(heldItem, level);
                    // UNLINK mode builds the same context but calls the unlink handler.
                    GymLinkerInteractable.LinkerContext ctx = new GymLinkerInteractable.LinkerContext(
                        level, player, buffer
                    );
                    target.handleLinkerUnlink(ctx);
                }
            }
        }
        
        // Return true to cancel the event
        return true;
    }

    /**
     * The buffer is a list of compounds, each holding a packed "Pos" long and a "Dimension"
     * string, stored in the item's custom data. The tag is a copy, so changes only take effect
     * once it is written back with stack.set.
     */
    private static void addToLinkerBuffer(ItemStack stack, Level level, BlockPos pos) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = tag.getList("Buffer", Tag.TAG_COMPOUND);
        String dimension = level.dimension().location().toString();

        // If the position is already buffered in this dimension, nothing is added. An entry with
        // the same position and an empty dimension is given the current dimension and written
        // back. Either way the position never appears twice.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag buffered = list.getCompound(i);
            String bufferedDimension = buffered.getString("Dimension");
            if (buffered.getLong("Pos") == pos.asLong()
                    && (bufferedDimension.isEmpty() || dimension.equals(bufferedDimension))) {
                if (bufferedDimension.isEmpty()) {
                    buffered.putString("Dimension", dimension);
                    tag.put("Buffer", list);
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                }
                return;
            }
        }

        // A new entry is appended at the end, so buffer order follows click order.
        CompoundTag posTag = new CompoundTag();
        posTag.putLong("Pos", pos.asLong());
        posTag.putString("Dimension", dimension);
        list.add(posTag);
        tag.put("Buffer", list);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
    
    /**
     * Example: BlockPos(10, 64, -3) becomes "(10, 64, -3)".
     */
    private static String formatPos(BlockPos pos) {
        return String.format("(%d, %d, %d)", pos.getX(), pos.getY(), pos.getZ());
    }

    // ========== Skin sync on entity track ==========

    /** Push skin data to a player when they start tracking a trainer entity. */
    public static void onStartTrackingEntity(ServerPlayer player, Entity target) {
        // Skin data is pushed only for trainers that have non-empty skin data. This runs once per
        // player, when that player starts tracking the trainer.
        TrainerEntityRef trainer = Services.trainerEntities().fromEntity(target);
        if (trainer == null) return;
        if (!Services.trainerSkin().hasSkinData(trainer)) return;

        TrainerSkinData skinData = Services.trainerSkin().getSkinData(trainer);
        if (skinData == null || skinData.isEmpty()) return;

        SkinSyncHelper.syncToPlayer(player, trainer.asMob(), skinData);
        Constants.LOG.debug("Sent skin data to player {} for trainer {}: provider={}, status={}",
            player.getName().getString(), target.getId(),
            skinData.spec().providerId(), skinData.status());
    }

    // ========== Trainer battle interaction ==========

    /**
     * Handle entity interaction for trainer battles.
     * @return true if the interaction was handled (should cancel)
     */
    public static boolean onEntityInteractForBattle(Player player, Entity target, InteractionHand hand, Level level) {
        // Off-hand calls return false and leave the interaction to the main-hand call, so a single
        // click is not handled twice.
        if (hand != InteractionHand.MAIN_HAND) return false;
        
        TrainerEntityRef ref = Services.trainerEntities().fromEntity(target);
        if (ref == null) return false;
        
        String trainerId = ref.getTrainerId();
        if (trainerId == null) return false;
        
        // An id without the managed format is treated as a template resource id. The client
        // consumes the click, and the server runs the template flow when the player is a
        // ServerPlayer.
        if (!CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) {
            ResourceLocation templateId = ResourceLocation.tryParse(trainerId);
            if (templateId == null) return false;
            if (level.isClientSide) return true;
            return player instanceof ServerPlayer serverPlayer
                    && handleTemplateBattleInteraction(serverPlayer, ref, templateId);
        }
        
        Constants.LOG.debug("[ELIGIBILITY] Checking trainer: {}", trainerId);
        
        // A managed id that cannot be decoded into a spawner position leaves the interaction
        // unhandled.
        BlockPos spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
        if (spawnerPos == null) {
            Constants.LOG.warn("[ELIGIBILITY] Failed to parse spawner position from: {}", trainerId);
            return false;
        }
        
        BlockEntity blockEntity = level.getBlockEntity(spawnerPos);
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            // The client consumes the click once it sees the spawner, and the server makes the
            // decisions.
            if (level.isClientSide) return true;
            
            if (player instanceof ServerPlayer serverPlayer) {
                // Only the world authority may start battles.
                if (!DeploymentPolicy.requireWorldAuthority(serverPlayer)) {
                    return true;
                }

                // A trainer the spawner no longer owns is removed in a queued task instead of
                // starting a battle, and the click is consumed.
                if (!spawner.ownsTrainer(trainerId, ref.getUuid())) {
                    Constants.LOG.info("[Orphan] Interacted trainer {} not owned by spawner at {} - despawning instead of battle",
                        trainerId, spawnerPos);
                    level.getServer().execute(() ->
                        TrainerLifecycle.cleanupOrphan((ServerLevel) level, trainerId, ref, spawner));
                    return true;
                }

                net.galvalor.brecher_trainers.config.GymBattleConfig config = spawner.getBattleConfig();
                
                // Eligibility is checked against the spawner's battle config and its saved party.
                GymEligibilityValidator.ValidationResult validation = 
                    GymEligibilityValidator.validateBattle(serverPlayer, config, spawner.getSavedParty());
                
                // An empty string is sent when the spawner has no custom trainer name.
                String trainerName = spawner.hasCustomTrainerName() ? spawner.getCustomTrainerName() : "";
                
                if (validation.passed()) {
                    Constants.LOG.debug("[ELIGIBILITY] Player {} passed validation for trainer {}", player.getName().getString(), trainerId);
                    // With team preview on, the challenge is recorded and the rules screen opens
                    // in preview mode with no failure reasons. The battle is not started here.
                    // Without preview, the battle start is queued, and the player is told if it
                    // fails.
                    if (config.teamPreview()) {
                        net.galvalor.brecher_trainers.trainer.PreviewedChallenges
                            .record(serverPlayer.getUUID(), ref.getUuid(), trainerId, spawnerPos,
                                serverPlayer.serverLevel().dimension().location());
                        net.galvalor.brecher_trainers.network.OpenGymRulesScreenPacket previewPacket =
                            net.galvalor.brecher_trainers.network.OpenGymRulesScreenPacket.create(
                                spawnerPos, config, spawner.isOwner(serverPlayer), true,
                                java.util.List.of(), trainerName, spawner.buildTeamPreview(config));
                        Services.network().sendToPlayer(serverPlayer, previewPacket);
                    } else {
                        level.getServer().execute(() -> {
                            boolean started = Services.trainerBattle().startManagedTrainerBattle(
                                serverPlayer, ref, trainerId, spawner);
                            if (!started) {
                                serverPlayer.displayClientMessage(Component.translatable(
                                    "message.brecher_trainers.battle_start_failed"
                                ), true);
                            }
                        });
                    }
                } else {
                    Constants.LOG.info("[ELIGIBILITY] Player {} failed validation for trainer {}", player.getName().getString(), trainerId);
                    serverPlayer.displayClientMessage(Component.translatable(
                        "actionbar.brecher_trainers.eligibility_failed"
                    ), true);
                    
                    // On failure, the rules screen opens with the owner and preview flags false,
                    // and the failure reasons are sent as plain strings.
                    OpenGymRulesScreenPacket packet = OpenGymRulesScreenPacket.create(
                        spawnerPos, config, false, false,
                        validation.failureReasons().stream().map(Component::getString).toList(),
                        trainerName,
                        spawner.buildTeamPreview(config)
                    );
                    Services.network().sendToPlayer(serverPlayer, packet);
                }

                return true;
            }

            // On the server, an interaction by a player that is not a ServerPlayer is left
            // unhandled.
            return false;
        } else {
            // When the spawner is missing, the player is told the connection was lost. The method
            // returns false on both sides, so the interaction is not consumed.
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(
                    Component.translatable("actionbar.brecher_trainers.spawner_connection_lost"), true);
            }
            Constants.LOG.warn("[ELIGIBILITY] Spawner missing at {} for trainer {}", spawnerPos, trainerId);
        }
        
        return false;
    }

    /**
     * Returns true on every path, so the click is consumed even when the battle cannot start.
     */
    private static boolean handleTemplateBattleInteraction(ServerPlayer player, TrainerEntityRef trainer,
                                                           ResourceLocation templateId) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) {
            return true;
        }

        TrainerRoster installed = Services.trainerRegistry().get(templateId.toString());
        // The template must be installed in the registry as a native roster and must also exist in
        // the template registry. Otherwise the player gets a start-failed error.
        if (!(installed instanceof NativeTrainerRoster roster) || TrainerTemplateRegistry.get(templateId).isEmpty()) {
            Constants.LOG.warn("Player {} interacted with unavailable trainer template {}",
                player.getName().getString(), templateId);
            MessageHelper.sendError(player, "message.brecher_trainers.battle_start_failed");
            return true;
        }

        GymEligibilityValidator.ValidationResult validation = GymEligibilityValidator
            .validateBattle(player, roster.battleConfig(), roster.pokemon());
        if (!validation.passed()) {
            player.displayClientMessage(Component.translatable(
                "actionbar.brecher_trainers.eligibility_failed"), true);
            // Each failure reason is sent as its own error message, in addition to the action-bar
            // notice.
            validation.failureReasons().forEach(reason -> MessageHelper.sendError(player, reason));
            return true;
        }

        // The battle start is queued on the server thread. If the start fails, the player sees the
        // same start-failed message as on the spawner path.
        player.getServer().execute(() -> {
            if (!Services.trainerBattle().startTemplateBattle(player, trainer, templateId.toString())) {
                player.displayClientMessage(Component.translatable("message.brecher_trainers.battle_start_failed"), true);
            }
        });
        return true;
    }
}
