/*
 * Cleanup routines for gym and standalone trainers. Each combines some of three steps: updating
 * the spawner's linkage and state, unregistering the roster ID from Services.trainerRegistry(),
 * and discarding the entity. spawner.ownsTrainer(id, uuid) decides whether an entity is the
 * spawner's current trainer, and a stale entity that shares its roster ID with the spawner's live
 * replacement must not erase that roster. Registry failures are caught and logged, so the later
 * spawner and entity steps still run.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.platform.Services;

import org.jetbrains.annotations.Nullable;

/**
 * Central trainer-entity lifecycle rules: how a specific trainer entity or
 * registry roster entry is removed.
 */
public final class TrainerLifecycle {
    private TrainerLifecycle() {}

    /** Removes a defeated gym trainer and, if allowed, its roster entry. */
    public static void cleanupOnGymDefeat(class_3218 serverLevel, @Nullable String trainerId,
            @Nullable TrainerEntityRef trainerEntity, boolean rosterMayBeRemoved) {
        // A null ID returns at once, so the entity is not discarded either.
        if (trainerId == null) {
            return;
        }
        // The caller decides rosterMayBeRemoved; false keeps a roster that a replacement trainer
        // now uses.
        if (rosterMayBeRemoved) {
            try {
                Services.trainerRegistry().unregister(trainerId);
                Constants.LOG.info("Unregistered gym trainer {}", trainerId);
            } catch (Exception e) {
                Constants.LOG.warn("Failed to unregister gym trainer {}", trainerId, e);
            }
        } else {
            Constants.LOG.debug("Preserved roster {} because the spawner now owns a replacement trainer", trainerId);
        }
        // Unregister runs before discard and failures only log, so the entity is removed either
        // way.
        if (trainerEntity != null && !trainerEntity.isEntityRemoved()) {
            trainerEntity.discardEntity();
            Constants.LOG.info("Removed defeated gym trainer entity");
        }
    }

    /** Cleans up a gym trainer after any battle completion that did not produce a defeat. */
    public static void cleanupOnGymBattleEnd(class_3218 serverLevel, @Nullable String trainerId,
            @Nullable TrainerEntityRef trainerEntity, boolean rosterMayBeRemoved) {
        // Same steps as cleanupOnGymDefeat, with only the log messages differing; spawner state is
        // not touched here.
        if (trainerId == null) {
            return;
        }
        if (rosterMayBeRemoved) {
            try {
                Services.trainerRegistry().unregister(trainerId);
                Constants.LOG.info("Unregistered gym trainer {} after battle end without defeat", trainerId);
            } catch (Exception e) {
                Constants.LOG.warn("Failed to unregister gym trainer {}", trainerId, e);
            }
        } else {
            Constants.LOG.debug("Preserved roster {} because the spawner now owns a replacement trainer", trainerId);
        }
        if (trainerEntity != null && !trainerEntity.isEntityRemoved()) {
            trainerEntity.discardEntity();
            Constants.LOG.info("Removed gym trainer entity after a battle it did not lose");
        }
    }

    /** Standalone defeat: marks the owning spawner defeated and removes its trainer; stale trainers are treated as orphans. */
    public static void cleanupOnStandaloneDefeat(class_3218 serverLevel, @Nullable String trainerId,
            TrainerEntityRef trainerEntity, GymTrainerSpawnerBlockEntity spawner) {
        // Trainer ID, entity and spawner are all required; if any is missing, nothing happens.
        if (trainerId == null || trainerEntity == null || spawner == null) {
            return;
        }
        if (!spawner.ownsTrainer(trainerId, trainerEntity.getUuid())) {
            // A stale/orphan trainer must never take over the spawner,
            // even when two trainers share the same ID.
            Constants.LOG.debug(
                "Standalone victory belongs to stale trainer {} ({}) at {}; preserving current trainer {} ({})",
                trainerId, trainerEntity.getUuid(), spawner.method_11016(),
                spawner.getLinkedTrainerId(), spawner.getLinkedTrainerMobUUID());
            // Orphan cleanup also stops the stale trainer's battle and keeps a roster whose ID the
            // spawner still links.
            cleanupOrphan(serverLevel, trainerId, trainerEntity, spawner);
            return;
        }
        // Cooldown, defeated flag and linkage are set before the registry call, so a failed
        // unregister still leaves the spawner marked defeated.
        spawner.startStandaloneCooldown();
        spawner.setTrainerDefeated(true);
        spawner.clearLinkedTrainerAfterDefeat();
        try {
            Services.trainerRegistry().unregister(trainerId);
        } catch (Exception e) {
            Constants.LOG.error("Failed to unregister standalone trainer: {}", trainerId, e);
        }
        if (!trainerEntity.isEntityRemoved()) {
            trainerEntity.discardEntity();
        }
        Constants.LOG.info("Cleaned up standalone trainer: {}", trainerId);
    }

    /**
     * Cleans up when a trainer entity is killed.
     * Gym spawners keep their cooldown/defeated state.
     */
    public static void cleanupOnKill(class_3218 serverLevel, @Nullable String trainerId,
            @Nullable GymTrainerSpawnerBlockEntity spawner, @Nullable UUID killedTrainerUuid) {
        if (trainerId == null) {
            return;
        }
        // Ownership is checked against the killed entity's UUID; a null spawner counts as not
        // owned.
        boolean killedTrainerOwnedBySpawner = spawner != null
            && spawner.ownsTrainer(trainerId, killedTrainerUuid);
        if (killedTrainerOwnedBySpawner) {
            // Only the linkage is cleared; the defeated flag and cooldown are kept, unlike in
            // cleanupForReset.
            spawner.setLinkedTrainerId(null);
            spawner.setLinkedTrainerMobUUID(null);
            Constants.LOG.info("Cleared trainer linkage - spawner can spawn a new trainer, but is NOT marked as completed");
        } else if (spawner != null) {
            Constants.LOG.debug(
                "Killed trainer {} is not owned by spawner at {} (orphan/stale) - leaving spawner linkage intact",
                trainerId, spawner.method_11016());
        }
        // The killed trainer may be stale while a live replacement reuses its roster ID.
        // Never let a stale death erase that roster.
        boolean replacementUsesSameId = spawner != null && !killedTrainerOwnedBySpawner
            && trainerId.equals(spawner.getLinkedTrainerId());
        // Example: the spawner links ID X to entity B, and entity A with ID X dies. A is not owned
        // but its ID matches, so roster X is kept. With no spawner, or with a different linked ID,
        // X is unregistered.
        if (!replacementUsesSameId) {
            try {
                // Checking first means a roster that is already gone is only logged at debug level
                // instead of being unregistered.
                if (Services.trainerRegistry().isRegistered(trainerId)) {
                    Services.trainerRegistry().unregister(trainerId);
                    Constants.LOG.info("Unregistered gym trainer {}", trainerId);
                } else {
                    Constants.LOG.debug("Trainer {} was not in registry (expected after world reload)", trainerId);
                }
            } catch (Exception e) {
                Constants.LOG.warn("Failed to unregister trainer {}", trainerId, e);
            }
        }
    }

    /** Removes an orphan trainer without affecting an owning spawner. */
    public static void cleanupOrphan(class_3218 serverLevel, @Nullable String trainerId,
            TrainerEntityRef orphan, @Nullable GymTrainerSpawnerBlockEntity ownerSpawner) {
        // The orphan's battle is stopped first, before its roster or entity is removed.
        Services.trainerBattle().stopBattleForTrainer(orphan);
        if (trainerId != null) {
            // The roster is preserved only when the spawner links this ID to a different entity
            // than the orphan.
            boolean replacementUsesSameId = ownerSpawner != null
                && trainerId.equals(ownerSpawner.getLinkedTrainerId())
                && !ownerSpawner.ownsTrainer(trainerId, orphan.getUuid());
            if (!replacementUsesSameId) {
                try {
                    Services.trainerRegistry().unregister(trainerId);
                } catch (Exception e) {
                    Constants.LOG.warn("Failed to unregister orphan trainer {}", trainerId, e);
                }
            } else {
                Constants.LOG.debug(
                    "Preserved roster {} because the spawner now owns a same-id replacement trainer", trainerId);
            }
        }
        if (!orphan.isEntityRemoved()) {
            orphan.discardEntity();
        }
    }

    /** Spawner reset: unlike kill cleanup, this also clears the defeated state. */
    public static void cleanupForReset(class_3218 serverLevel, class_2338 spawnerPos,
            GymTrainerSpawnerBlockEntity spawner, @Nullable TrainerEntityRef linkedTrainer) {
        if (spawner == null) {
            return;
        }
        if (linkedTrainer != null) {
            // Only an owned entity has its battle stopped and is discarded; a stale one stays in
            // the world, but the linkage is still cleared below.
            if (spawner.ownsTrainer(linkedTrainer.getTrainerId(), linkedTrainer.getUuid())) {
                Services.trainerBattle().stopBattleForTrainer(linkedTrainer);
                if (!linkedTrainer.isEntityRemoved()) {
                    linkedTrainer.discardEntity();
                }
            } else {
                Constants.LOG.warn(
                    "Spawner reset at {} resolved stale trainer {} ({}); clearing linkage without discarding that entity",
                    spawnerPos, linkedTrainer.getTrainerId(), linkedTrainer.getUuid());
            }
        }
        // Unregisters the ID stored on the spawner, not the entity's ID, and ignores failures so
        // the reset always completes.
        if (spawner.getLinkedTrainerId() != null) {
            try {
                Services.trainerRegistry().unregister(spawner.getLinkedTrainerId());
            } catch (Exception ignored) {
            }
        }
        spawner.setLinkedTrainerId(null);
        spawner.setLinkedTrainerMobUUID(null);
        // Unlike cleanupOnKill, the defeated flag is reset to false here.
        spawner.setTrainerDefeated(false);
    }
}
