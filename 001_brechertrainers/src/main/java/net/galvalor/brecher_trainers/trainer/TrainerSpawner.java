package net.galvalor.brecher_trainers.trainer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.util.MessageHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Spawns standalone trainer NPCs at spawner positions.
 */
public class TrainerSpawner {

    /**
     * Persistent entity data key holding the position of the standalone
     * spawner that owns this live trainer.
     */
    public static final String NBT_STANDALONE_SPAWNER_POS = "BrecherTrainersStandaloneSpawnerPos";

    /**
     * Mark an Entity as belonging to a specific standalone spawner position.
     */
    public static void setSpawnerPosition(TrainerEntityRef ref, BlockPos spawnerPos) {
        // Stored as BlockPos.asLong and read back with BlockPos.of, so both sides must use the
        // same packing.
        Services.platform().getEntityPersistentData(ref)
                .putLong(NBT_STANDALONE_SPAWNER_POS, spawnerPos.asLong());
    }

    /**
     * Read the standalone spawner position from a trainer NPC entity.
     *
     * @return The spawner position, or null if not set
     */
    @Nullable
    public static BlockPos getSpawnerPosition(TrainerEntityRef ref) {
        CompoundTag data = Services.platform().getEntityPersistentData(ref);
        // An absent key means the entity has no standalone spawner. A stored origin position still
        // returns a non-null BlockPos.
        if (!data.contains(NBT_STANDALONE_SPAWNER_POS)) {
            return null;
        }
        return BlockPos.of(data.getLong(NBT_STANDALONE_SPAWNER_POS));
    }

    /**
     * Spawn a standalone trainer NPC at the specified position.
     *
     * @param level The server level
     * @param spawnPos The position to spawn the trainer
     * @param homePos The position the trainer should stay near
     * @param spawner The trainer spawner block entity
     * @param player The player triggering the spawn
     * @return The spawned trainer entity handle, or null on failure
     */
    @Nullable
    public static TrainerEntityRef spawnStandaloneTrainer(ServerLevel level, BlockPos spawnPos,
                                                           BlockPos homePos,
                                                           GymTrainerSpawnerBlockEntity spawner,
                                                           ServerPlayer player) {
        // Rejects the spawn when this side is not the world authority, or when player and spawner
        // are in different levels. It also rejects a spawner that is removed, unloaded, or no
        // longer the block entity at its position, and one without cooldown support. No message
        // goes to the player.
        if (!DeploymentPolicy.isWorldAuthority()
                || player.serverLevel() != level
                || spawner.getLevel() != level
                || spawner.isRemoved()
                || !level.isLoaded(spawner.getBlockPos())
                || level.getBlockEntity(spawner.getBlockPos()) != spawner
                || !spawner.supportsCooldown()) {
            Constants.LOG.warn("Rejected standalone trainer spawn from stale, incompatible, or non-authoritative spawner at {}",
                    spawner.getBlockPos());
            return null;
        }

        // Reserve the spawner before registering a roster or creating an
        // entity; the reservation is always released in the finally block.
        if (!spawner.tryReserveSpawn()) {
            // Returns before the try, so the finally block never clears a reservation held by
            // another spawn in progress.
            return null;
        }
        // These start empty and are filled as each step succeeds. The finally block uses them to
        // undo exactly what was done.
        String trainerId = null;
        TrainerEntityRef trainer = null;
        boolean spawnCompleted = false;
        try {
            // Standalone trainers require a saved team
            if (!spawner.hasSavedParty()) {
                MessageHelper.sendError(player, "error.brecher_trainers.no_saved_team");
                // Returning inside the try still runs finally. With trainerId null, cleanup only
                // releases the reservation.
                return null;
            }

            // Extract values from spawner
            GymBattleConfig config = spawner.getBattleConfig();
            List<TrainerPokemon> mirrorTeam = spawner.getSavedParty();
            Constants.LOG.info("Using saved party for standalone spawner at {}", spawner.getBlockPos());

            // Generate unique trainer ID
            trainerId = TrainerSpawnHelper.generateTrainerId("standalone_trainer", spawner.getBlockPos());

            // Determine display name
            String trainerDisplayName = TrainerSpawnHelper.determineDisplayName(
                    spawner.hasCustomTrainerName(),
                    spawner.getCustomTrainerName(),
                    player
            );

            // Build team config and create team
            var teamConfig = TrainerSpawnHelper.buildTeamConfig(config);
            // From here on the roster is registered, and any failure must unregister trainerId.
            // The finally block handles that.
            TrainerSpawnHelper.createAndRegisterTeam(trainerId, trainerDisplayName, teamConfig, mirrorTeam);

            Constants.LOG.info("Registered standalone trainer: {}", trainerId);

            // Create the trainer entity
            trainer = TrainerSpawnHelper.createTrainerEntity(level, player);
            if (trainer == null) {
                return null;
            }

            // Configure entity
            var ctx = new TrainerSpawnHelper.SpawnContext(
                    level, spawnPos, homePos, trainerId, trainerDisplayName, player
            );
            // Entity data, spawner position and recovery data are all written before
            // addFreshEntity, so the entity enters the world with them already set.
            TrainerSpawnHelper.configureMob(trainer, ctx, true);

            // Mark as standalone spawner trainer
            setSpawnerPosition(trainer, spawner.getBlockPos());
            // Save recovery data, including the spawner position
            GymTrainerSpawner.saveRecoveryData(trainer, mirrorTeam, trainerDisplayName, config, spawner.getBlockPos());

            // Spawn into the world
            if (!level.addFreshEntity(trainer.asMob())) {
                Constants.LOG.error("Server rejected standalone trainer entity {}", trainerId);
                MessageHelper.sendError(player, "error.brecher_trainers.spawn_failed");
                return null;
            }
            // Link the trainer only after the entity is accepted into the world.
            spawner.setLinkedTrainerId(trainerId);
            spawner.setLinkedTrainerMobUUID(trainer.getUuid());
            spawner.setTrainerDefeated(false);

            SkinAssignmentCoordinator.applySpawnerToTrainer(level, spawner, trainer, player);

            Constants.LOG.info("Spawned standalone trainer {} at {} for player {}",
                    trainerId, spawnPos, player.getName().getString());

            // Notify player
            TrainerSpawnHelper.sendAppearanceMessage(player,
                    spawner.hasCustomTrainerName() ? spawner.getCustomTrainerName() : null);

            // Set as the last step before returning. Any exception or early return before it
            // leaves the attempt marked failed.
            spawnCompleted = true;
            return trainer;

        } catch (Exception e) {
            Constants.LOG.error("Failed to spawn standalone trainer", e);
            MessageHelper.sendError(player, "error.brecher_trainers.spawn_failed");
            return null;
        } finally {
            if (!spawnCompleted) {
                // Clears the spawner's link only if it points at this attempt's id and UUID. A
                // failure before linking leaves any link the spawner already held untouched.
                if (trainerId != null
                        && trainer != null
                        && spawner.ownsTrainer(trainerId, trainer.getUuid())) {
                    spawner.clearActiveTrainer();
                }
                TrainerSpawnHelper.cleanupFailedSpawn(trainerId, trainer);
            }
            // Runs on every path after a successful tryReserveSpawn.
            spawner.clearSpawnReservation();
        }
    }

}
