/*
 * Runs gym trainer spawners: it checks a challenge, builds a trainer from the spawner's saved
 * party, and records enough data on the entity to rebuild it later. attemptBattle checks spawner
 * state and player eligibility, then calls spawnGymTrainer. spawnGymTrainer holds a spawn
 * reservation on the spawner while it registers a team, creates and configures the entity, writes
 * recovery data, adds the entity to the level, and links it to the spawner and any controller. A
 * finally block undoes partial work on failure. savePartyFromPlayer fills the saved party once.
 * saveRecoveryData and readRecoverySchemaVersion write and validate the entity's persistent keys.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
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

/**
 * Handles the spawning logic for Gym Trainer Spawners.
 */
public class GymTrainerSpawner {
    
    /**
     * Persistent-data keys written by saveRecoveryData; readRecoverySchemaVersion reads the schema
     * and battle-config keys.
     */
    public static final String NBT_TEAM_JSON = "brecher_trainers_team_json";
    public static final String NBT_DISPLAY_NAME = "brecher_trainers_display_name";
    public static final String NBT_FORMAT = "brecher_trainers_format";
    public static final String NBT_SPAWNER_POS = "brecher_trainers_spawner_pos";
    public static final String NBT_BAG_ITEMS_JSON = "brecher_trainers_bag_items";
    public static final String NBT_BATTLE_CONFIG = "brecher_trainers_battle_config";
    public static final String NBT_SCHEMA_VERSION = "brecher_trainers_schema_version";

    /**
     * readRecoverySchemaVersion accepts 0 through this value, and only this value requires the
     * battle-config compound.
     */
    public static final int CURRENT_SCHEMA_VERSION = 2;
    
    public static boolean isChallengePacketTarget(class_2680 state) {
        // True only when the state's block is a GymTrainerSpawnerBlock, so other gym spawner
        // blocks are not matched.
        return state.method_26204() instanceof GymTrainerSpawnerBlock;
    }
    
    /**
     * Validates the player's eligibility and if successful, spawns a gym trainer
     * and sets up the battle.
     *
     * @param player The player initiating the challenge.
     * @param level  The server world.
     * @param blockPos The position of the spawner block.
     * @param spawner The block entity of the trainer spawner.
     */
    public static void attemptBattle(class_3222 player, class_3218 level, class_2338 blockPos, GymTrainerSpawnerBlockEntity spawner) {
        // Each check stops with its own message before eligibility is validated; the saved-party
        // check must come first because the validator receives that party.
        if (spawner.hasActiveTrainer()) {
            player.method_7353(class_2561.method_43471("message.brecher_trainers.gym_challenge.active"), true);
            return;
        }

        if (spawner.isTrainerDefeated()) {
            player.method_7353(class_2561.method_43471("actionbar.brecher_trainers.trainer_defeated"), true);
            return;
        }

        if (!spawner.hasSavedParty()) {
            player.method_7353(class_2561.method_43471("error.brecher_trainers.no_saved_team"), true);
            return;
        }

        var config = spawner.getBattleConfig();

        // Check the player's eligibility against the battle config
        GymEligibilityValidator.ValidationResult validation = GymEligibilityValidator.validateBattle(player, config, spawner.getSavedParty());

        // A failed validation sends one action-bar notice and then one error per reason.
        if (!validation.passed()) {
            MessageHelper.sendActionBar(player, "actionbar.brecher_trainers.eligibility_failed");
            validation.failureReasons().forEach(reason -> MessageHelper.sendError(player, reason));
            return;
        }

        // Both positions are derived from the spawner's position: home applies only method_10084,
        // while spawn applies method_10076(3) first.
        class_2338 spawnPos = blockPos.method_10076(3).method_10084();
        class_2338 homePos = blockPos.method_10084();

        boolean spawned = spawnGymTrainer(level, spawnPos, homePos, spawner, player);
        // The summary is shown only on success; spawnGymTrainer sends its own messages on its
        // failure paths.
        if (spawned) {
            String detailedSummary = SpawnerInfoDisplay.buildActionBarSummary(config);
            player.method_7353(class_2561.method_43469("actionbar.brecher_trainers.battle_started", detailedSummary), true);
        }
    }

    public static void challengePreviewedTrainer(
        class_3222 player, class_3218 level, PreviewedChallenges.Pending previewed
    ) {
        var target = resolvePreviewedTrainer(
            level, player.method_19538(), previewed
        );
        // A null target short-circuits the start, so a failed lookup and a refused battle both
        // produce the same single failure message.
        boolean started = target != null && Services.trainerBattle().startManagedTrainerBattle(
            player, target.trainer(), previewed.trainerId(), target.spawner()
        );
        if (!started) {
            player.method_7353(
                class_2561.method_43471("message.brecher_trainers.battle_start_failed"),
                true
            );
        }
    }

    /**
     * Spawner and trainer entity resolved for a previewed challenge.
     */
    public record PreviewedTarget(
        GymTrainerSpawnerBlockEntity spawner, TrainerEntityRef trainer
    ) {}

    /**
     * Returns null if the spawnerPos check fails, if no GymTrainerSpawnerBlockEntity is there, if
     * the UUID resolves to no entity or to one that is not a trainer, or if the trainer is too far
     * away. For example, an offset of (6, 0, 5) gives 61 and is accepted, while (6, 0, 6) gives 72
     * and is rejected.
     */
    public static PreviewedTarget resolvePreviewedTrainer(
        class_3218 level, class_243 from, PreviewedChallenges.Pending previewed
    ) {
        class_2338 spawnerPos = previewed.spawnerPos();
        if (!level.method_8477(spawnerPos)
            || !(level.method_8321(spawnerPos)
            instanceof GymTrainerSpawnerBlockEntity spawner)) return null;
        class_1297 entity = level.method_14190(previewed.trainerUuid());
        TrainerEntityRef trainer =
            entity == null ? null : Services.trainerEntities().fromEntity(entity);
        // The trainer must be within 8 blocks (squared distance 64)
        if (trainer == null || entity.method_19538().method_1025(from) > 64.0D) {
            return null;
        }

        return new PreviewedTarget(spawner, trainer);
    }

    @SuppressWarnings("null")
    public static boolean savePartyFromPlayer(GymTrainerSpawnerBlockEntity spawner, class_3222 player) {
        // Returns true only when a new team was stored; any exception, including one from
        // conversion, is logged and reported as a copy failure.
        try {
            // A saved team is never overwritten.
            if (spawner.hasSavedParty()) {
                MessageHelper.sendWarning(player, "message.brecher_trainers.team_already_saved");
                return false;
            }

            PlayerPartyStore partyStore = Cobblemon.INSTANCE.getStorage().getParty(player);
            List<Pokemon> party = new ArrayList<>();
            // The party is collected into a list first so emptiness can be checked before
            // conversion.
            partyStore.forEach(party::add);

            if (party.isEmpty()) {
                MessageHelper.sendError(player, "error.brecher_trainers.no_pokemon");
                return false;
            }

            List<TrainerPokemon> mirrorTeam = new ArrayList<>();
            // Null slots are skipped; each other Pokemon becomes a TrainerPokemon through the JSON
            // round trip in convertToTrainerPokemon.
            for (Pokemon pokemon : party) {
                if (pokemon != null) {
                    TrainerPokemon model = convertToTrainerPokemon(pokemon);
                    mirrorTeam.add(model);
                }
            }

            // Reached only when every collected entry was null.
            if (mirrorTeam.isEmpty()) {
                MessageHelper.sendError(player, "error.brecher_trainers.party_copy_failed");
                return false;
            }

            spawner.setSavedParty(mirrorTeam);
            Constants.LOG.info("Saved new party for spawner at {}", spawner.method_11016());
            MessageHelper.sendSuccess(player, "message.brecher_trainers.team_saved", mirrorTeam.size());
            return true;

        } catch (Exception e) {
            Constants.LOG.error("Failed to save party for spawner", e);
            MessageHelper.sendError(player, "error.brecher_trainers.party_copy_failed");
            return false;
        }
    }
    
    public static boolean spawnGymTrainer(class_3218 level, class_2338 spawnPos, class_2338 homePos,
                                       GymTrainerSpawnerBlockEntity spawner, class_3222 player) {
        // Reject spawns from a stale or non-authoritative spawner.
        if (!DeploymentPolicy.isWorldAuthority()
            || player.method_51469() != level
            || spawner.method_10997() != level
            || spawner.method_11015()
            || !level.method_8477(spawner.method_11016())
            || level.method_8321(spawner.method_11016()) != spawner) {
            Constants.LOG.warn(
                "Rejected trainer spawn from stale or non-authoritative spawner at {}",
                spawner.method_11016());
            return false;
        }

        // A linked controller must be loaded, linked and allow the challenge.
        class_2338 controllerPos = spawner.getLinkedControllerPos();
        // Controller checks run only for a linked spawner. The block entity must be a
        // GymControllerBlockEntity, the link must reconcile against the spawner's linkable type,
        // and the player must be off cooldown.
        if (controllerPos != null) {
            if (!level.method_8477(controllerPos)
                || !(level.method_8321(controllerPos) instanceof GymControllerBlockEntity controllerBE)) {
                MessageHelper.sendActionBarError(
                    player, "error.brecher_trainers.gym_controller_unavailable"
                );
                return false;
            }
            var expectedType = spawner.getLinkableBlockType();
            if (expectedType == null || !spawner.reconcileLoadedControllerLink(expectedType)) {
                MessageHelper.sendActionBarError(
                    player, "error.brecher_trainers.gym_controller_unavailable"
                );
                return false;
            }
            if (!controllerBE.canPlayerChallenge(player.method_5667())) {
                // Gym-specific cooldown check
                long remaining = controllerBE.getRemainingCooldown(player.method_5667());
                // Example: 45 gives "45s", 125 gives "2m 5s", and 3725 gives "1h 2m"; seconds are
                // dropped once an hour is reached.
                String timeString = remaining < 60 ? remaining + "s" : 
                                  remaining < 3600 ? (remaining / 60) + "m " + (remaining % 60) + "s" :
                                  (remaining / 3600) + "h " + ((remaining % 3600) / 60) + "m";
                MessageHelper.sendActionBar(player, "actionbar.brecher_trainers.gym_on_cooldown", timeString);
                return false;
            }
        }

        // When the reservation is refused the method returns false without a message. Once it is
        // held, every exit below passes through the finally that clears it.
        if (!spawner.tryReserveSpawn()) {
            return false;
        }

        // Declared outside the try so the finally can clean up whatever was created; succeeded
        // becomes true only just before the success return.
        String teamId = null;
        TrainerEntityRef trainerRef = null;
        boolean succeeded = false;

        try {
            // Checked again while the reservation is held; returning here runs the finally with
            // both teamId and trainerRef still null.
            if (!spawner.hasSavedParty()) {
                MessageHelper.sendError(player, "error.brecher_trainers.no_saved_team");
                return false;
            }

            var config = spawner.getBattleConfig();
            List<TrainerPokemon> mirrorTeam = spawner.getSavedParty();
            Constants.LOG.info("Using saved party for spawner at {}", spawner.method_11016());

            if (spawner.hasCustomTrainerName()) {
                MessageHelper.sendInfo(player, "message.brecher_trainers.summoning_named", spawner.getCustomTrainerName());
            } else {
                MessageHelper.sendInfo(player, "message.brecher_trainers.summoning_trainer");
            }

            // The ID is built from the "gym_trainer" prefix and the spawner position. From here
            // on, a failure passes this teamId to cleanupFailedSpawn.
            teamId = TrainerSpawnHelper.generateTrainerId("gym_trainer", spawner.method_11016());

            TrainerSkinData configuredSkin = spawner.toSkinData();
            if (!configuredSkin.isEmpty()) {
                Constants.LOG.info("Trainer skin configured: provider='{}', input='{}'",
                        configuredSkin.spec().providerId(), configuredSkin.spec().inputValue());
            }

            String trainerDisplayName = TrainerSpawnHelper.determineDisplayName(
                    spawner.hasCustomTrainerName(),
                    spawner.getCustomTrainerName(),
                    player);

            TrainerSpawnHelper.TrainerTeamConfig teamConfig = TrainerSpawnHelper.buildTeamConfig(config);
            // The team is registered before any entity exists, so a later failure leaves
            // cleanupFailedSpawn with this teamId and possibly a null trainerRef.
            TrainerSpawnHelper.createAndRegisterTeam(teamId, trainerDisplayName, teamConfig, mirrorTeam);
            Constants.LOG.info("Registered gym trainer: {}", teamId);

            trainerRef = TrainerSpawnHelper.createTrainerEntity(level, player);
            if (trainerRef == null) {
                return false;
            }

            TrainerSpawnHelper.SpawnContext ctx = new TrainerSpawnHelper.SpawnContext(
                    level, spawnPos, homePos, teamId, trainerDisplayName, player);
            TrainerSpawnHelper.configureMob(trainerRef, ctx, false);

            // The recovery data is put on the entity before the level is asked to accept it.
            saveRecoveryData(trainerRef, mirrorTeam, trainerDisplayName, config, spawner.method_11016());
            Constants.LOG.debug("Stored team data in trainer NBT for self-healing");

            // Player-facing effects only follow once the server accepts the entity.
            if (!level.method_8649(trainerRef.asMob())) {
                Constants.LOG.error("Server rejected gym trainer entity {}", teamId);
                MessageHelper.sendError(player, "error.brecher_trainers.spawn_failed");
                return false;
            }

            // The spawner is linked only after the level accepts the entity; ownsTrainer in the
            // finally compares against these values when a later step throws.
            spawner.setLinkedTrainerId(teamId);
            spawner.setLinkedTrainerMobUUID(trainerRef.getUuid());
            spawner.setTrainerDefeated(false);

            SkinAssignmentCoordinator.applySpawnerToTrainer(level, spawner, trainerRef, player);

            // The controller block entity is looked up again here, and its status and run start
            // are recorded only if it still resolves to a GymControllerBlockEntity.
            if (spawner.getLinkedControllerPos() != null) {
                class_2586 controllerEntity = level.method_8321(spawner.getLinkedControllerPos());
                if (controllerEntity instanceof GymControllerBlockEntity controllerBE) {
                    controllerBE.updateBlockStatus(spawner.method_11016(), GymLinkedBlock.TrainerStatus.SPAWNED);
                    controllerBE.recordRunStart(player.method_5667());
                }
            }

            AbstractGymSpawnerBlock.setPowered(level, spawner.method_11016(), false);

            Constants.LOG.info("Spawned gym trainer {} at {} for player {}",
                                    teamId, spawnPos, player.method_5477().getString());

            TrainerSpawnHelper.sendAppearanceMessage(player,
                spawner.hasCustomTrainerName() ? spawner.getCustomTrainerName() : null);

            succeeded = true;
            return true;

        } catch (Exception e) {
            Constants.LOG.error("Failed to spawn gym trainer", e);
            MessageHelper.sendError(player, "error.brecher_trainers.spawn_failed");
            return false;
        } finally {
            // On failure, the active trainer is cleared only when the spawner owns this exact
            // teamId and UUID, so a link held for another trainer stays. cleanupFailedSpawn runs
            // on every failure, even with null arguments.
            if (!succeeded) {
                if (teamId != null && trainerRef != null && spawner.ownsTrainer(teamId, trainerRef.getUuid())) {
                    spawner.clearActiveTrainer();
                }
                TrainerSpawnHelper.cleanupFailedSpawn(teamId, trainerRef);
            }
            spawner.clearSpawnReservation();
        }
    }

    /**
     * Writes everything needed to rebuild the trainer into the entity's persistent data: the team
     * and bag as JSON, the format as its enum ordinal, the config as NBT, the schema version and
     * the spawner position as a packed long. Stored ordinals change meaning if the format enum is
     * reordered.
     */
    public static void saveRecoveryData(
        TrainerEntityRef entity,
        List<TrainerPokemon> team,
        String displayName,
        GymBattleConfig config,
        class_2338 spawnerPos
    ) {
        class_2487 data = Services.platform().getEntityPersistentData(entity);
        data.method_10582(NBT_TEAM_JSON, ModGson.PLAIN.toJson(team));
        data.method_10582(NBT_DISPLAY_NAME, displayName);
        data.method_10569(NBT_FORMAT, config.format().ordinal());
        data.method_10566(NBT_BATTLE_CONFIG, config.toNbt());
        data.method_10569(NBT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION);
        data.method_10544(NBT_SPAWNER_POS, spawnerPos.method_10063());

        if (!config.bagItems().isEmpty()) {
            data.method_10582(NBT_BAG_ITEMS_JSON, ModGson.PLAIN.toJson(config.bagItems()));
        } else {
            // Removing the key when the bag is empty keeps an earlier bag list from staying on the
            // entity.
            data.method_10551(NBT_BAG_ITEMS_JSON);
        }
    }

    public static int readRecoverySchemaVersion(class_2487 data) {
        // A missing key reads as version 0.
        if (!data.method_10545(NBT_SCHEMA_VERSION)) return 0;
        // Tag type 3 is an int tag
        if (!data.method_10573(NBT_SCHEMA_VERSION, 3)) {
            throw new IllegalArgumentException("Trainer recovery schema version must be an integer");
        }
        int schemaVersion = data.method_10550(NBT_SCHEMA_VERSION);
        // Example: 1 is returned without a config check, 2 without a battle-config compound
        // throws, and 3 or -1 throws as unsupported.
        if (schemaVersion < 0 || schemaVersion > CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException(
                "Unsupported trainer recovery schema version: " + schemaVersion);
        }
        // Tag type 10 is a compound tag
        if (schemaVersion == CURRENT_SCHEMA_VERSION
            && !data.method_10573(NBT_BATTLE_CONFIG, 10)) {
            throw new IllegalArgumentException(
                "Trainer recovery schema " + schemaVersion
                    + " requires a complete battle configuration");
        }
        return schemaVersion;
    }

    public static TrainerPokemon convertToTrainerPokemon(Pokemon pokemon) {
        // Conversion is a round trip: the adapter feeds PokemonJsonConverter, and Gson parses the
        // result into a TrainerPokemon. Any parse exception propagates to the caller.
        String json = pokemonToJson(pokemon);
        return ModGson.PLAIN.fromJson(json, TrainerPokemon.class);
    }

    @SuppressWarnings("null")
    private static String pokemonToJson(Pokemon pokemon) {
        return PokemonJsonConverter.toJson(new CobblemonPokemonAdapter(pokemon));
    }
}
