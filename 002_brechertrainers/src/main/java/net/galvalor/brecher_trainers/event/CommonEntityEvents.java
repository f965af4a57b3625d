package net.galvalor.brecher_trainers.event;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.api.trainer.TrainerRoster;
import net.galvalor.brecher_trainers.battle.GymEligibilityValidator;
import net.galvalor.brecher_trainers.block.AbstractGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.GymLinkerInteractable;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.BagItemMode;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.config.GymBattleFormat;
import net.galvalor.brecher_trainers.item.GymLinkerItem;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.network.OpenGymRulesScreenPacket;
import net.galvalor.brecher_trainers.network.SkinSyncHelper;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;
import net.galvalor.brecher_trainers.trainer.GymTrainerSpawner;
import net.galvalor.brecher_trainers.trainer.NativeTrainerRoster;
import net.galvalor.brecher_trainers.trainer.PreviewedChallenges;
import net.galvalor.brecher_trainers.trainer.TrainerLifecycle;
import net.galvalor.brecher_trainers.trainer.TrainerTemplateRegistry;
import net.galvalor.brecher_trainers.util.MessageHelper;
import net.galvalor.brecher_trainers.util.NbtHelper;
import net.galvalor.brecher_trainers.util.PermissionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Common handlers for entity-related events.
 * 
 * Handles:
 * - Entity tick events for trainer movement restriction
 * - Living death events for trainer defeat
 * - Block right-click events with Gym Linker item
 * - Entity join events for trainer restoration and re-registration
 */
public final class CommonEntityEvents {
    
    private CommonEntityEvents() {}
    
    // Fraction of the restriction radius at which a trainer is teleported home
    private static final double TELEPORT_THRESHOLD = 0.9;
    private static final int MOVEMENT_CHECK_INTERVAL = 2; // Check every 2 ticks
    
    // NBT keys for movement restriction persistence (survives chunk unloads and server restarts)
    private static final String NBT_HOME_X = "brecher_trainers_home_x";
    private static final String NBT_HOME_Y = "brecher_trainers_home_y";
    private static final String NBT_HOME_Z = "brecher_trainers_home_z";
    private static final String NBT_RADIUS = "brecher_trainers_radius";

    // NBT keys for re-registration and wakeup tracking
    private static final String NBT_RETRY_COUNT = "brecher_trainers_reregister_retries";
    private static final String NBT_NEEDS_INIT = "brecher_trainers_needs_init";
    private static final String NBT_WAKEUP_ATTEMPTS = "brecher_trainers_wakeup_attempts";
    private static final int REREGISTER_RETRY_TICKS = 100;
    /**
     * Retries are spaced by the 100-tick persistence check, so six retries span about 600 ticks.
     */
    private static final int REREGISTER_MAX_RETRIES = 6;
    /**
     * Also spaced by the 100-tick check: 60 attempts take about 6000 ticks, roughly five minutes
     * at 20 ticks per second.
     */
    private static final int MAX_WAKEUP_ATTEMPTS = 60;
    
    /**
     * Handles entity tick for continuous trainer movement enforcement.
     */
    public static void onTrainerEntityTick(class_1297 entity) {
        if (!DeploymentPolicy.isWorldAuthority()) return;
        var trainer = Services.trainerEntities().fromEntity(entity);
        if (trainer == null || trainer.method_37908().method_8608()) return;
        
        var mob = trainer.asMob();
        
        // Only check every N ticks for performance
        if (mob.field_6012 % MOVEMENT_CHECK_INTERVAL != 0) return;
        
        String trainerId = trainer.getTrainerId();
        // Only managed trainers are held to the radius. Template trainers and trainers without an
        // ID move freely.
        if (trainerId == null || !CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) return;
        
        // Without a restriction there is nothing to enforce
        if (!mob.method_18410()) {
            // Log warning occasionally (not every tick)
            if (mob.field_6012 % 100 == 0) {
                Constants.LOG.warn("Brecher trainer {} has NO restriction set! Cannot enforce movement limits.", trainerId);
            }
            return;
        }
        
        class_2338 homePos = mob.method_18412();
        if (homePos == null) {
            Constants.LOG.warn("Brecher trainer {} has restriction but getRestrictCenter() returned null!", trainerId);
            return;
        }
        
        // Calculate precise distance to home
        double distanceSquared = mob.method_19538().method_1028(
            homePos.method_10263() + 0.5, 
            homePos.method_10264(), 
            homePos.method_10260() + 0.5);
        // Distance is taken to the horizontal center of the home block at its bottom face, which
        // is the same kind of point the trainer is teleported to below.
        double distance = Math.sqrt(distanceSquared);
        
        // Radius of the mob's current restriction
        double actualRadius = mob.method_18413();
        
        // Teleport slightly before the trainer reaches the restriction edge
        double teleportRadius = actualRadius * TELEPORT_THRESHOLD;
        
        // Debug occasional checks
        if (mob.field_6012 % 100 == 0) {
            Constants.LOG.debug("Brecher trainer {} distance check: current={}, radius={}, threshold={}, pos={}, home={}", 
                trainerId, String.format("%.2f", distance), actualRadius,
                String.format("%.2f", teleportRadius), mob.method_24515(), homePos);
        }
        
        // Check if trainer has exceeded radius
        if (distance > teleportRadius) {
            // Find the best safe position near home
            class_2338 safePos = findSafePosition(mob, homePos);
            mob.method_5859(
                safePos.method_10263() + 0.5,
                safePos.method_10264(),
                safePos.method_10260() + 0.5
            );
            
            // Stop the trainer's movement
            mob.method_18800(0, 0, 0);
            // Both steps are needed. Without clearing the path and momentum, the trainer keeps
            // moving along its old route and crosses the threshold again on the next check.
            mob.method_5942().method_6340();
            
            Constants.LOG.info("Teleported Brecher trainer {} back to home position {} (was {} blocks away from {})", 
                trainerId, safePos, String.format("%.2f", distance), homePos);
        }
    }
    
    /**
     * Finds a safe position near the home position for the trainer to teleport to.
     * Tries the exact home position first, then searches adjacent positions.
     */
    private static class_2338 findSafePosition(class_1308 trainer, class_2338 homePos) {
        // Try exact home position first
        if (isSafePosition(trainer, homePos)) {
            return homePos;
        }
        
        // Search in a small radius for safe position
        for (int dx = -1; dx <= 1; dx++) {
            // The 3x3x3 cube around home is searched in x, then z, then y order, and the first
            // safe block wins. The center is checked again as part of the cube.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    class_2338 testPos = homePos.method_10069(dx, dy, dz);
                    if (isSafePosition(trainer, testPos)) {
                        return testPos;
                    }
                }
            }
        }
        
        // Fallback to home position even if not perfectly safe
        return homePos;
    }
    
    /**
     * Checks if a position is safe (air at feet and head level, solid block below)
     */
    private static boolean isSafePosition(class_1308 trainer, class_2338 pos) {
        // All three block reads use the trainer's own level, so the position is judged in the
        // trainer's dimension.
        return trainer.method_37908().method_8320(pos).method_26215() &&
               trainer.method_37908().method_8320(pos.method_10084()).method_26215() &&
               trainer.method_37908().method_8320(pos.method_10074()).method_51367();
    }
    
    /**
     * Handles a living entity death.
     * 
     * Player deaths are forwarded to CommonServerEvents. Trainers killed directly
     * (not via battle) have their battle stopped and their spawner linkage cleaned up.
     */
    public static void onLivingDeath(class_1309 entity) {
        if (entity.method_37908().field_9236) return;
        
        // Handle player death before the world-authority check
        if (entity instanceof class_1657 player) {
            // Player deaths are forwarded before the world-authority check, so they are handled on
            // every server that runs this, not only the authority.
            CommonServerEvents.onPlayerDeath(player);
            return;
        }
        
        // Trainer death handling is world-authority only
        if (!DeploymentPolicy.isWorldAuthority()) return;
        
        // Handle trainer death
        var trainerRef = Services.trainerEntities().fromEntity(entity);
        if (trainerRef == null) return;

        class_3218 level = (class_3218) entity.method_37908();
        
        // Get trainer ID from entity data
        String trainerId = trainerRef.getTrainerId();
        if (trainerId == null || trainerId.isEmpty()) {
            Constants.LOG.debug("TrainerMob {} died but has no trainerId, ignoring",
                trainerRef.getUuid());
            return;
        }
        Constants.LOG.debug("Got trainerId '{}' from entity data for death handling", trainerId);
        
        Constants.LOG.info("TrainerMob {} died (killed directly, not via battle)", trainerId);
        
        // Stop any ongoing battle for this trainer
        Services.trainerBattle().stopBattleForTrainer(trainerRef);
        
        if (!CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) {
            Constants.LOG.debug("Trainer {} is not a managed trainer, ignoring death", trainerId);
            return;
        }
        
        Constants.LOG.info("Managed trainer {} was killed directly, updating spawner state", trainerId);
        
        // Find the spawner block entity and update its state
        class_2338 spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
        if (spawnerPos == null) {
            Constants.LOG.warn("Failed to parse spawner position from trainer ID: {}", trainerId);
            // Still clean up by trainerId without a spawner
            TrainerLifecycle.cleanupOnKill(level, trainerId, null, entity.method_5667());
            return;
        }
        
        class_2586 blockEntity = level.method_8321(spawnerPos);
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawnerEntity) {
            Constants.LOG.info("Found spawner at {} for killed trainer {}, clearing linkage (NOT marking as defeated)", 
                spawnerPos, trainerId);

            // A kill does not count as a defeat; only the linkage is cleared
            TrainerLifecycle.cleanupOnKill(level, trainerId, spawnerEntity, entity.method_5667());
        } else {
            Constants.LOG.warn("No gym spawner block entity found at {} for killed trainer {}", 
                spawnerPos, trainerId);
            TrainerLifecycle.cleanupOnKill(level, trainerId, null, entity.method_5667());
        }
    }
    
    /**
     * Saves the trainer's home position and restriction radius to its persistent data
     * so the restriction can be restored later.
     */
    public static void saveRestrictionData(TrainerEntityRef trainer, class_2338 homePos, int radius) {
        // restoreRestrictionIfNeeded reads these keys back on join and every 20 ticks. Renaming
        // them leaves the values saved on existing entities unread.
        var data = Services.platform().getEntityPersistentData(trainer);
        data.method_10569(NBT_HOME_X, homePos.method_10263());
        data.method_10569(NBT_HOME_Y, homePos.method_10264());
        data.method_10569(NBT_HOME_Z, homePos.method_10260());
        data.method_10569(NBT_RADIUS, radius);
        Constants.LOG.debug("Saved restriction data for trainer {}: home={}, radius={}", 
            trainer.getUuid(), homePos, radius);
    }
    
    /**
     * Restores movement restriction for trainer entities when they join a level.
     * Essential for trainers to maintain their movement restriction after:
     * - Chunk unloads/reloads
     * - Server restarts
     * - Entity respawns from saved data
     * 
     * Also re-registers the trainer if needed and reconciles its skin.
     */
    public static void onTrainerEntityJoinLevel(class_1297 entity, class_1937 level) {
        // World-authority only: restoring NBT-driven restriction/wake is server-owned.
        if (!DeploymentPolicy.isWorldAuthority()) return;
        var trainer = Services.trainerEntities().fromEntity(entity);
        if (trainer == null || level.method_8608()) {
            return;
        }
        
        // Restore movement restriction first (this is most important)
        restoreRestrictionIfNeeded(trainer, "join");
        
        // Re-register trainer if registry was cleared (world reload scenario)
        reregisterTrainerIfNeeded(trainer, (class_3218) level);
        
        // Check for skin assignment and apply if needed
        SkinAssignmentCoordinator.reconcileTrainer(trainer);
        SkinAssignmentCoordinator.resumeTrainerAttachment(trainer);
    }

    public static void onTrainerPersistenceTick(class_1297 entity) {
        // World-authority only: restoring NBT-driven restriction/wake is server-owned.
        if (!DeploymentPolicy.isWorldAuthority()) return;
        var trainer = Services.trainerEntities().fromEntity(entity);
        if (trainer == null || trainer.method_37908().method_8608()) return;

        var mob = trainer.asMob();
        // Every 100 ticks: pending re-registration retries and wakeup checks.
        if (mob.field_6012 % 100 == 0) {
            var data = Services.platform().getEntityPersistentData(trainer);
            if (data.method_10545(NBT_RETRY_COUNT)) {
                Constants.LOG.debug("Retrying re-registration for trainer {} with {} pending retries",
                    trainer.getUuid(), data.method_10550(NBT_RETRY_COUNT));
                reregisterTrainerIfNeeded(trainer, (class_3218) trainer.method_37908());
            }
            if (data.method_10577(NBT_NEEDS_INIT)) {
                handleWakeupLogic(trainer, data);
            }
        }

        // Every 20 ticks: restriction, skin and orphan checks. A tick that is a multiple of 100
        // runs both groups, retries first.
        if (mob.field_6012 % 20 != 0) {
            return;
        }
        restoreRestrictionIfNeeded(trainer, "tick");
        SkinAssignmentCoordinator.reconcileTrainer(trainer);
        checkOrphanCleanup(trainer);
    }

    /**
     * Safety net: if the trainer's spawner has disowned it, despawn and
     * unregister it here. If the spawner is loaded but missing, start wakeup checks.
     */
    private static void checkOrphanCleanup(TrainerEntityRef trainer) {
        String trainerId = trainer.getTrainerId();
        if (trainerId == null || !CommonCobblemonEvents.isManagedTrainerFormat(trainerId)
                || !(trainer.method_37908() instanceof class_3218 level)) {
            return;
        }

        class_2338 spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
        // Nothing is decided while the spawner chunk is unloaded, so an unloaded spawner never
        // triggers cleanup or wakeup from here.
        if (spawnerPos != null && level.method_8477(spawnerPos)) {
            if (level.method_8321(spawnerPos) instanceof GymTrainerSpawnerBlockEntity spawner) {
                if (spawner.isDisownedTrainer(trainerId, trainer.getUuid(),
                        trainer.asMob().field_6012)) {
                    Constants.LOG.info("[Orphan] Trainer {} disowned by spawner at {} - self-cleanup (despawn + unregister)",
                            trainerId, spawnerPos);
                    TrainerLifecycle.cleanupOrphan(level, trainerId, trainer, spawner);
                }
            } else {
                markTrainerForWakeup(trainer, trainerId, spawnerPos, "spawner is missing");
            }
        }
    }

    private static void handleWakeupLogic(TrainerEntityRef trainer, class_2487 data) {
        int attempts = data.method_10550(NBT_WAKEUP_ATTEMPTS);
        // Wakeup checks run every 100 ticks, so 60 attempts take about 6000 ticks. Once the limit
        // is reached the counter is not advanced again, and the branch below is re-evaluated on
        // every later check.
        if (attempts >= MAX_WAKEUP_ATTEMPTS) {
            String trainerId = trainer.getTrainerId();
            if (trainerId != null && CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) {
                class_2338 spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
                if (spawnerPos != null && trainer.method_37908().method_8477(spawnerPos)) {
                    class_2680 state = trainer.method_37908().method_8320(spawnerPos);
                    if (!state.method_26215() && state.method_26204() instanceof AbstractGymSpawnerBlock) {
                        // Spawner block exists at spawners position, and trainer not registered
                        Constants.LOG.warn("Trainer {} spawner at {} exists but trainer not registered. Resetting wakeup counter.", trainer.getUuid(), spawnerPos);
                        // Resetting to 0 starts another full round of attempts instead of
                        // discarding a trainer whose spawner block still stands.
                        data.method_10569(NBT_WAKEUP_ATTEMPTS, 0);
                        return;
                    }

                    // Spawner chunk is loaded but the spawner block is gone
                    Constants.LOG.info("Trainer {} spawner at {} confirmed deleted (block: {}). Removing trainer.", trainer.getUuid(), spawnerPos, state.method_26204());
                    data.method_10551(NBT_NEEDS_INIT);
                    data.method_10551(NBT_WAKEUP_ATTEMPTS);
                    TrainerLifecycle.cleanupOrphan((class_3218) trainer.method_37908(), trainerId, trainer, null);
                    return;
                }
                
                // An unloaded spawner chunk proves nothing either way. The trainer is kept, and
                // this check repeats every 100 ticks with the counter left at its limit.
                Constants.LOG.debug("Trainer {} spawner chunk still unloaded after {} attempts. Continuing to wait.", trainer.getUuid(), attempts);
                return;
            }
            // A trainer without a managed ID has no spawner to confirm against, so reaching the
            // limit is enough to remove it.
            Constants.LOG.info("Unmanaged trainer {} exceeded wakeup attempts. Discarding.", trainer.getUuid());
            data.method_10551(NBT_NEEDS_INIT);
            data.method_10551(NBT_WAKEUP_ATTEMPTS);
            TrainerLifecycle.cleanupOrphan((class_3218) trainer.method_37908(), trainerId, trainer, null);
            return;
        }
        
        // The attempt is counted and stored before the re-registration try, so a try that throws
        // still uses up one attempt.
        data.method_10569(NBT_WAKEUP_ATTEMPTS, attempts + 1);

        String trainerId = trainer.getTrainerId();
        if (trainerId != null && CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) {
            class_2338 spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
            if (spawnerPos != null && trainer.method_37908().method_8477(spawnerPos)) {
                class_3218 level = (class_3218) trainer.method_37908();
                // Re-registration is tried only when the spawner is loaded and still owns this
                // trainer. Otherwise this check only counts toward the limit.
                if (level.method_8321(spawnerPos) instanceof GymTrainerSpawnerBlockEntity spawner
                        && spawner.ownsTrainer(trainerId, trainer.getUuid())) {
                    reregisterTrainerIfNeeded(trainer, level);
                    // reregisterTrainerIfNeeded may defer the actual registration. The flags are
                    // cleared only once the registry already reports the trainer; a deferred
                    // success is picked up by a later check.
                    if (Services.trainerRegistry().isRegistered(trainerId)) {
                        data.method_10551(NBT_NEEDS_INIT);
                        data.method_10551(NBT_WAKEUP_ATTEMPTS);
                        Constants.LOG.info("Trainer {} successfully re-registered after wakeup", trainer.getUuid());
                    }
                }
            }
        }
    }
    
    /**
     * Restores movement restriction from NBT data if the trainer has a home position stored.
     * Validates that restriction is still correct before re-applying.
     * 
     * @param trainer The trainer entity
     * @param source Description of when this is called (for logging/debugging)
     */
    private static void restoreRestrictionIfNeeded(TrainerEntityRef trainer, String source) {
        var data = Services.platform().getEntityPersistentData(trainer);
        
        // Check if we have saved restriction data
        if (!data.method_10545(NBT_HOME_X)) {
            return; // No home position saved yet
        }
        
        // Check if restriction is already set correctly
        if (trainer.asMob().method_18410()) {
            // Has a restriction, but verify it's correct
            class_2338 savedHome = new class_2338(
                data.method_10550(NBT_HOME_X),
                data.method_10550(NBT_HOME_Y),
                data.method_10550(NBT_HOME_Z)
            );
            class_2338 currentHome = trainer.asMob().method_18412();
            
            if (currentHome != null && currentHome.equals(savedHome)) {
                return; // All good, restriction is correct
            }
            Constants.LOG.warn("Trainer {} has incorrect home position! Expected {}, got {}. Fixing...", 
                trainer.getUuid(), savedHome, currentHome);
        }
        
        // Load restriction data from NBT
        class_2338 homePos = new class_2338(
            data.method_10550(NBT_HOME_X),
            data.method_10550(NBT_HOME_Y),
            data.method_10550(NBT_HOME_Z)
        );
        // The four keys are written together by saveRestrictionData, but only the X key is checked
        // for presence. A missing radius would read as 0.
        int radius = data.method_10550(NBT_RADIUS);
        
        // Re-apply home position and restriction
        trainer.setHomePos(homePos);
        trainer.asMob().method_18408(homePos, radius);
        
        Constants.LOG.info("Restored restriction for trainer {} (source: {}): home={}, radius={}", 
            trainer.getUuid(), source, homePos, radius);
    }
    
    /**
     * Re-registers a trainer with the battle registry if they have a valid trainerId
     * but aren't currently registered (happens after world reload).
     * The registration itself is deferred to the server executor.
     */
    private static void reregisterTrainerIfNeeded(TrainerEntityRef trainer, class_3218 level) {
        String trainerId = trainer.getTrainerId();
        
        // Only handle managed trainers with valid IDs
        if (trainerId == null || trainerId.isEmpty()) {
            return;
        }
        
        if (!CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) {
            return;
        }
        
        // Check if already registered
        if (Services.trainerRegistry().isRegistered(trainerId)) {
            Constants.LOG.debug("Trainer {} already registered, skipping re-registration", trainerId);
            // Reset retry counter since this trainer is fully functional
            Services.platform().getEntityPersistentData(trainer).method_10551(NBT_RETRY_COUNT);
            return;
        }
        
        Constants.LOG.info("Trainer {} not in registry (world reload detected), attempting re-registration", trainerId);
        
        // Parse spawner position from trainer ID
        class_2338 spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
        if (spawnerPos == null) {
            Constants.LOG.warn("Failed to parse spawner position from trainer ID: {}", trainerId);
            return;
        }
        
        // If spawner chunk is not loaded, try NBT-based re-registration first (chunk-independent)
        if (!level.method_8477(spawnerPos)) {
            var persistentData = Services.platform().getEntityPersistentData(trainer);
            
            // Try to re-register from trainer's own NBT data (survives chunk unloads)
            if (persistentData.method_10545("brecher_trainers_team_json")
                    && reregisterFromTrainerNBT(trainer, trainerId, persistentData, level, spawnerPos)) {
                return;
            }

            // Reached when the entity holds no team JSON or the NBT path could not be set up.
            advanceReregisterBackstop(persistentData, trainerId, spawnerPos, "spawner not loaded");
            return;
        }
        
        // Get the spawner block entity
        class_2586 blockEntity = level.method_8321(spawnerPos);
        if (!(blockEntity instanceof GymTrainerSpawnerBlockEntity spawnerEntity)) {
            markTrainerForWakeup(trainer, trainerId, spawnerPos, "spawner is missing");
            return;
        }

        if (!spawnerEntity.ownsTrainer(trainerId, trainer.getUuid())) {
            Constants.LOG.info("[Orphan] Trainer {} disowned by spawner at {} on reload - discarding instead of re-registering", trainerId, spawnerPos);
            TrainerLifecycle.cleanupOrphan(level, trainerId, trainer, spawnerEntity);
            return;
        }

        // Without a saved party there is nothing to rebuild this trainer from;
        // leave it unregistered.
        if (!spawnerEntity.hasSavedParty()) {
            Constants.LOG.warn("Spawner at {} has no saved party, cannot re-register trainer {}", spawnerPos, trainerId);
            return;
        }

        // Read the custom name before the deferred task.
        String trainerName = trainer.asMob().method_5797() != null
                ? trainer.asMob().method_5797().getString() : "Gym Trainer";

        // Defer to the server executor, then re-check entity and spawner
        // ownership before mutating the registry.
        level.method_8503().execute(() -> {
            // The task runs later on the server executor. By then the entity may be removed or in
            // another level, and the spawner may have changed, so the checks below repeat the
            // tick-time checks against the current state.
            if (trainer.isEntityRemoved() || trainer.method_37908() != level) {
                Constants.LOG.debug("Trainer {} removed before re-registration completed, skipping", trainerId);
                return;
            }
            if (!level.method_8477(spawnerPos)) {
                advanceReregisterBackstop(Services.platform().getEntityPersistentData(trainer), trainerId, spawnerPos,
                        "spawner unloaded before scheduled registration");
                return;
            }
            var currentBlockEntity = level.method_8321(spawnerPos);
            if (!(currentBlockEntity instanceof GymTrainerSpawnerBlockEntity currentSpawner)) {
                markTrainerForWakeup(trainer, trainerId, spawnerPos, "spawner was removed before scheduled registration");
                return;
            }
            if (!currentSpawner.ownsTrainer(trainerId, trainer.getUuid())) {
                cleanupOrphanTrainer(trainer, trainerId, spawnerPos, currentSpawner, "spawner disowned it before scheduled registration");
                return;
            }
            // Two calls can both pass the earlier isRegistered check and each queue a task. This
            // check makes the second task do nothing.
            if (Services.trainerRegistry().isRegistered(trainerId)) {
                Constants.LOG.debug("Trainer {} already registered by another task, skipping", trainerId);
                return;
            }
            try {
                boolean registered = Services.trainerRegistry().registerFromSpawner(trainerId, trainerName, currentSpawner);
                if (registered) {
                    Constants.LOG.info("Successfully re-registered trainer {} after world reload", trainerId);
                    Services.platform().getEntityPersistentData(trainer).method_10551(NBT_RETRY_COUNT);
                    // Clearing the ID before setting it back means the second call sets it from a
                    // different value instead of repeating the current one.
                    trainer.setTrainerId("");
                    trainer.setTrainerId(trainerId);
                    Constants.LOG.info("Trainer {} is now fully functional after re-registration", trainerId);
                } else {
                    // Saved party cleared between the tick-time
                    // hasSavedParty() check and this task; no retry.
                    Constants.LOG.debug("Re-registration skipped for trainer {} at spawner {}: saved party cleared between the tick check and this task (likely a gym reset).", trainerId, spawnerPos);
                }
            } catch (Exception e) {
                Constants.LOG.error("Failed to re-register trainer {}", trainerId, e);
            }
        });
    }

    private static void markTrainerForWakeup(TrainerEntityRef trainer, String trainerId, class_2338 spawnerPos, String reason) {
        class_2487 data = Services.platform().getEntityPersistentData(trainer);
        // Repeated calls must leave a running wakeup count alone. checkOrphanCleanup can reach
        // this every 20 ticks, and without this return the attempt counter would be reset to 0
        // each time and never reach MAX_WAKEUP_ATTEMPTS.
        if (data.method_10577(NBT_NEEDS_INIT)) {
            return;
        }

        // Re-register cannot succeed while the spawner is missing,
        // so stop normal retries and switch to wakeup checks.
        data.method_10551(NBT_RETRY_COUNT);
        data.method_10556(NBT_NEEDS_INIT, true);
        data.method_10569(NBT_WAKEUP_ATTEMPTS, 0);
        Constants.LOG.warn("Trainer {} cannot resolve its spawner at {} ({}); starting bounded wakeup checks",
                trainerId, spawnerPos, reason);
    }

    private static void cleanupOrphanTrainer(TrainerEntityRef trainer, String trainerId, class_2338 spawnerPos,
                                             @Nullable GymTrainerSpawnerBlockEntity spawner, String reason) {
        Constants.LOG.info("[Orphan] Trainer {} at spawner {} is no longer owned ({}); despawning and unregistering",
                trainerId, spawnerPos, reason);
        TrainerLifecycle.cleanupOrphan((class_3218) trainer.method_37908(), trainerId, trainer, spawner);
    }

    private static void advanceReregisterBackstop(class_2487 persistentData, String trainerId, class_2338 spawnerPos,
                                                  String reason) {
        int retryCount = persistentData.method_10550(NBT_RETRY_COUNT);
        // Budget example: stored counts 0 through 5 each advance by one, so six failures are
        // recorded. The seventh call finds 6, drops the counter and sets the wakeup flag, which
        // hands the trainer to handleWakeupLogic.
        if (retryCount >= REREGISTER_MAX_RETRIES) {
            Constants.LOG.warn("Trainer {} could not be re-registered after {} retries ({}, spawner {}). Pausing re-registration.",
                    trainerId, retryCount, reason, spawnerPos);
            persistentData.method_10551(NBT_RETRY_COUNT);
            persistentData.method_10556(NBT_NEEDS_INIT, true);
            return;
        }

        // Writing this key makes onTrainerPersistenceTick call reregisterTrainerIfNeeded again
        // every 100 ticks until the key is removed.
        persistentData.method_10569(NBT_RETRY_COUNT, retryCount + 1);
        Constants.LOG.info("Re-registration retry {}/{} for trainer {} ({}, spawner {}).",
                retryCount + 1, REREGISTER_MAX_RETRIES, trainerId, reason, spawnerPos);
    }
    
    /**
     * Re-registers a trainer from their own NBT data WITHOUT needing the spawner block entity.
     * The trainer's team JSON is saved directly on the entity, so it can re-register
     * while the spawner chunk is unloaded.
     * 
     * Note: The actual registration is deferred to the server executor.
     *
     * @return true if re-registration was scheduled, false if NBT data is insufficient
     */
    private static boolean reregisterFromTrainerNBT(TrainerEntityRef trainer, String trainerId, class_2487 data, class_3218 level, class_2338 spawnerPos) {
        try {
            String teamJson = data.method_10558("brecher_trainers_team_json");
            String displayName = data.method_10558("brecher_trainers_display_name");
            
            // A missing key reads as an empty string, so this covers both an absent team and an
            // empty one.
            if (teamJson == null || teamJson.isEmpty()) {
                return false; // No team data on entity
            }
            
            // Read bag items and battle config from recovery data
            String bagItemsJson = data.method_10545("brecher_trainers_bag_items")
                    ? data.method_10558("brecher_trainers_bag_items") : null;
            int schemaVersion = GymTrainerSpawner.readRecoverySchemaVersion(data);
            GymBattleConfig battleConfig;
            // Schema 2 stores the complete battle config. Older schemas rebuild a config from
            // defaults with bag items disabled: schema 1 uses the stored format ordinal, and
            // schema 0 goes through resolveLegacyFormat.
            if (schemaVersion == 2) {
                battleConfig = GymBattleConfig.fromCompleteNbt(data.method_10562("brecher_trainers_battle_config"));
            } else {
                battleConfig = GymBattleConfig.defaults()
                        .withBagItemMode(BagItemMode.DISABLED)
                        .withFormat(schemaVersion >= 1
                                ? NbtHelper.getEnumOrdinalOrDefault(data, "brecher_trainers_format", GymBattleFormat.SINGLES)
                                : resolveLegacyFormat(data, trainer, level));
            }

            // Defer the actual registration to the server executor
            level.method_8503().execute(() -> {
                // Only removal is re-checked here. Level and spawner state are not checked,
                // because this path never reads the spawner.
                if (trainer.isEntityRemoved()) {
                    Constants.LOG.debug("Trainer {} removed before NBT re-registration completed, skipping", trainerId);
                    return;
                }
                if (Services.trainerRegistry().isRegistered(trainerId)) {
                    Constants.LOG.debug("Trainer {} already registered (NBT path), skipping", trainerId);
                    return;
                }
                try {
                    // For schema 2 the bag item JSON is passed as null and only battleConfig is
                    // used. Older schemas pass the separately stored JSON, or null if that key is
                    // absent.
                    boolean registered = Services.trainerRegistry().reregisterFromNbt(
                            trainerId, teamJson,
                            schemaVersion >= 2 ? null : bagItemsJson, battleConfig,
                            displayName != null && !displayName.isEmpty() ? displayName : "Gym Trainer");

                    if (registered) {
                        Constants.LOG.info("Successfully re-registered trainer {} from NBT data (chunk-independent)", trainerId);
                        Services.platform().getEntityPersistentData(trainer).method_10551(NBT_RETRY_COUNT);
                        // Same clear-then-set as in the spawner path: the ID passes through an
                        // empty value, so the final set is never a repeat of the value already
                        // held.
                        trainer.setTrainerId("");
                        trainer.setTrainerId(trainerId);
                        Constants.LOG.info("Trainer {} is now fully functional (from NBT self-healing)", trainerId);
                    } else {
                        // Keep the data intact, but count this against the retry budget.
                        Constants.LOG.warn("NBT re-registration build returned false for trainer {} (team parse/build yielded null)", trainerId);
                        advanceReregisterBackstop(Services.platform().getEntityPersistentData(trainer), trainerId, spawnerPos,
                                "NBT team parse/build yielded null");
                    }
                } catch (Exception e) {
                    Constants.LOG.error("Failed to re-register trainer {} from NBT", trainerId, e);
                    advanceReregisterBackstop(Services.platform().getEntityPersistentData(trainer), trainerId, spawnerPos,
                            "NBT re-registration threw");
                }
            });
            
            return true; // Scheduled for re-registration on the server executor
        } catch (Exception e) {
            // Anything thrown while reading the recovery data returns false, and the caller then
            // advances the retry backstop.
            Constants.LOG.error("Failed to parse trainer NBT for {}", trainerId, e);
            return false;
        }
    }

    /**
     * Resolves the battle format for a legacy trainer that predates format persistence (schema v0).
     * Tries: NBT ordinal -> spawner config -> SINGLES default.
     */
    private static GymBattleFormat resolveLegacyFormat(class_2487 data, TrainerEntityRef trainer, class_3218 level) {
        // First try: ordinal from NBT
        if (data.method_10545("brecher_trainers_format")) {
            // Order of lookup: an explicit format ordinal on the entity, then the format of the
            // owning spawner if its chunk is loaded, then SINGLES.
            GymBattleFormat fmt = NbtHelper.getEnumOrdinalOrDefault(data, "brecher_trainers_format", GymBattleFormat.SINGLES);
            Constants.LOG.debug("Legacy trainer {}: format from NBT ordinal: {}", trainer.getTrainerId(), fmt);
            return fmt;
        }
        // Second try: format from owning spawner (if loaded)
        class_2338 spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainer.getTrainerId());
        if (spawnerPos != null && level.method_8477(spawnerPos)) {
            var be = level.method_8321(spawnerPos);
            if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
                GymBattleFormat fmt = spawner.getBattleConfig().format();
                Constants.LOG.debug("Legacy trainer {}: format from spawner config: {}", trainer.getTrainerId(), fmt);
                return fmt;
            }
        }
        Constants.LOG.debug("Legacy trainer {}: defaulting to SINGLES", trainer.getTrainerId());
        return GymBattleFormat.SINGLES;
    }
    

    /**
     * Dispatches entity join events for Pokemon and trainer entities.
     */
    public static void onEntityJoinLevel(class_1297 entity, class_1937 level) {
        if (level.method_8608()) return;

        // The Pokemon and trainer checks are independent, so an entity matching both gets both
        // handlers.
        if (entity instanceof PokemonEntity pokemonEntity) {
            CommonCobblemonEvents.onPokemonEntityJoinLevel(pokemonEntity);
        }

        if (Services.trainerEntities().isTrainerEntity(entity)) {
            onTrainerEntityJoinLevel(entity, level);
        }
    }

    /**
     * Returns whether to cancel the vanilla block interaction.
     */
    public static boolean onBlockRightClickWithLinker(class_1657 player, class_1799 heldItem, 
                                                      class_1937 level, class_2338 pos) {
        // On a server that is not the world authority, placement and tool items are refused here
        // before any linker handling. The event is cancelled whatever requireWorldAuthority
        // returns.
        if (!level.method_8608() && player instanceof class_3222 serverPlayer
                && !DeploymentPolicy.isWorldAuthority()
                && DeploymentPolicy.isAuthorityPlacementOrTool(heldItem)) {
            DeploymentPolicy.requireWorldAuthority(serverPlayer);
            return true;
        }
        // Only handle Gym Linker item
        if (heldItem.method_7909() != ModRegistries.GYM_LINKER.get()) {
            return false;
        }
        
        // Check if target is a linker-interactable block
        class_2586 be = level.method_8321(pos);
        if (!(be instanceof GymLinkerInteractable target)) {
            return false;
        }
        
        
        // Server-only logic
        if (!level.field_9236) {
            // Check permission
            if (!PermissionHelper.canEditGymLinks(player, be)) {
                if (player instanceof class_3222 serverPlayer) {
                    MessageHelper.sendError(serverPlayer, "error.brecher_trainers.not_owner");
                }
                return true; // Cancel event
            }
            
            GymLinkerItem.LinkerMode mode = GymLinkerItem.getMode(heldItem);
            
            // Sneaking only collects positions. The link mode is read above but used only in the
            // non-sneaking branch.
            if (player.method_5715()) { // Sneaking - add to buffer
                // Spawners that cannot link to a controller are rejected
                // when selected rather than failing at link time.
                if (target instanceof GymTrainerSpawnerBlockEntity spawner
                        && !spawner.canLinkToController()) {
                    if (player instanceof class_3222 serverPlayer) {
                        MessageHelper.sendError(serverPlayer,
                                "error.brecher_trainers.standalone_not_linkable");
                    }
                    return true; // Cancel event
                }
                addToLinkerBuffer(heldItem, level, pos);
                // Confirm the buffered position on the action bar
                player.method_7353(class_2561.method_43469(target.getLinkerBufferKey(), formatPos(pos)).method_27692(class_124.field_1075), true);
            } else { // Not sneaking - link or unlink
                List<class_2338> buffer = GymLinkerItem.getBuffer(heldItem, level);
                GymLinkerInteractable.LinkerContext ctx =
                    new GymLinkerInteractable.LinkerContext(level, player, buffer);
                
                if (mode == GymLinkerItem.LinkerMode.LINK) {
                    target.handleLinkerLink(ctx);
                } else {
                    target.handleLinkerUnlink(ctx);
                }
            }
        }
        
        // Reached on both sides, so the client also cancels. The block's own use action never runs
        // when a linker is aimed at an interactable block.
        return true; // Always cancel to prevent interaction
    }
    
    private static void addToLinkerBuffer(class_1799 stack, class_1937 level, class_2338 pos) {
        class_2487 tag = stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
        // Type 10 is the NBT compound type, so the list is read as compound entries.
        class_2499 list = tag.method_10554("Buffer", 10);
        
        String dimension = level.method_27983().method_29177().toString();
        
        // Check if this position is already in buffer (any mode)
        for (int i = 0; i < list.size(); i++) {
            class_2487 compound = list.method_10602(i);
            String posDimension = compound.method_10558("Dimension");
            
            if (compound.method_10537("Pos") == pos.method_10063()) {
                // If position has a dimension saved, it must match
                if (!posDimension.isEmpty() && !dimension.equals(posDimension)) {
                    continue;
                }
                
                // Same position and (no dimension check or matching dimension)
                // Already in buffer, just ensure it has the correct dimension saved
                if (posDimension.isEmpty()) {
                    compound.method_10582("Dimension", dimension);
                    tag.method_10566("Buffer", list);
                    stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
                }
                return; // Success - already in buffer
            }
        }
        
        // Add to buffer
        class_2487 posTag = new class_2487();
        posTag.method_10544("Pos", pos.method_10063());
        posTag.method_10582("Dimension", dimension);
        list.add(posTag);
        
        tag.method_10566("Buffer", list);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
    }
    
    /**
     * Example: a block at x 12, y 64, z -3 becomes "(12, 64, -3)".
     */
    private static String formatPos(class_2338 pos) {
        return String.format("(%d, %d, %d)", pos.method_10263(), pos.method_10264(), pos.method_10260());
    }
    
    /**
     * Handles player starting to track an entity - syncs trainer skin data.
     * 
     * When a player comes into range of a trainer entity, this syncs the skin
     * data so the player can see the correct trainer skin.
     */
    public static void onStartTrackingEntity(class_3222 player, class_1297 target) {
        // There is no side or authority check here. The skin is sent to the given player only when
        // the trainer has stored skin data that is non-empty.
        var trainer = Services.trainerEntities().fromEntity(target);
        if (trainer == null) {
            return; // Not a trainer entity
        }
        
        // Check if entity has skin data to sync
        if (!Services.trainerSkin().hasSkinData(trainer)) {
            return; // No skin data on this entity
        }
        
        // Get skin data for the trainer
        TrainerSkinData skinData = Services.trainerSkin().getSkinData(trainer);
        if (skinData == null || skinData.isEmpty()) {
            return; // No valid skin data
        }
        
        // Sync skin data to player
        SkinSyncHelper.syncToPlayer(player, trainer.asMob(), skinData);
        
        Constants.LOG.debug("Sent skin data to player {} for trainer {}: provider={}, status={}",
            player.method_5477().getString(), target.method_5628(),
            skinData.spec().providerId(), skinData.status());
    }
    
    /**
     * Handles player right-clicking a trainer entity to start a battle.
     * 
     * Managed trainers are validated against their spawner's battle config. If
     * eligibility fails, the rules screen shows the requirements not met; if it
     * passes, the team preview is shown or the battle is started.
     * Template trainers are handled by handleTemplateBattleInteraction.
     * 
     * @return true if event should be cancelled, false otherwise
     */
    public static boolean onEntityInteractForBattle(class_1657 player, class_1297 target,
                                                   class_1268 hand, class_1937 level) {
        // Only handle main hand interactions
        if (hand != class_1268.field_5808) {
            // The interaction is raised once per hand. Answering only the main hand keeps a single
            // click from being handled twice.
            return false; // Pass through off-hand interactions
        }
        
        // Resolve the trainer entity
        var trainer = Services.trainerEntities().fromEntity(target);
        if (trainer == null) {
            return false; // Not a trainer entity
        }
        
        String trainerId = trainer.getTrainerId();
        if (trainerId == null) {
            return false; // Trainer ID not set
        }
        
        // Non-managed IDs are template trainers
        if (!CommonCobblemonEvents.isManagedTrainerFormat(trainerId)) {
            // Any ID not in the managed format is treated as a template ID and must parse as a
            // resource identifier. An ID that does not parse lets the click through.
            class_2960 trainerIdentifier = class_2960.method_12829(trainerId);
            if (trainerIdentifier == null) {
                return false; // Invalid identifier format
            }
            
            if (level.field_9236) {
                // The client cancels without doing anything else; the server makes every decision.
                return true;
            }
            if (player instanceof class_3222 serverPlayer) {
                return handleTemplateBattleInteraction(serverPlayer, trainer, trainerIdentifier);
            }
            return false;
        }
        
        Constants.LOG.debug("[ELIGIBILITY] Checking trainer: {}", trainerId);
        
        // Parse spawner position from trainer ID
        class_2338 spawnerPos = CommonCobblemonEvents.parseSpawnerPosition(trainerId);
        if (spawnerPos == null) {
            Constants.LOG.warn("[ELIGIBILITY] Failed to parse spawner position from: {}", trainerId);
            return false; // Invalid trainer ID format
        }
        
        // Get spawner block entity
        class_2586 blockEntity = level.method_8321(spawnerPos);
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            // Client side only cancels the interaction
            if (level.field_9236) {
                // Same as for templates: the client only cancels, and the server validates.
                return true;
            }
            if (!(player instanceof class_3222 serverPlayer)) {
                return false;
            }
            if (!DeploymentPolicy.requireWorldAuthority(serverPlayer)) {
                return true;
            }

            // A trainer the spawner does not own must never fight; despawn it instead.
            if (!spawner.ownsTrainer(trainerId, trainer.getUuid())) {
                Constants.LOG.info("[Orphan] Interacted trainer {} not owned by spawner at {} - despawning instead of battle", trainerId, spawnerPos);
                TrainerEntityRef orphanRef = trainer;
                String orphanId = trainerId;
                // Cleanup is queued on the server executor instead of running inside the
                // interaction handler.
                level.method_8503().execute(() ->
                        TrainerLifecycle.cleanupOrphan((class_3218) level, orphanId, orphanRef, spawner));
                return true;
            }
            
            // Get battle config and validate
            GymBattleConfig config = spawner.getBattleConfig();
            GymEligibilityValidator.ValidationResult validation = 
                GymEligibilityValidator.validateBattle(serverPlayer, config, spawner.getSavedParty());
            
            // Extract trainer name
            String trainerName = spawner.hasCustomTrainerName() ? spawner.getCustomTrainerName() : "";
            
            if (validation.passed()) {
                // Player is eligible - proceed with battle
                Constants.LOG.debug("[ELIGIBILITY] Player {} passed validation for trainer {}", 
                    player.method_5477().getString(), trainerId);
                
                // If team preview is enabled, show preview screen first
                if (config.teamPreview()) {
                    // Record this preview so the player can only challenge this exact trainer
                    PreviewedChallenges.record(serverPlayer.method_5667(), trainer.getUuid(), trainerId,
                                                spawnerPos, serverPlayer.method_51469().method_27983().method_29177());
                    // The preview is recorded before the screen opens, so the later Continue can
                    // only start a battle against this trainer entity, at this spawner, in this
                    // dimension.
                    Services.network().sendToPlayer(serverPlayer,
                        OpenGymRulesScreenPacket.create(spawnerPos, config, spawner.isOwner(serverPlayer), true, List.of(), trainerName,
                            spawner.buildTeamPreview(config)));
                    // Battle will start when player clicks Continue in preview screen
                    return true;
                }
                
                // These copies are used by the lambda. The battle starts on the server executor,
                // and a failure is reported on the action bar after this method has already
                // returned true.
                TrainerEntityRef finalRef = trainer;
                String finalTrainerId = trainerId;
                GymTrainerSpawnerBlockEntity finalSpawner = spawner;
                // Start the battle on the server executor
                level.method_8503().execute(() -> {
                    boolean started = Services.trainerBattle().startManagedTrainerBattle(
                        serverPlayer, finalRef, finalTrainerId, finalSpawner);
                    if (!started) {
                        serverPlayer.method_7353(
                            class_2561.method_43471("message.brecher_trainers.battle_start_failed"),
                            true
                        );
                    }
                });
                return true;
            } else {
                // Player failed validation - open screen showing failures
                Constants.LOG.info("[ELIGIBILITY] Player {} failed validation for trainer {}", 
                    player.method_5477().getString(), trainerId);
                
                serverPlayer.method_7353(
                    class_2561.method_43471("actionbar.brecher_trainers.eligibility_failed"),
                    true
                );
                
                // Send validation screen packet to show what's missing
                Services.network().sendToPlayer(
                    serverPlayer,
                    OpenGymRulesScreenPacket.create(spawnerPos, config, false, false,
                                                    validation.failureReasons().stream()
                                                        .map(class_2561::getString)
                                                        .toList(),
                                                    trainerName,
                                                    spawner.buildTeamPreview(config))
                );
                
                return true; // Cancel vanilla interaction
            }
        } else {
            // When no spawner block entity is found, the click is not cancelled and the player is
            // told the spawner link is lost.
            if (!level.field_9236 && player instanceof class_3222 serverPlayer) {
                serverPlayer.method_7353(
                    class_2561.method_43471("actionbar.brecher_trainers.spawner_connection_lost"),
                    true
                );
            }
            Constants.LOG.warn("[ELIGIBILITY] Spawner missing at {} for trainer {}", spawnerPos, trainerId);
            return false; // Allow normal interaction as fallback
        }
    }
    
    /**
     * Handles interaction with template trainer entities.
     * 
     * @param player The interacting player
     * @param trainer The trainer entity
     * @param templateId The template ID from the trainer's data
     * @return true if event should be cancelled (always true for trainer entities)
     */
    private static boolean handleTemplateBattleInteraction(
            class_3222 player,
            TrainerEntityRef trainer,
            class_2960 templateId) {
        if (!DeploymentPolicy.requireWorldAuthority(player)) return true;
        TrainerRoster installedRoster = Services.trainerRegistry().get(templateId.toString());
        // A template battle needs both an installed native roster and a non-empty template
        // registry entry. Anything else is reported as a failed start.
        if (installedRoster instanceof NativeTrainerRoster nativeRoster
                && !TrainerTemplateRegistry.get(templateId).isEmpty()) {
            GymEligibilityValidator.ValidationResult validation = GymEligibilityValidator.validateBattle(
                    player, nativeRoster.battleConfig(), nativeRoster.pokemon());
            if (!validation.passed()) {
                player.method_7353(class_2561.method_43471("actionbar.brecher_trainers.eligibility_failed"), true);
                // Each failure reason is sent as its own error message, unlike the managed path,
                // which opens the rules screen.
                validation.failureReasons().forEach(reason -> MessageHelper.sendError(player, reason));
                return true;
            }
            // Start the battle on the server executor
            player.method_5682().execute(() -> {
                if (!Services.trainerBattle().startTemplateBattle(player, trainer, templateId.toString())) {
                    player.method_7353(class_2561.method_43471("message.brecher_trainers.battle_start_failed"), true);
                }
            });
            return true;
        }

        Constants.LOG.warn("Player {} interacted with unavailable trainer template {}",
                player.method_5477().getString(), templateId);
        MessageHelper.sendError(player, "message.brecher_trainers.battle_start_failed");
        return true;
    }
}
