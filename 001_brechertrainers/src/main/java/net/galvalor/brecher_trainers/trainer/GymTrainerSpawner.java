/*
 * Runs gym trainer spawners. It copies a player's party into a spawner as its mirror team. Later
 * it checks that a challenger may fight, spawns a trainer entity with that team, or starts a
 * battle with a trainer the player previewed. spawnGymTrainer rechecks that the spawner and any
 * linked controller are still live, then reserves the spawner. It registers the team before
 * creating the entity and writes recovery data to the entity before adding it to the level. A
 * finally block undoes partial work and always releases the reservation. The NBT keys and schema
 * version written by saveRecoveryData are what readRecoverySchemaVersion validates when the entity
 * is read back.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.battle.GymEligibilityValidator;
import net.galvalor.brecher_trainers.block.AbstractGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.GymTrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;
import net.galvalor.brecher_trainers.util.MessageHelper;
import net.galvalor.brecher_trainers.util.ModGson;
import net.galvalor.brecher_trainers.util.SpawnerInfoDisplay;

public class GymTrainerSpawner {
    
    // NBT keys for recovery data stored on the trainer entity
    public static final String NBT_TEAM_JSON = "brecher_trainers_team_json";
    public static final String NBT_DISPLAY_NAME = "brecher_trainers_display_name";
    public static final String NBT_FORMAT = "brecher_trainers_format";
    public static final String NBT_SPAWNER_POS = "brecher_trainers_spawner_pos";
    public static final String NBT_BAG_ITEMS_JSON = "brecher_trainers_bag_items";
    public static final String NBT_BATTLE_CONFIG = "brecher_trainers_battle_config";
    public static final String NBT_SCHEMA_VERSION = "brecher_trainers_schema_version";
    /**
     * Version written by saveRecoveryData; readRecoverySchemaVersion rejects anything above it,
     * and at this version it requires the battle config compound.
     */
    public static final int CURRENT_SCHEMA_VERSION = 2;

    /** Whether this block can be the target of a gym challenge packet. */
    public static boolean isChallengePacketTarget(BlockState state) {
        // Only the trainer spawner block qualifies, so other blocks never accept a challenge
        // packet.
        return state.getBlock() instanceof GymTrainerSpawnerBlock;
    }

    /**
     * Guard checks run in order: an active trainer, then a defeated trainer, then no saved party,
     * then eligibility against the saved party. The first failure shows its message and returns
     * before any spawn work.
     */
    public static void attemptBattle(ServerPlayer player, ServerLevel level, BlockPos blockPos, GymTrainerSpawnerBlockEntity spawner) {
        // Check if we already have a trainer
        if (spawner.hasActiveTrainer()) {
            player.displayClientMessage(Component.translatable("message.brecher_trainers.gym_challenge.active"), true);
            return;
        }
        
        if (spawner.isTrainerDefeated()) {
            player.displayClientMessage(Component.translatable("actionbar.brecher_trainers.trainer_defeated"), true);
            return;
        }
        
        if (!spawner.hasSavedParty()) {
            player.displayClientMessage(Component.translatable("error.brecher_trainers.no_saved_team"), true);
            return;
        }
        
        GymBattleConfig config = spawner.getBattleConfig();
        
        // Validate player eligibility
        GymEligibilityValidator.ValidationResult validation = GymEligibilityValidator.validateBattle(player, config, spawner.getSavedParty());
        if (!validation.passed()) {
            MessageHelper.sendActionBar(player, "actionbar.brecher_trainers.eligibility_failed");
            validation.failureReasons().forEach(reason -> 
                MessageHelper.sendError(player, reason));
            return;
        }
        
        // Spawn position (3 blocks north, 1 block up)
        BlockPos spawnPos = blockPos.north(3).above();
        // For a spawner at (10, 64, 10), the trainer appears at (10, 65, 7), three blocks toward
        // negative z, and its home is (10, 65, 10).
        BlockPos homePos = blockPos.above();
        
        // Spawn the trainer
        boolean spawned = spawnGymTrainer(level, spawnPos, homePos, 
                spawner, player);
        
        // spawnGymTrainer sends its own messages for most failures, so only success is announced
        // here.
        if (spawned) {
            // Build summary for action bar
            String summary = SpawnerInfoDisplay.buildActionBarSummary(config);
            player.displayClientMessage(
                Component.translatable("actionbar.brecher_trainers.battle_started", summary),
                true
            );
        }
    }

    /**
     * Starts the trainer that was shown in the preview. The server resolves
     * that target again from the previewed spawner position and trainer UUID.
     */
    public static void challengePreviewedTrainer(ServerPlayer player, ServerLevel level,
                                          PreviewedChallenges.Pending pending) {
        PreviewedTarget target = resolvePreviewedTrainer(level, player.position(), pending);
        // Short-circuits on a null target, so a target that no longer resolves shows the same
        // failure message as a battle that would not start.
        boolean started = target != null && Services.trainerBattle().startManagedTrainerBattle(
                player, target.trainer(), pending.trainerId(), target.spawner());
        if (!started) {
            player.displayClientMessage(Component.translatable(
                "message.brecher_trainers.battle_start_failed"), true);
        }
    }

    public record PreviewedTarget(GymTrainerSpawnerBlockEntity spawner, TrainerEntityRef trainer) {}

    public static PreviewedTarget resolvePreviewedTrainer(ServerLevel level, Vec3 playerPosition,
                                                          PreviewedChallenges.Pending pending) {
        BlockPos spawnerPos = pending.spawnerPos();
        // Checking isLoaded first keeps this lookup from pulling in an unloaded chunk for a stale
        // preview.
        if (!level.isLoaded(spawnerPos)
                || !(level.getBlockEntity(spawnerPos) instanceof GymTrainerSpawnerBlockEntity spawner)) {
            return null;
        }
        Entity entity = level.getEntity(pending.trainerUuid());
        // An entity that fromEntity does not recognize gives a null reference and is treated as
        // gone.
        TrainerEntityRef trainer = entity == null ? null : Services.trainerEntities().fromEntity(entity);
        // 64.0 is a squared distance, so the trainer must be within 8 blocks of the player; at 9
        // blocks away the squared distance is 81 and the challenge is refused.
        if (trainer == null || entity.position().distanceToSqr(playerPosition) > 64.0) return null;
        return new PreviewedTarget(spawner, trainer);
    }
    
    /**
     * Copies the party only into a spawner that has none yet; an existing team is never
     * overwritten. Any exception during conversion becomes a copy-failed message and a false
     * result.
     */
    public static boolean savePartyFromPlayer(GymTrainerSpawnerBlockEntity spawner, ServerPlayer player) {
        try {
            // Check if party already saved
            if (spawner.hasSavedParty()) {
                MessageHelper.sendWarning(player, "message.brecher_trainers.team_already_saved");
                return false;
            }
            
            // Get the player's current party
            PlayerPartyStore partyStore = Cobblemon.INSTANCE.getStorage().getParty(player);
            
            // Convert party to list
            List<com.cobblemon.mod.common.pokemon.Pokemon> party = new ArrayList<>();
            partyStore.forEach(party::add);
            
            if (party.isEmpty()) {
                MessageHelper.sendError(player, "error.brecher_trainers.no_pokemon");
                return false;
            }
            
            // Convert party Pokemon to TrainerPokemon format
            List<TrainerPokemon> mirrorTeam = new ArrayList<>();
            for (com.cobblemon.mod.common.pokemon.Pokemon pokemon : party) {
                // Empty party slots are skipped, so the saved team keeps party order but has no
                // gaps.
                if (pokemon != null) {
                    TrainerPokemon trainerPokemon = convertToTrainerPokemon(pokemon);
                    mirrorTeam.add(trainerPokemon);
                }
            }
            
            // This list can be empty even after the party check above when every collected entry
            // was null.
            if (mirrorTeam.isEmpty()) {
                MessageHelper.sendError(player, "error.brecher_trainers.party_copy_failed");
                return false;
            }
            
            // Save the party to the spawner
            spawner.setSavedParty(mirrorTeam);
            
            Constants.LOG.info("Saved new party for spawner at {}", spawner.getBlockPos());
            
            // Success message
            MessageHelper.sendSuccess(player, "message.brecher_trainers.team_saved", mirrorTeam.size());
            return true;
            
        } catch (Exception e) {
            Constants.LOG.error("Failed to save party for spawner", e);
            MessageHelper.sendError(player, "error.brecher_trainers.party_copy_failed");
            return false;
        }
    }
    
    /**
     * Returns true only after the entity is in the level and linked to the spawner. Every false
     * return after the reservation runs the finally cleanup.
     */
    public static boolean spawnGymTrainer(ServerLevel level, BlockPos spawnPos, BlockPos homePos,
            GymTrainerSpawnerBlockEntity spawner, ServerPlayer player) {
        // The platform event can be queued before the trigger is turned
        // off/unloaded or a colliding physical block revokes authority.
        // Recheck at spawn time so an old callback cannot create the stage.
        if (!DeploymentPolicy.isWorldAuthority()
                || player.serverLevel() != level
                || spawner.getLevel() != level
                || spawner.isRemoved()
                || !level.isLoaded(spawner.getBlockPos())
                || level.getBlockEntity(spawner.getBlockPos()) != spawner) {
            Constants.LOG.warn("Rejected trainer spawn from stale or non-authoritative spawner at {}",
                    spawner.getBlockPos());
            return false;
        }
        // Check controller cooldown if linked
        BlockPos controllerPos = spawner.getLinkedControllerPos();
        // Without a linked controller, the cooldown and link checks are skipped entirely.
        if (controllerPos != null) {
            // Check if controller is loaded
            if (!level.isLoaded(controllerPos)) {
                MessageHelper.sendActionBarError(player, "error.brecher_trainers.gym_controller_unavailable");
                return false;
            }
            BlockEntity te = level.getBlockEntity(controllerPos);
            if (!(te instanceof GymControllerBlockEntity controller)) {
                MessageHelper.sendActionBarError(player, "error.brecher_trainers.gym_controller_unavailable");
                return false;
            }
            // Controller is the runtime source of truth when linked. A stale
            // physical link must close, not fall back to spawner state.
            GymLinkedBlock.BlockType
                expectedComponent = spawner.getLinkableBlockType();
            // Fails when the spawner has no linkable type or its link to this loaded controller
            // cannot be reconciled.
            if (expectedComponent == null || !spawner.reconcileLoadedControllerLink(expectedComponent)) {
                MessageHelper.sendActionBarError(player, "error.brecher_trainers.gym_controller_unavailable");
                return false;
            }
            if (!controller.canPlayerChallenge(player.getUUID())) {
                long remainingSeconds = controller.getRemainingCooldown(player.getUUID());
                // Formats the wait, e.g. 45 gives "45s", 125 gives "2m 5s", and 3725 gives "1h 2m"
                // with the seconds dropped.
                String message = remainingSeconds < 60L
                        ? remainingSeconds + "s"
                        : remainingSeconds < 3600L
                        ? (remainingSeconds / 60L) + "m " + (remainingSeconds % 60L) + "s"
                        : (remainingSeconds / 3600L) + "h " + ((remainingSeconds % 3600L) / 60L) + "m";
                MessageHelper.sendActionBar(player, "actionbar.brecher_trainers.gym_on_cooldown", message);
                return false;
            }
        }

        // Claim the spawn before the first fallible lookup so scheduled
        // platform callbacks and rapid clicks cannot both pass the
        // availability check.
        if (!spawner.tryReserveSpawn()) {
            // Another spawn already holds the reservation; returns without a message and without
            // touching its state.
            return false;
        }

        // The finally block reads these three: it cleans up only while spawnCompleted is false,
        // using whichever of trainerId and trainer were set.
        boolean spawnCompleted = false;
        String trainerId = null;
        TrainerEntityRef trainer = null;
        try {
            // Rechecked after reserving, because the party could have changed since the caller's
            // check.
            if (!spawner.hasSavedParty()) {
                MessageHelper.sendError(player, "error.brecher_trainers.no_saved_team");
                return false;
            }

            GymBattleConfig config = spawner.getBattleConfig();
            List<TrainerPokemon> mirrorTeam = spawner.getSavedParty();
            Constants.LOG.info("Using saved party for spawner at {}", spawner.getBlockPos());

            if (spawner.hasCustomTrainerName()) {
                MessageHelper.sendInfo(player, "message.brecher_trainers.summoning_named", spawner.getCustomTrainerName());
            } else {
                MessageHelper.sendInfo(player, "message.brecher_trainers.summoning_trainer");
            }

            // The id is built from the spawner position, and the same id is later stored on the
            // spawner as its linked trainer.
            trainerId = TrainerSpawnHelper.generateTrainerId("gym_trainer", spawner.getBlockPos());

            TrainerSkinData configuredSkin = spawner.toSkinData();
            if (!configuredSkin.isEmpty()) {
                Constants.LOG.info("Trainer skin configured: provider='{}', input='{}'",
                        configuredSkin.spec().providerId(), configuredSkin.spec().inputValue());
            }

            String trainerDisplayName = TrainerSpawnHelper.determineDisplayName(
                    spawner.hasCustomTrainerName(), spawner.getCustomTrainerName(), player);
            TrainerSpawnHelper.TrainerTeamConfig teamConfig =
                    TrainerSpawnHelper.buildTeamConfig(config);

            // Register the team before the entity is spawned.
            TrainerSpawnHelper.createAndRegisterTeam(trainerId, trainerDisplayName, teamConfig, mirrorTeam);
            // From here on, a failure leaves a registered team with this id, which
            // cleanupFailedSpawn in the finally block receives.
            Constants.LOG.info("Registered gym trainer: {}", trainerId);

            trainer = TrainerSpawnHelper.createTrainerEntity(level, player);
            // A null entity ends the spawn without a message; trainer stays null, so the finally
            // block passes null to the cleanup.
            if (trainer == null) {
                return false;
            }

            TrainerSpawnHelper.SpawnContext spawnContext = new TrainerSpawnHelper.SpawnContext(
                    level, spawnPos, homePos, trainerId, trainerDisplayName, player);
            TrainerSpawnHelper.configureMob(trainer, spawnContext, false);

            // Recovery data is written before addFreshEntity, so the entity already carries it
            // when it enters the level.
            saveRecoveryData(trainer, mirrorTeam, trainerDisplayName, config, spawner.getBlockPos());
            Constants.LOG.debug("Stored team data in trainer NBT for self-healing");

            // If the level rejects the entity, the spawner is not yet linked, so the finally block
            // only runs cleanup.
            if (!level.addFreshEntity(trainer.asMob())) {
                Constants.LOG.error("Server rejected gym trainer entity {}", trainerId);
                MessageHelper.sendError(player, "error.brecher_trainers.spawn_failed");
                return false;
            }

            // Links the spawner to this trainer by id and UUID, which is the pair ownsTrainer
            // checks during failure cleanup.
            spawner.setLinkedTrainerId(trainerId);
            spawner.setLinkedTrainerMobUUID(trainer.getUuid());
            spawner.setTrainerDefeated(false);

            SkinAssignmentCoordinator.applySpawnerToTrainer(level, spawner, trainer, player);

            // Update controller about status change if connected
            if (spawner.getLinkedControllerPos() != null) {
                // The controller is looked up again here, and a non-controller block entity is
                // ignored instead of failing the spawn.
                BlockEntity controllerBE = level.getBlockEntity(spawner.getLinkedControllerPos());
                if (controllerBE instanceof GymControllerBlockEntity gymController) {
                    gymController.updateBlockStatus(spawner.getBlockPos(),
                            GymLinkedBlock.TrainerStatus.SPAWNED);
                    // The run start and SPAWNED status are recorded only after the entity is in
                    // the level.
                    gymController.recordRunStart(player.getUUID());
                }
            }

            // Unpower the spawner block once its trainer is out.
            AbstractGymSpawnerBlock.setPowered(
                level, spawner.getBlockPos(), false);

            // The player name is read only for this log line, after every step that can fail.
            Constants.LOG.info("Spawned gym trainer {} at {} for player {}",
                    trainerId, spawnPos, player.getName().getString());

            TrainerSpawnHelper.sendAppearanceMessage(player,
                    spawner.hasCustomTrainerName() ? spawner.getCustomTrainerName() : null);
            // Set just before returning, so an exception anywhere above leaves it false and
            // triggers cleanup.
            spawnCompleted = true;
            return true;

        } catch (Exception e) {
            Constants.LOG.error("Failed to spawn gym trainer", e);
            MessageHelper.sendError(player, "error.brecher_trainers.spawn_failed");
            return false;
        } finally {
            if (!spawnCompleted) {
                // Clears the spawner's active trainer only if it is still linked to this id and
                // UUID, so a failure before linking leaves any other link alone.
                if (trainerId != null && trainer != null
                        && spawner.ownsTrainer(trainerId, trainer.getUuid())) {
                    spawner.clearActiveTrainer();
                }
                TrainerSpawnHelper.cleanupFailedSpawn(trainerId, trainer);
            }
            // Released on every exit so a failed spawn leaves the spawner usable.
            spawner.clearSpawnReservation();
        }
    }
    
    
    /**
     * Saves trainer data to entity NBT for self-healing
     */
    public static void saveRecoveryData(TrainerEntityRef trainer, List<TrainerPokemon> team, String displayName, GymBattleConfig config, BlockPos spawnerPos) {
        // Writes into the entity's persistent data compound, so the keys go wherever the platform
        // stores that data for the entity.
        CompoundTag nbt = Services.platform().getEntityPersistentData(trainer);
        // Store team as JSON using ModGson
        String teamJson = ModGson.PLAIN.toJson(team);
        nbt.putString(NBT_TEAM_JSON, teamJson);
        nbt.putString(NBT_DISPLAY_NAME, displayName);
        // The format is stored as an enum ordinal, so reading it back depends on the format enum
        // keeping its declaration order.
        nbt.putInt(NBT_FORMAT, config.format().ordinal());
        
        // Store battle configuration
        nbt.put(NBT_BATTLE_CONFIG, config.toNbt());
        // The version is written with the config above it, satisfying the rule
        // readRecoverySchemaVersion enforces for the current schema.
        nbt.putInt(NBT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION);
        
        // Store spawner position
        nbt.putLong(NBT_SPAWNER_POS, spawnerPos.asLong());
        
        // Store bag items using Gson
        if (!config.bagItems().isEmpty()) {
            // An empty bag list removes the key instead of writing an empty array, which also
            // clears a value left from an earlier save on the same entity.
            String bagItemsJson = ModGson.PLAIN.toJson(config.bagItems());
            nbt.putString(NBT_BAG_ITEMS_JSON, bagItemsJson);
        } else {
            nbt.remove(NBT_BAG_ITEMS_JSON);
        }
    }

    /**
     * Reads recovery schema presence and compatibility without parsing a saved
     * battle configuration. A missing version reads as zero (legacy data).
     * The current version requires a stored battle configuration compound.
     */
    public static int readRecoverySchemaVersion(CompoundTag nbt) {
        // A compound with no version key reads as 0, treated as legacy data.
        if (!nbt.contains(NBT_SCHEMA_VERSION)) return 0;
        // A version key of any non-int type throws, unlike a missing key.
        if (!nbt.contains(NBT_SCHEMA_VERSION, Tag.TAG_INT)) {
            throw new IllegalArgumentException("Trainer recovery schema version must be an integer");
        }
        int schema = nbt.getInt(NBT_SCHEMA_VERSION);
        // Values run from 0 to CURRENT_SCHEMA_VERSION; with the current value 2, a stored 3 or -1
        // throws.
        if (schema < 0 || schema > CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported trainer recovery schema version: " + schema);
        }
        // Only the current version requires the config compound, so a stored version 1 without one
        // still returns 1.
        if (schema == CURRENT_SCHEMA_VERSION && !nbt.contains(NBT_BATTLE_CONFIG, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Trainer recovery schema " + schema
                    + " requires a complete battle configuration");
        }
        return schema;
    }
    
    /**
     * Converts a Cobblemon Pokemon to TrainerPokemon format using GSON
     */
    public static TrainerPokemon convertToTrainerPokemon(Pokemon pokemon) {
        // Converts through JSON: the adapter writes fields in the TrainerPokemon layout, and Gson
        // reads them back into that class.
        String pokemonJson = pokemonToJson(pokemon);
        return ModGson.PLAIN.fromJson(pokemonJson, TrainerPokemon.class);
    }
    
    /**
     * Converts Pokemon to JSON matching TrainerPokemon data class structure.
     */
    private static String pokemonToJson(Pokemon pokemon) {
        return PokemonJsonConverter.toJson(new CobblemonPokemonAdapter(pokemon));
    }
    
}
