package net.galvalor.brecher_trainers.trainer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.platform.Services;

import org.jetbrains.annotations.Nullable;

/**
 * Trainer lifecycle and cleanup helpers; they keep roster registration,
 * linkage, discard, and spawner state in step.
 */
public final class TrainerLifecycle {
    private TrainerLifecycle() {}

    /**
     * Gym-mode defeat: unregister the roster entry and discard the defeated mob.
     * {@code unregisterRoster=false} preserves the roster.
     */
    public static void cleanupOnGymDefeat(ServerLevel level, @Nullable String trainerId,
                                          @Nullable TrainerEntityRef mob, boolean unregisterRoster) {
        // Without a trainer id nothing happens, and the mob is not discarded either.
        if (trainerId == null) {
            return;
        }
        // An unregister failure is only logged, and the mob is still discarded.
        if (unregisterRoster) {
            try {
                Services.trainerRegistry().unregister(trainerId);
                Constants.LOG.info("Unregistered gym trainer {}", trainerId);
            } catch (Exception e) {
                Constants.LOG.warn("Failed to unregister gym trainer {}", trainerId, e);
            }
        } else {
            Constants.LOG.debug("Preserved roster {} because the spawner now owns a replacement trainer", trainerId);
        }
        if (mob != null && !mob.isEntityRemoved()) {
            mob.discardEntity();
            Constants.LOG.info("Removed defeated gym trainer entity");
        }
    }

    /**
     * Gym-mode battle end without a defeat: unregister the roster entry and
     * discard the mob. {@code unregisterRoster=false} preserves the roster.
     */
    public static void cleanupOnGymBattleEnd(ServerLevel level, @Nullable String trainerId,
                                             @Nullable TrainerEntityRef mob, boolean unregisterRoster) {
        // Without a trainer id nothing happens, and the mob is not discarded either.
        if (trainerId == null) {
            return;
        }
        if (unregisterRoster) {
            try {
                Services.trainerRegistry().unregister(trainerId);
                Constants.LOG.info("Unregistered gym trainer {} after battle end without defeat", trainerId);
            } catch (Exception e) {
                Constants.LOG.warn("Failed to unregister gym trainer {}", trainerId, e);
            }
        } else {
            Constants.LOG.debug("Preserved roster {} because the spawner now owns a replacement trainer", trainerId);
        }
        if (mob != null && !mob.isEntityRemoved()) {
            mob.discardEntity();
            Constants.LOG.info("Removed gym trainer entity after a battle it did not lose");
        }
    }

    /**
     * Standalone-mode defeat: start the post-defeat cooldown, mark the
     * spawner defeated, unregister, and discard. When the defeat belongs to a
     * trainer the spawner no longer owns, orphan cleanup is applied instead.
     */
    public static void cleanupOnStandaloneDefeat(ServerLevel level, @Nullable String trainerId,
                                                 TrainerEntityRef mob, GymTrainerSpawnerBlockEntity spawner) {
        if (trainerId == null || mob == null || spawner == null) {
            return;
        }

        // The spawner may already have spawned a replacement. Checking both id and UUID keeps a
        // stale victory from starting the cooldown or marking the current trainer defeated.
        if (!spawner.ownsTrainer(trainerId, mob.getUuid())) {
            Constants.LOG.debug(
                "Standalone victory belongs to stale trainer {} ({}) at {}; preserving current trainer {} ({})",
                trainerId,
                mob.getUuid(),
                spawner.getBlockPos(),
                spawner.getLinkedTrainerId(),
                spawner.getLinkedTrainerMobUUID());
            cleanupOrphan(level, trainerId, mob, spawner);
            return;
        }

        // Spawner state is updated before the registry call, so it stays consistent even when
        // unregistering throws.
        spawner.startStandaloneCooldown();
        spawner.setTrainerDefeated(true);
        spawner.clearLinkedTrainerAfterDefeat();

        try {
            Services.trainerRegistry().unregister(trainerId);
        } catch (Exception e) {
            Constants.LOG.error("Failed to unregister standalone trainer: {}", trainerId, e);
        }

        if (!mob.isEntityRemoved()) {
            mob.discardEntity();
        }

        Constants.LOG.info("Cleaned up standalone trainer: {}", trainerId);
    }

    /**
     * Live-entity death: clear spawner linkage (owned trainers only, so another
     * trainer using the same spawner is untouched) and unregister the roster
     * entry unless the spawner's current trainer uses the same id.
     */
    public static void cleanupOnKill(ServerLevel level, @Nullable String trainerId,
                                     @Nullable GymTrainerSpawnerBlockEntity spawner, @Nullable UUID trainerUuid) {
        if (trainerId == null) {
            return;
        }
        // Linkage is cleared only for the trainer the spawner owns by id and UUID. A stale kill
        // leaves a newer trainer's linkage alone.
        boolean owned = spawner != null
            && spawner.ownsTrainer(trainerId, trainerUuid);
        if (owned) {
            spawner.setLinkedTrainerId(null);
            spawner.setLinkedTrainerMobUUID(null);
            // The defeated flag is left untouched, so a kill never counts as completing the
            // spawner.
            Constants.LOG.info("Cleared trainer linkage - spawner can spawn a new trainer, but is NOT marked as completed");
        } else if (spawner != null) {
            Constants.LOG.debug("Killed trainer {} is not owned by spawner at {} (orphan/stale) - leaving spawner linkage intact",
                trainerId, spawner.getBlockPos());
        }

        // When a different trainer now linked to this spawner has the same id, unregistering would
        // remove the replacement's roster entry, so it is skipped.
        boolean replacementUsesSameId = spawner != null && !owned
            && trainerId.equals(spawner.getLinkedTrainerId());
        if (!replacementUsesSameId) {
            // Check if trainer is in registry before trying to unregister
            // (cleared during world reload - this is normal)
            try {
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

    /**
     * Remove an orphan trainer entity without counting it as a defeat: never
     * touches spawner state or defeated flags.
     */
    public static void cleanupOrphan(ServerLevel level, @Nullable String trainerId,
                                     TrainerEntityRef trainer, @Nullable GymTrainerSpawnerBlockEntity spawner) {
        // The battle is stopped first, before the roster entry and entity are removed.
        Services.trainerBattle().stopBattleForTrainer(trainer);

        if (trainerId != null) {
            // The roster is kept only when the spawner links this id to some other entity. If the
            // spawner owns this exact trainer, or links nothing, the id is unregistered.
            boolean replacementUsesSameId = spawner != null
                && trainerId.equals(spawner.getLinkedTrainerId())
                && !spawner.ownsTrainer(trainerId, trainer.getUuid());
            if (!replacementUsesSameId) {
                try {
                    Services.trainerRegistry().unregister(trainerId);
                } catch (Exception e) {
                    Constants.LOG.warn("Failed to unregister orphan trainer {}", trainerId, e);
                }
            } else {
                Constants.LOG.debug("Preserved roster {} because the spawner now owns a same-id replacement trainer", trainerId);
            }
        }

        if (!trainer.isEntityRemoved()) {
            trainer.discardEntity();
        }
    }

    /**
     * Spawner reset: stop the battle and discard the entity when the spawner
     * owns it, unregister the linked roster entry, and clear the linkage and
     * the defeated flag.
     */
    public static void cleanupForReset(ServerLevel level, BlockPos pos,
                                       GymTrainerSpawnerBlockEntity spawner,
                                       @Nullable TrainerEntityRef trainer) {
        if (spawner == null) {
            return;
        }

        if (trainer != null) {
            // Only the owned trainer has its battle stopped and its entity discarded. A stale
            // entity is left in the world, although the linkage below is still cleared.
            if (spawner.ownsTrainer(trainer.getTrainerId(), trainer.getUuid())) {
                Services.trainerBattle().stopBattleForTrainer(trainer);
                if (!trainer.isEntityRemoved()) {
                    trainer.discardEntity();
                }
            } else {
                Constants.LOG.warn(
                    "Spawner reset at {} resolved stale trainer {} ({}); clearing linkage without discarding that entity",
                    pos,
                    trainer.getTrainerId(),
                    trainer.getUuid());
            }
        }

        // The spawner's linked id is unregistered, not the resolved trainer's id. This also runs
        // when no trainer entity was found.
        if (spawner.getLinkedTrainerId() != null) {
            try {
                Services.trainerRegistry().unregister(spawner.getLinkedTrainerId());
            } catch (Exception ignored) {
                // Registry cleanup is best-effort during reset.
            }
        }

        spawner.setLinkedTrainerId(null);
        spawner.setLinkedTrainerMobUUID(null);
        // Unlike kill cleanup, a reset also clears the defeated flag.
        spawner.setTrainerDefeated(false);
    }
}
