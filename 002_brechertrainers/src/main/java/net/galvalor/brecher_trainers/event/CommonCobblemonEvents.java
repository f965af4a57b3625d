package net.galvalor.brecher_trainers.event;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3738;
import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.battle.GymBattleContext;
import net.galvalor.brecher_trainers.block.AbstractGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.AbstractLockedGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.GymLeaderSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.league.BlockLPAwarder;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.trainer.BattleOutcomes;
import net.galvalor.brecher_trainers.trainer.TemporaryBattlePokemon;
import net.galvalor.brecher_trainers.trainer.TrainerLifecycle;
import net.galvalor.brecher_trainers.trainer.TrainerSpawner;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.MessageHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Registers and manages all Cobblemon event handlers.
 * All event handlers and tracking state are centralized here.
 */
public final class CommonCobblemonEvents {

    private CommonCobblemonEvents() {
        // Static utility class
    }

    // === State for battle clone tracking ===
    // Maps player UUID -> set of battle clone Pokemon UUIDs (for server memory tracking)
    private static final ConcurrentHashMap<UUID, Set<UUID>> ACTIVE_CLONE_UUIDS = new ConcurrentHashMap<>();

    // Maps player UUID -> set of PokemonEntity UUIDs that were successfully registered
    private static final ConcurrentHashMap<UUID, Set<UUID>> ENTITY_UUIDS = new ConcurrentHashMap<>();

    /**
     * Registers all Cobblemon event handlers.
     */
    public static void register() {
        registerBattleVictoryDispatcher();
        registerCloneProtection();
        Constants.LOG.info("Registered all Cobblemon event handlers");
    }

    // === Battle Victory Event Handling ===

    private static void registerBattleVictoryDispatcher() {
        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.NORMAL, event -> {
            // Gym handling first, then standalone handling, then the outcome is resolved
            handleGymBattleVictory(event);
            handleStandaloneBattleVictory(event.getBattle(), event.getWinners(), event.getLosers());
            BattleOutcomes.resolve(event.getBattle().getBattleId());
            return Unit.INSTANCE;
        });
    }

    private static void handleGymBattleVictory(BattleVictoryEvent event) {
        if (!DeploymentPolicy.isWorldAuthority()) return;
        Constants.LOG.debug("Battle victory event fired! Checking for gym trainers...");

        // Clean up tracked clones for all participants
        for (var player : event.getBattle().getPlayers()) {
            UUID playerUUID = player.method_5667();
            clearClones(playerUUID);
            GymBattleContext.clear(playerUUID);
        }

        try {
            Constants.LOG.debug("Winners: {}", event.getWinners().size());
            Constants.LOG.debug("Losers: {}", event.getLosers().size());

            // First check losers - if a gym trainer lost, it means the player won
            for (BattleActor loser : event.getLosers()) {
                Constants.LOG.debug("Checking loser actor type: {}", loser.getClass().getSimpleName());
                // Player actors are excluded explicitly, so only non-player entity actors are
                // treated as trainers.
                if (loser instanceof EntityBackedBattleActor<?> entityActor && !(loser instanceof PlayerBattleActor)) {
                    Constants.LOG.debug("Found entity-backed non-player actor (trainer), getting trainer ID...");
                    String trainerId = getTrainerIdFromActor(entityActor);
                    Constants.LOG.debug("Trainer ID: {}", trainerId);
                    // Only gym-format IDs get gym progression; standalone trainers are handled in
                    // handleStandaloneBattleVictory.
                    if (trainerId != null && isGymTrainerFormat(trainerId)) {
                        Constants.LOG.info("Gym trainer {} was defeated!", trainerId);
                        // Get the first player in the battle
                        var players = event.getBattle().getPlayers();
                        if (players.isEmpty()) {
                            Constants.LOG.warn("No players found in battle!");
                            // Returning here leaves the whole handler, so the winners check below
                            // is skipped as well.
                            return;
                        }
                        // The first player only supplies the level. League wins and points go to
                        // every winning player actor below.
                        var firstPlayer = players.iterator().next();
                        if (!(firstPlayer.method_37908() instanceof net.minecraft.class_3218 level)) {
                            Constants.LOG.warn("Battle victory event received non-ServerLevel: {}", firstPlayer.method_37908().getClass().getSimpleName());
                            return;
                        }
                        // Capture battle data before entering deferred task
                        var entity = entityActor.getEntity();
                        // Winners are copied now so the deferred task works on the list as it
                        // stood at the event.
                        var winners = new ArrayList<>(event.getWinners());
                        String finalTrainerId = trainerId;

                        // Defer ALL mutating operations to the server thread
                        level.method_8503().execute(() -> {
                            Constants.LOG.debug("Battle handler thread: {}",
                                Thread.currentThread().getName());
                            var trainerRef = Services.trainerEntities().fromEntity(entity);
                            // The roster decision is taken before updateMirrorSpawner runs,
                            // because handleBattleDefeat clears the spawner's active trainer
                            // state, and mayUnregisterTrainerRoster reads that state.
                            boolean unregisterRoster = mayUnregisterTrainerRoster(
                                level, finalTrainerId, entity.method_5667());
                            try {
                                // Update the mirror spawner
                                class_2338 spawnerPos = updateMirrorSpawner(finalTrainerId, entity.method_5667(), level);
                                // Null means the position could not be parsed, no spawner stands
                                // there, or the defeated trainer is not the spawner's active one.
                                // In each case no wins, points or notifications happen, but the
                                // finally block still cleans up.
                                if (spawnerPos != null) {
                                    // Record battle wins for all winners and award league points
                                    for (BattleActor winner : winners) {
                                        // Each winner has its own try, so one failing winner does
                                        // not stop the others or the controller, trigger and
                                        // dispenser notifications.
                                        try {
                                            if (winner instanceof PlayerBattleActor player) {
                                                var playerEntity = player.getEntity();
                                                if (playerEntity instanceof class_3222 serverPlayer) {
                                                    var leagueData = Services.playerData().getLeagueData(serverPlayer);
                                                    leagueData.recordBattleWin();
                                                    Constants.LOG.debug("Recorded gym battle win for {}",
                                                        serverPlayer.method_5477().getString());

                                                    // Award league points based on linked blocks
                                                    awardLeaguePoints(spawnerPos, level, serverPlayer);
                                                } else {
                                                    var entityClass = player.getEntity() != null ? player.getEntity().getClass().getSimpleName() : "null";
                                                    Constants.LOG.warn("Winner actor entity is not ServerPlayer: {}", entityClass);
                                                }
                                            }
                                        } catch (Exception e) {
                                            Constants.LOG.error("Error processing winner actor", e);
                                        }
                                    }

                                    // Notify the linked gym controller
                                    notifyGymControllers(spawnerPos, level);

                                    // Notify completion triggers linked to the spawner
                                    notifyCompletionTriggers(spawnerPos, level);

                                    // Notify linked dispensers
                                    notifyLinkedDispensers(spawnerPos, level);
                                }
                            } catch (Exception e) {
                                Constants.LOG.error("Error in battle victory handler for trainer {}", finalTrainerId, e);
                            } finally {
                                // Per-trainer cleanup always runs after a gym defeat
                                TrainerLifecycle.cleanupOnGymDefeat(level, finalTrainerId, trainerRef, unregisterRoster);
                            }
                        });
                    }
                }
            }

            // Then check winners - if a managed trainer won, record the loss and free its spawner
            EntityBackedBattleActor<?> winningTrainer = null;
            String winningTrainerId = null;
            // Only the first managed-format trainer among the winners is handled; any further ones
            // are ignored.
            for (BattleActor winner : event.getWinners()) {
                if (!(winner instanceof EntityBackedBattleActor<?> entityActor) || winner instanceof PlayerBattleActor) {
                    continue;
                }
                String trainerId = getTrainerIdFromActor(entityActor);
                if (trainerId != null && isManagedTrainerFormat(trainerId)) {
                    winningTrainer = entityActor;
                    winningTrainerId = trainerId;
                    break;
                }
            }
            // Reached without a trainer when the players won or the winning trainer is unmanaged;
            // nothing more to do.
            if (winningTrainer == null) {
                return;
            }
            var battlePlayers = event.getBattle().getPlayers();
            if (battlePlayers.isEmpty()) {
                return;
            }
            var anyPlayer = battlePlayers.iterator().next();
            if (anyPlayer.method_37908() instanceof class_3218 sl) {
                var loserActors = new ArrayList<>(event.getLosers());
                class_1297 trainerEntity = winningTrainer.getEntity();
                String finalWinningTrainerId = winningTrainerId;
                sl.method_8503().execute(() -> {
                    // Losses are recorded only against gym-format trainers. A winning standalone
                    // trainer only has its spawner freed below.
                    if (isGymTrainerFormat(finalWinningTrainerId)) {
                        for (BattleActor loserActor : loserActors) {
                            try {
                                if (loserActor instanceof PlayerBattleActor playerActor) {
                                    var playerEntity = playerActor.getEntity();
                                    if (playerEntity instanceof class_3222 losingPlayer) {
                                        var leagueData = Services.playerData().getLeagueData(losingPlayer);
                                        leagueData.recordBattleLoss();
                                        Constants.LOG.debug("Recorded gym battle loss for {}",
                                            losingPlayer.method_5477().getString());
                                    }
                                }
                            } catch (Exception e) {
                                Constants.LOG.error("Error recording battle loss for actor", e);
                            }
                        }
                    }
                    // Runs for both gym and standalone formats, so the spawner is released
                    // whenever a managed trainer wins.
                    cleanupManagedTrainerAfterNoDefeat(sl, trainerEntity, finalWinningTrainerId);
                });
            }
        } catch (Exception e) {
            Constants.LOG.error("Error handling battle victory for gym trainer", e);
        }
    }

    /**
     * Handles standalone trainer battle victories (when a player defeats a standalone trainer).
     */
    private static void handleStandaloneBattleVictory(
            PokemonBattle battle,
            Iterable<BattleActor> winners,
            Iterable<BattleActor> losers) {
        if (!DeploymentPolicy.isWorldAuthority()) return;
        // Check if a player won
        EntityBackedBattleActor<?> trainerActor = null;
        PlayerBattleActor playerActor = null;

        // Only the first winning player actor is used, and only the first non-player entity loser
        // below.
        for (BattleActor winner : winners) {
            if (winner instanceof PlayerBattleActor pba) {
                playerActor = pba;
                break;
            }
        }

        if (playerActor == null) {
            return; // No player won
        }

        for (BattleActor loser : losers) {
            if (loser instanceof EntityBackedBattleActor<?> eba && !(loser instanceof PlayerBattleActor)) {
                trainerActor = eba;
                break;
            }
        }

        if (trainerActor == null) {
            return; // No trainer was defeated
        }

        // Only standalone trainers are handled here
        class_1309 entity = trainerActor.getEntity();
        var trainerRef = Services.trainerEntities().fromEntity(entity);
        // A null reference means the entity is not a trainer mob, so nothing is handled here.
        if (trainerRef == null) {
            Constants.LOG.debug("StandaloneTrainerBattleHandler: Entity is not TrainerMob");
            return;
        }

        String trainerId = trainerRef.getTrainerId();
        if (!isStandaloneTrainerFormat(trainerId)) {
            return; // Not a standalone trainer
        }

        // Get the level from the player
        class_3222 player = playerActor.getEntity();
        if (player == null) {
            return;
        }
        class_3218 level = player.method_51469();

        // Get the spawner position from the trainer
        class_2338 spawnerPos = TrainerSpawner.getSpawnerPosition(trainerRef);
        // Even without a spawner position, the defeated trainer entity is still cleaned up.
        if (spawnerPos == null) {
            Constants.LOG.debug("StandaloneTrainerBattleHandler: No spawner position for trainer {}", trainerRef.getTrainerId());
            // Still clean up the trainer entity even if no spawner
            level.method_8503().execute(() -> TrainerLifecycle.cleanupOrphan(
                    level, trainerId, trainerRef, null));
            return;
        }

        // Get the spawner block entity
        var be = level.method_8321(spawnerPos);
        // Only spawners that support a cooldown take the standalone defeat path. Any other spawner
        // gets orphan cleanup with that spawner passed in.
        if (be instanceof GymTrainerSpawnerBlockEntity spawner && spawner.supportsCooldown()) {
            Constants.LOG.info("StandaloneTrainerBattleHandler: Player {} defeated standalone trainer at {}",
                    player.method_5477().getString(), spawnerPos);
            final class_3218 finalLevel = level;
            level.method_8503().execute(() -> TrainerLifecycle.cleanupOnStandaloneDefeat(
                    finalLevel, trainerId, trainerRef, spawner));
        } else if (be instanceof GymTrainerSpawnerBlockEntity otherSpawner) {
            Constants.LOG.debug("StandaloneTrainerBattleHandler: Spawner at {} is not standalone", spawnerPos);
            level.method_8503().execute(() -> TrainerLifecycle.cleanupOrphan(
                    level, trainerId, trainerRef, otherSpawner));
        } else {
            Constants.LOG.warn("StandaloneTrainerBattleHandler: No spawner BlockEntity at {}", spawnerPos);
            // Still clean up the trainer entity if spawner is missing
            level.method_8503().execute(() -> TrainerLifecycle.cleanupOrphan(
                    level, trainerId, trainerRef, null));
        }
    }

    // === Battle Clone Protection ===

    private static void registerCloneProtection() {
        // Prevent battle clones from being saved to entity storage
        CobblemonEvents.POKEMON_ENTITY_SAVE_TO_WORLD.subscribe(Priority.HIGHEST, event -> {
            PokemonEntity pokemonEntity = event.getPokemonEntity();
            Pokemon pokemon = pokemonEntity.getPokemon();

            // Temporary battle Pokemon are never saved
            if (pokemon != null && TemporaryBattlePokemon.isTemporary(pokemon)) {
                event.cancel();
                return Unit.INSTANCE;
            }

            // Also check isBattleClone flag - tracked clones are never saved
            if (pokemon != null && pokemon.isBattleClone()) {
                // Tracking is keyed by the owner from TemporaryBattlePokemon.playerOwner, and the
                // same lookup is used when clones join a level.
                UUID ownerUUID = TemporaryBattlePokemon.playerOwner(pokemon);
                if (isTrackedClone(ownerUUID, pokemon.getUuid())) {
                    Constants.LOG.warn("[BattleCloneCleanup] PREVENTED SAVE of tracked battle clone: species={}, uuid={}, owner={}",
                        pokemon.getSpecies().getName(), pokemon.getUuid(), ownerUUID);
                    event.cancel();
                }
            }
            return Unit.INSTANCE;
        });

        // Prevent loading of temporary Pokemon as entities
        CobblemonEvents.POKEMON_ENTITY_LOAD.subscribe(Priority.HIGHEST, event -> {
            PokemonEntity pokemonEntity = event.getPokemonEntity();
            Pokemon pokemon = pokemonEntity.getPokemon();

            // Temporary battle Pokemon are never loaded
            if (pokemon != null && TemporaryBattlePokemon.isTemporary(pokemon)) {
                Constants.LOG.debug("[BattleCloneCleanup] Prevented load of temporary battle Pokemon: {}",
                    pokemon.getUuid());
                event.cancel();
                return Unit.INSTANCE;
            }

            // Other battle clones are allowed to load and only logged
            if (pokemon != null && pokemon.isBattleClone()) {
                Constants.LOG.debug("[BattleCloneCleanup] Allowing load of battle clone (may be from other mod): species={}, uuid={}, owner={}",
                    pokemon.getSpecies().getName(), pokemon.getUuid(), pokemon.getOwnerUUID());
            }
            return Unit.INSTANCE;
        });

        // Clean up clones when players flee battles
        CobblemonEvents.BATTLE_FLED.subscribe(Priority.NORMAL, event -> {
            var playerEntity = event.getPlayer().getEntity();
            // Cleanup runs only when the fleeing actor's entity is a class_3222.
            if (playerEntity instanceof class_3222 player) {
                settleManagedBattleWithoutDefeat(event.getBattle(), player);
            }
            return Unit.INSTANCE;
        });

        Constants.LOG.info("[BattleCloneCleanup] Registered Cobblemon save/load prevention handlers");
    }

    /**
     * Closes all cloned-Pokémon accounting and cleans up the managed trainer
     * after a managed battle ends without a victory event.
     */
    public static void settleManagedBattleWithoutDefeat(PokemonBattle battle, class_3222 player) {
        UUID playerUUID = player.method_5667();
        // Entity UUIDs are removed and discarded before the clone UUIDs below are dropped. While
        // the discard runs, isTrackedClone still reports the clones, so the save handler keeps
        // cancelling saves for them.
        Set<UUID> entityUUIDs = ENTITY_UUIDS.remove(playerUUID);
        if (entityUUIDs != null && !entityUUIDs.isEmpty()) {
            Constants.LOG.info("[BattleCloneCleanup] Player {} left battle without a result, cleaning {} tracked clone(s)",
                player.method_5477().getString(), entityUUIDs.size());
            cleanupPlayerBattleClones(player, entityUUIDs);
        }
        ACTIVE_CLONE_UUIDS.remove(playerUUID);
        GymBattleContext.clear(playerUUID);

        // Starts true so the outcome is still resolved when there is no server level or no
        // non-player actors. It is reset to true once a managed trainer is found. It ends false
        // only when some actor's trainer ID could not be read and no managed trainer followed it.
        boolean settled = true;
        if (player.method_37908() instanceof net.minecraft.class_3218 sl) {
            for (BattleActor actor : battle.getActors()) {
                if (!(actor instanceof EntityBackedBattleActor<?> eba) || actor instanceof PlayerBattleActor) {
                    continue;
                }
                String trainerId = getTrainerIdFromActor(eba);
                if (trainerId == null) {
                    settled = false;
                    continue;
                }
                if (isManagedTrainerFormat(trainerId)) {
                    class_1297 trainerEntity = eba.getEntity();
                    // Run the cleanup as a server task for the current tick
                    var server = sl.method_8503();
                    // Only the cleanup is scheduled; the outcome resolve below runs right away.
                    server.method_18858(new class_3738(
                            server.method_3780(), () -> cleanupManagedTrainerAfterNoDefeat(sl, trainerEntity, trainerId)));
                    settled = true;
                    break;
                }
            }
        }
        if (settled) {
            // Left unresolved when a trainer actor could not be identified
            BattleOutcomes.resolve(battle.getBattleId());
        }
    }

    /**
     * Releases native trainer ownership when a battle ends without a victory
     * event, without running gym-specific progression.
     */
    public static void settleBattleWithoutResult(UUID playerUUID, class_1297 trainerEntity, String trainerId) {
        if (!DeploymentPolicy.isWorldAuthority()) return;
        var context = GymBattleContext.get(playerUUID);
        // The context is cleared only when it refers to this trainer entity, so a context for a
        // different trainer is kept.
        if (context != null && context.trainerUuid().equals(trainerEntity.method_5667())) {
            GymBattleContext.clear(playerUUID);
        }
        if (isManagedTrainerFormat(trainerId) && trainerEntity.method_37908() instanceof net.minecraft.class_3218 level) {
            Constants.LOG.info("Battle with trainer {} ended without a result; freeing its spawner", trainerId);
            cleanupManagedTrainerAfterNoDefeat(level, trainerEntity, trainerId);
        }
    }

    // === Helper Methods ===

    /**
     * Extracts the trainer ID from an entity-backed battle actor.
     */
    private static String getTrainerIdFromActor(EntityBackedBattleActor<?> actor) {
        try {
            class_1309 entity = actor.getEntity();
            var ref = Services.trainerEntities().fromEntity(entity);
            return ref != null ? ref.getTrainerId() : null;
        } catch (Exception e) {
            Constants.LOG.warn("Failed to get trainer ID from actor", e);
            return null;
        }
    }

    /**
     * Checks if a trainer ID is in the gym trainer format.
     *
     * @param trainerId The trainer's persistent ID
     * @return true if it matches the gym trainer format
     */
    public static boolean isGymTrainerFormat(String trainerId) {
        if (trainerId == null || trainerId.isEmpty()) return false;
        // Format: "gym_trainer_x_y_z_timestamp"
        return trainerId.startsWith("gym_trainer_");
    }

    /**
     * Checks if a trainer ID is in the standalone trainer format.
     *
     * @param trainerId The trainer's persistent ID
     * @return true if it matches the standalone trainer format
     */
    public static boolean isStandaloneTrainerFormat(String trainerId) {
        if (trainerId == null || trainerId.isEmpty()) return false;
        return trainerId.startsWith("standalone_trainer_");
    }

    /**
     * Checks if a trainer ID is managed by a Gym Trainer Spawner (gym or standalone format).
     *
     * <p>Gym-only progression must continue to use {@link #isGymTrainerFormat(String)}.</p>
     */
    public static boolean isManagedTrainerFormat(String trainerId) {
        // True for either prefix. Null or empty gives false.
        return isGymTrainerFormat(trainerId) || isStandaloneTrainerFormat(trainerId);
    }

    /**
     * Parses the spawner position from a gym trainer ID.
     *
     * @param trainerId The gym trainer ID
     * @return The spawner position, or null if parsing fails
     */
    public static class_2338 parseSpawnerPosition(String trainerId) {
        try {
            // Format: gym_trainer_x_y_z_timestamp
            String[] parts = trainerId.split("_");
            // Fewer than six parts, such as "gym_trainer_10_64", gives null. A non-numeric
            // coordinate also gives null, through the catch below.
            if (parts.length >= 6) {
                int x = Integer.parseInt(parts[2]);
                int y = Integer.parseInt(parts[3]);
                int z = Integer.parseInt(parts[4]);
                return new class_2338(x, y, z);
            } else {
                Constants.LOG.warn("Invalid gym trainer ID format: {}", trainerId);
            }
        } catch (NumberFormatException e) {
            Constants.LOG.error("Failed to parse coordinates from trainer ID: {}", trainerId, e);
        }
        return null;
    }

    /**
     * Updates the mirror spawner when a trainer is defeated.
     *
     * @param trainerId The trainer's persistent ID
     * @param trainerUuid The current defeated Entity UUID
     * @param level The server level
     * @return The spawner position if updated, null otherwise
     */
    private static class_2338 updateMirrorSpawner(String trainerId, UUID trainerUuid, class_3218 level) {
        try {
            // Parse spawner position from trainer ID format: gym_trainer_x_y_z_timestamp
            class_2338 spawnerPos = parseSpawnerPosition(trainerId);
            if (spawnerPos == null) {
                Constants.LOG.warn("Failed to parse spawner position from trainer ID: {}", trainerId);
                return null;
            }
            {
                class_2586 blockEntity = level.method_8321(spawnerPos);

                if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                    // A defeat of an older or orphaned mob with the same ID must not power the
                    // spawner or award progression for the current trainer.
                    if (!spawner.ownsTrainer(trainerId, trainerUuid)) {
                        Constants.LOG.info("Defeated trainer {} is not the active trainer at {} "
                                + "(orphan/stale) - skipping gym progression",
                                trainerId, spawnerPos);
                        return null;
                    }
                    Constants.LOG.info("Trainer {} (UUID: {}) was defeated, clearing active state",
                        spawner.getLinkedTrainerId(), spawner.getLinkedTrainerMobUUID());

                    // Clear the spawner's active trainer state
                    spawner.handleBattleDefeat();

                    // Set powered block state to enable continuous redstone signal
                    class_2680 currentState = level.method_8320(spawnerPos);
                    // Locked and regular spawner blocks each keep their own powered state, so the
                    // matching setPowered is chosen by block type.
                    if (currentState.method_26204() instanceof AbstractLockedGymSpawnerBlock) {
                        AbstractLockedGymSpawnerBlock.setPowered(level, spawnerPos, true);
                    } else {
                        AbstractGymSpawnerBlock.setPowered(level, spawnerPos, true);
                    }

                    Constants.LOG.info("Updated gym spawner at {} - continuous signal activated", spawnerPos);
                    return spawnerPos;
                } else {
                    Constants.LOG.warn("No gym spawner found at {} for trainer {}", spawnerPos, trainerId);
                }
            }
        } catch (Exception e) {
            Constants.LOG.error("Failed to update gym spawner for trainer {}", trainerId, e);
        }
        return null;
    }

    /**
     * Notifies completion triggers directly linked to the defeated gym trainer.
     */
    private static void notifyCompletionTriggers(class_2338 spawnerPos, class_3218 level) {
        class_2586 blockEntity = level.method_8321(spawnerPos);
        if (blockEntity instanceof net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity spawner) {
            spawner.notifyLinkedCompletionTriggers();
        }
    }

    /**
     * Finds and notifies the linked gym controller when a trainer is defeated.
     *
     * If an old spawner has no direct link but is near a controller,
     * automatically migrate bidirectional links (one-time migration).
     */
    private static void notifyGymControllers(class_2338 spawnerPos, class_3218 level) {
        class_2586 spawnerBE = level.method_8321(spawnerPos);

        if (spawnerBE instanceof GymTrainerSpawnerBlockEntity spawner) {
            // Use the spawner's linked controller; attempt the one-time auto-link if none is set
            class_2338 controllerPos = spawner.getLinkedControllerPos();
            // The auto-link scan runs only while no controller is linked and no complete scan has
            // been recorded. awardLeaguePoints runs the same check earlier for each winner, so the
            // attempt may already have been made by here.
            if (controllerPos == null && !spawner.isControllerLinkMigrationAttempted()) {
                var autoLink = attemptAutoLink(level, spawnerPos, spawner);
                controllerPos = autoLink.controllerPos();
                // A partial scan, where some positions were not loaded, is not recorded, so a
                // later defeat scans again.
                if (autoLink.fullyScanned()) {
                    spawner.setControllerLinkMigrationAttempted(true);
                }
            }

            if (controllerPos == null) {
                Constants.LOG.warn("[GymBattle] Spawner at {} has no linked controller " +
                    "within 8 blocks. Trainer defeat not registered. Re-link using Gym Linker tool.", spawnerPos);
                return;
            }

            class_2586 controllerBE = level.method_8321(controllerPos);
            if (controllerBE instanceof GymControllerBlockEntity controller) {
                // The controller must list this spawner as well. A link held only on the spawner's
                // side does not count.
                boolean linkValid = controller.getLinkedBlocks().stream()
                    .anyMatch(b -> b.pos.equals(spawnerPos));
                if (linkValid) {
                    controller.updateBlockStatus(spawnerPos,
                        GymLinkedBlock.TrainerStatus.DEFEATED);
                    Constants.LOG.debug("Notified controller at {} via direct link", controllerPos);
                    return;
                }
            }
        }

        // Reached when the spawner block entity is gone, the controller block entity is missing,
        // or the controller does not list the spawner.
        Constants.LOG.warn("[GymBattle] Spawner at {} has no valid controller link. " +
            "Trainer defeat not registered. Re-link using Gym Linker tool.", spawnerPos);
    }

    private static void cleanupManagedTrainerAfterNoDefeat(class_3218 level,
                                                           class_1297 trainerEntity,
                                                           String trainerId) {
        cleanupManagedTrainerAfterNoDefeat(level, trainerEntity, trainerId,
                trainerEntity != null ? trainerEntity.method_5667() : null);
    }

    private static void cleanupManagedTrainerAfterNoDefeat(class_3218 level,
                                                           @Nullable class_1297 trainerEntity,
                                                           String trainerId,
                                                           @Nullable UUID trainerUuid) {
        // The trainer entity can be null, for example from a disconnect context, so stopping its
        // battle is skipped when it cannot be resolved.
        var trainerRef = trainerEntity != null
                ? Services.trainerEntities().fromEntity(trainerEntity)
                : null;
        if (trainerRef != null) {
            Services.trainerBattle().stopBattleForTrainer(trainerRef);
        }

        // Decided before clearActiveTrainerIfOwned below, because clearing the spawner changes the
        // linked trainer ID that this check compares against.
        boolean unregisterRoster = mayUnregisterTrainerRoster(level, trainerId, trainerUuid);
        class_2338 spawnerPos = parseSpawnerPosition(trainerId);
        // The spawner is cleared only if it still owns this trainer ID and UUID. The lifecycle
        // cleanup below runs either way.
        if (spawnerPos != null
                && level.method_8321(spawnerPos) instanceof GymTrainerSpawnerBlockEntity spawner
                && !spawner.clearActiveTrainerIfOwned(trainerId, trainerUuid)) {
            Constants.LOG.debug("Ignored stale battle cleanup for trainer {} ({}) at {}; "
                            + "current trainer is {} ({})",
                    trainerId, trainerUuid, spawnerPos, spawner.getLinkedTrainerId(),
                    spawner.getLinkedTrainerMobUUID());
        }
        TrainerLifecycle.cleanupOnGymBattleEnd(level, trainerId, trainerRef, unregisterRoster);
    }

    /**
     * Cleans up the managed trainer of a player's battle when the player's
     * battle state is torn down, using the battle registry or, failing that,
     * the player's gym battle context.
     */
    public static void onPlayerTransientTrainerCleanup(@Nullable class_3222 player) {
        if (player == null || !DeploymentPolicy.isWorldAuthority()) return;
        var context = GymBattleContext.get(player.method_5667());
        // The live battle registry is checked first; the stored gym context is only a fallback
        // once the battle is gone.
        var battle = BattleRegistry.getBattleByParticipatingPlayerId(player.method_5667());
        if (battle != null) {
            for (var actor : battle.getActors()) {
                if (!(actor instanceof EntityBackedBattleActor<?> entityActor) || actor instanceof PlayerBattleActor) {
                    continue;
                }
                String trainerId = getTrainerIdFromActor(entityActor);
                if (trainerId != null && isManagedTrainerFormat(trainerId)) {
                    class_1297 trainerEntity = entityActor.getEntity();
                    // The trainer's own level is preferred, since the trainer may sit in a
                    // different level than the player.
                    class_3218 level = trainerEntity != null
                            && trainerEntity.method_37908() instanceof class_3218 trainerLevel
                            ? trainerLevel
                            : player.method_51469();
                    cleanupManagedTrainerAfterNoDefeat(level, trainerEntity, trainerId);
                    return;
                }
            }
        }
        if (context == null) return;

        var level = player.field_13995.method_3847(context.dimension());
        if (level == null) {
            Constants.LOG.warn("[GymBattle] Spawner dimension {} of {}'s last battle no longer exists",
                    context.dimension().method_29177(), player.method_5477().getString());
            return;
        }
        if (!(level.method_8321(context.spawnerPos()) instanceof GymTrainerSpawnerBlockEntity spawner)) {
            return;
        }

        String trainerId = spawner.getLinkedTrainerId();
        UUID trainerUuid = spawner.getLinkedTrainerMobUUID();
        // Only managed-format trainers held by the spawner are cleaned up from the context.
        if (trainerId == null || !isManagedTrainerFormat(trainerId)) return;

        // Only clean up the trainer recorded in this player's battle context
        if (!context.trainerUuid().equals(trainerUuid)) return;

        var trainerEntity = level.method_14190(trainerUuid);
        // A native trainer now fighting another player is left alone. A trainer with no opponent
        // is still cleaned up.
        if (trainerEntity instanceof BrecherTrainerEntity nativeTrainer
                && nativeTrainer.getOpponentUuid() != null
                && !nativeTrainer.getOpponentUuid().equals(player.method_5667())) {
            return;
        }
        cleanupManagedTrainerAfterNoDefeat(level, trainerEntity, trainerId, trainerUuid);
        Constants.LOG.info("[GymBattle] Cleaned trainer {} from disconnect context after battle registry removal",
                trainerId);
    }

    /**
     * Whether the trainer's roster may be unregistered. Returns false only when
     * the spawner still holds this trainer ID but with a different trainer mob.
     */
    private static boolean mayUnregisterTrainerRoster(class_3218 level, String trainerId,
                                                      @Nullable UUID trainerUuid) {
        class_2338 spawnerPos = parseSpawnerPosition(trainerId);
        // With no parsable position or no spawner there, nothing can be holding the roster, so
        // unregistering is allowed.
        if (spawnerPos == null || !(level.method_8321(spawnerPos) instanceof GymTrainerSpawnerBlockEntity spawner)) {
            return true;
        }
        if (!trainerId.equals(spawner.getLinkedTrainerId())) {
            // The spawner no longer holds this trainer ID
            return true;
        }
        UUID currentTrainerUuid = spawner.getLinkedTrainerMobUUID();
        // Returns false only when the spawner still holds this ID under another mob. For example,
        // if the spawner holds the ID with mob A and this call is for mob B, the result is false.
        // A null current mob UUID, or a matching one, gives true.
        return currentTrainerUuid == null || currentTrainerUuid.equals(trainerUuid);
    }

    /**
     * Awards league points to the player based on linked blocks.
     *
     * @param spawnerPos The spawner block position
     * @param level The server level
     * @param player The winning player
     */
    private static void awardLeaguePoints(class_2338 spawnerPos, class_3218 level, class_3222 player) {
        class_2680 blockState = level.method_8320(spawnerPos);
        // Leader or trainer points are chosen by the spawner's block type, not by the trainer ID.
        boolean isLeader = blockState.method_26204() instanceof GymLeaderSpawnerBlock;

        // Get the linked controller via spawner block entity
        class_2586 spawnerBE = level.method_8321(spawnerPos);
        if (spawnerBE instanceof GymTrainerSpawnerBlockEntity spawner) {
            // Use the spawner's linked controller; attempt the one-time auto-link if none is set
            class_2338 controllerPos = spawner.getLinkedControllerPos();
            if (controllerPos == null && !spawner.isControllerLinkMigrationAttempted()) {
                var autoLink = attemptAutoLink(level, spawnerPos, spawner);
                controllerPos = autoLink.controllerPos();
                if (autoLink.fullyScanned()) {
                    spawner.setControllerLinkMigrationAttempted(true);
                }
            }
            if (controllerPos == null) {
                MessageHelper.sendActionBar(player, "actionbar.brecher_trainers.no_linked_gym");
                Constants.LOG.debug("No linked gym controller found for spawner at {}, no league points awarded", spawnerPos);
                return;
            }

            class_2586 controllerBE = level.method_8321(controllerPos);
            if (controllerBE instanceof GymControllerBlockEntity controller) {
                // Verify link validity — the linked block must be in the controller's list
                boolean linkValid = controller.getLinkedBlocks().stream()
                    .anyMatch(b -> b.pos.equals(spawnerPos));
                // Points are awarded only when the controller lists this spawner. Otherwise the
                // player gets the no-linked-gym action bar message.
                if (linkValid) {
                    awardLPToPlayer(player, controller, spawnerPos, isLeader);
                    return;
                }
            }
        }

        MessageHelper.sendActionBar(player, "actionbar.brecher_trainers.no_linked_gym");
        Constants.LOG.debug("No linked gym controller found for spawner at {}, no league points awarded", spawnerPos);
    }

    /**
     * Notifies linked dispensers when a trainer is defeated.
     */
    private static void notifyLinkedDispensers(class_2338 spawnerPos, class_3218 level) {
        class_2586 blockEntity = level.method_8321(spawnerPos);
        if (blockEntity instanceof net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity spawner) {
            spawner.notifyLinkedDispensers();
        }
    }

    /**
     * Result of an auto-link attempt. {@code controllerPos} is the controller
     * linked by this call (null if none). {@code fullyScanned} is false when
     * some position in the scan box was not loaded, so a negative result must
     * not be cached.
     */
    private record AutoLinkResult(@Nullable class_2338 controllerPos, boolean fullyScanned) {}

    /**
     * Attempts to auto-link a gym trainer spawner (previously linked via old
     * bidirectional system) to a nearby gym controller.
     *
     * @param level The server level
     * @param spawnerPos The spawner position
     * @param spawner The spawner's block entity
     * @return The linked controller plus full-scan status; controller is
     *         null if none found nearby
     */
    private static AutoLinkResult attemptAutoLink(class_3218 level, class_2338 spawnerPos,
                                                   GymTrainerSpawnerBlockEntity spawner) {
        // Spawners that cannot link to a controller are treated as fully scanned
        if (!spawner.canLinkToController()) {
            // No scan is done, and the result counts as complete so the attempt is recorded.
            return new AutoLinkResult(null, true);
        }

        // The radius applies on each axis, so the box is 17 x 17 x 17 = 4913 positions around the
        // spawner.
        final int MIGRATION_RADIUS = 8;
        // Tracks whether every position in the cubical box was loaded
        boolean fullyScanned = true;
        for (int x = -MIGRATION_RADIUS; x <= MIGRATION_RADIUS; x++) {
            for (int y = -MIGRATION_RADIUS; y <= MIGRATION_RADIUS; y++) {
                for (int z = -MIGRATION_RADIUS; z <= MIGRATION_RADIUS; z++) {
                    class_2338 checkPos = spawnerPos.method_10069(x, y, z);

                    // Skip unloaded positions, but record that the scan was partial
                    if (!level.method_8477(checkPos)) {
                        fullyScanned = false;
                        continue;
                    }

                    class_2586 be = level.method_8321(checkPos);
                    if (be instanceof GymControllerBlockEntity controller) {
                        // Found a controller - try to link this spawner (one-time migration)
                        GymLinkedBlock.BlockType type = spawner.getLinkableBlockType();
                        // A spawner with no linkable type is reported as fully scanned, so the
                        // caller records the attempt and does not scan again.
                        if (type == null) return new AutoLinkResult(null, true);

                        // If linking to this controller fails, the scan moves on to other
                        // controllers in the box.
                        if (GymLinkingOperations.linkBlockToController(level, controller, spawnerPos, type, null)) {
                            net.galvalor.brecher_trainers.Constants.LOG.info(
                                "Auto-linked spawner at {} to controller at {} (bidirectional migration)",
                                spawnerPos, checkPos);
                            return new AutoLinkResult(checkPos, true);
                        }
                    }
                }
            }
        }
        // No controller linked. fullyScanned is true only if every position in
        // the box was loaded; if not, the caller must not cache this negative result.
        return new AutoLinkResult(null, fullyScanned);
    }

    /**
     * Awards league points to the player for a gym battle win.
     *
     * @param player The winning player
     * @param controller The gym controller block entity
     * @param spawnerPos The spawner position that was defeated
     * @param isLeader Whether this was a gym leader
     */
    private static void awardLPToPlayer(class_3222 player,
                                         GymControllerBlockEntity controller,
                                         class_2338 spawnerPos,
                                         boolean isLeader) {
        // The award itself is handled by BlockLPAwarder
        BlockLPAwarder.AwardResult result;
        if (isLeader) {
            result = BlockLPAwarder.awardLeaderLP(player, controller, spawnerPos);
        } else {
            result = BlockLPAwarder.awardTrainerLP(player, controller, spawnerPos);
        }
        // The result is only logged; the player is not notified here
        Constants.LOG.debug("LP award result for {} at {}: awarded={}, amount={}, reason={}",
            isLeader ? "leader" : "trainer", spawnerPos.method_23854(),
            result.awarded(), result.amount(), result.reason());
    }

    // === Battle Clone Management (for server memory tracking) ===

    /**
     * Register battle clone UUIDs for a player.
     *
     * @param playerUUID The player's UUID
     * @param cloneUUIDs Set of battle clone Pokemon UUIDs
     */
    public static void registerClones(UUID playerUUID, Set<UUID> cloneUUIDs) {
        if (cloneUUIDs == null || cloneUUIDs.isEmpty()) {
            return;
        }
        // compute makes the merge atomic per player, and repeated calls add to the existing set
        // instead of replacing it.
        ACTIVE_CLONE_UUIDS.compute(playerUUID, (k, existing) -> {
            if (existing == null) {
                existing = ConcurrentHashMap.newKeySet();
            }
            existing.addAll(cloneUUIDs);
            return existing;
        });
        Constants.LOG.debug("[BattleCloneCleanup] Registered {} clone UUID(s) for player {}",
            cloneUUIDs.size(), playerUUID);
    }

    /**
     * Clear all tracked clones for a player.
     */
    public static void clearClones(UUID playerUUID) {
        // Only tracking is dropped here; clone entities already in the world are not discarded.
        Set<UUID> removedPokemon = ACTIVE_CLONE_UUIDS.remove(playerUUID);
        Set<UUID> removedEntity = ENTITY_UUIDS.remove(playerUUID);
        int totalRemoved = (removedPokemon != null ? removedPokemon.size() : 0)
                          + (removedEntity != null ? removedEntity.size() : 0);
        if (totalRemoved > 0) {
            Constants.LOG.debug("[BattleCloneCleanup] Cleared tracked clone UUIDs for player {} (pokemon={}, entity={})",
                playerUUID,
                removedPokemon != null ? removedPokemon.size() : 0,
                removedEntity != null ? removedEntity.size() : 0);
        }
    }

    /**
     * Clear all tracked clone UUIDs.
     */
    public static void clearAllTracking() {
        ACTIVE_CLONE_UUIDS.clear();
        ENTITY_UUIDS.clear();
    }

    // === Query Methods ===

    /**
     * Check if a Pokemon is a battle clone.
     */
    public static boolean isBattleClone(Pokemon pokemon) {
        return pokemon != null && pokemon.isBattleClone();
    }

    /**
     * Check if a specific Pokemon UUID is a tracked battle clone for a player.
     */
    public static boolean isTrackedClone(UUID ownerUUID, UUID cloneUUID) {
        // A null owner or clone UUID is never tracked.
        if (ownerUUID == null || cloneUUID == null) {
            return false;
        }
        Set<UUID> clones = ACTIVE_CLONE_UUIDS.get(ownerUUID);
        return clones != null && clones.contains(cloneUUID);
    }

    /**
     * Get total count of tracked clone entries (for monitoring/debugging).
     * Counts both Pokemon UUIDs and Entity UUIDs.
     */
    public static int getTrackedCloneCount() {
        int pokemonCount = ACTIVE_CLONE_UUIDS.values().stream()
            .mapToInt(Set::size)
            .sum();
        int entityCount = ENTITY_UUIDS.values().stream()
            .mapToInt(Set::size)
            .sum();
        // Pokemon and entity UUIDs are summed, so one clone that has joined a level counts twice.
        return pokemonCount + entityCount;
    }

    // === Entity-based clone tracking (for forced cleanup) ===

    /**
     * Called when a PokemonEntity joins a level (entity spawns in world).
     * Tracks battle clones that become entities for forced cleanup.
     *
     * NOTE: Only tracks clones that exist in ACTIVE_CLONE_UUIDS.
     *
     * @param pokemonEntity The PokemonEntity that just loaded
     */
    public static void onPokemonEntityJoinLevel(PokemonEntity pokemonEntity) {
        Pokemon pokemon = pokemonEntity.getPokemon();
        if (pokemon == null) {
            return;
        }

        // Check if this is a battle clone that we're tracking
        if (pokemon.isBattleClone()) {
            UUID ownerUUID = TemporaryBattlePokemon.playerOwner(pokemon);
            // An entity UUID is recorded only when registerClones has already listed the clone's
            // Pokemon UUID for this owner.
            if (isTrackedClone(ownerUUID, pokemon.getUuid())) {
                // Track this entity UUID for forced cleanup
                UUID entityUUID = pokemonEntity.method_5667();
                ENTITY_UUIDS.compute(ownerUUID, (k, existing) -> {
                    if (existing == null) {
                        existing = ConcurrentHashMap.newKeySet();
                    }
                    existing.add(entityUUID);
                    return existing;
                });
                Constants.LOG.debug(
                    "[BattleCloneCleanup] Battle clone joining level: species={}, pokemonUUID={}, entityUUID={}, owner={}",
                    pokemon.getSpecies().getName(), pokemon.getUuid(), entityUUID, ownerUUID);
            } else if (ownerUUID == null) {
                Constants.LOG.debug(
                    "[BattleCloneCleanup] Owner-less battle clone joined: species={}, pokemonUUID={}",
                    pokemon.getSpecies().getName(), pokemon.getUuid());
            } else {
                Constants.LOG.warn("[BattleCloneCleanup] Battle clone joined level without being tracked: "
                        + "species={}, pokemonUUID={}, owner={}",
                    pokemon.getSpecies().getName(), pokemon.getUuid(), ownerUUID);
            }
        }
    }

    /**
     * Forcibly removes all tracked clone entities for a player and clears
     * the player's clone tracking and battle context.
     *
     * @param player The player whose transient battle state is cleaned up
     */
    public static void onPlayerTransientCloneCleanup(class_1657 player) {
        if (player == null || player.method_37908().method_8608()) return;

        UUID playerUUID = player.method_5667();

        // Entity UUIDs are removed before discarding and clone UUIDs after it, the same order as
        // settleManagedBattleWithoutDefeat.
        Set<UUID> entityUUIDs = ENTITY_UUIDS.remove(playerUUID);
        if (entityUUIDs != null && !entityUUIDs.isEmpty()) {
            cleanupPlayerBattleClones(player, entityUUIDs);
        }
        ACTIVE_CLONE_UUIDS.remove(playerUUID);

        // Clear any remaining battle context for the player
        if (GymBattleContext.has(playerUUID)) {
            GymBattleContext.clear(playerUUID);
            Constants.LOG.info("[BattleCloneCleanup] Cleared transient battle context for player: {}", player.method_5477().getString());
        }
    }

    /**
     * Clean up stale entries for players who are no longer online.
     * This prevents memory leaks if a player disconnects without proper cleanup.
     *
     * @param server The MinecraftServer instance
     */
    public static void pruneStaleCloneEntries(MinecraftServer server) {
        // With both maps empty there is nothing to prune.
        if (ACTIVE_CLONE_UUIDS.isEmpty() && ENTITY_UUIDS.isEmpty()) {
            return;
        }

        int removedClones = 0;
        int removedEntities = 0;

        // Clean up entries for disconnected players
        var cloneIterator = ACTIVE_CLONE_UUIDS.entrySet().iterator();
        while (cloneIterator.hasNext()) {
            var entry = cloneIterator.next();
            // A whole entry is dropped when the lookup by its player UUID yields null. Its clone
            // entities are not discarded, only forgotten.
            if (server.method_3760().method_14602(entry.getKey()) == null) {
                cloneIterator.remove();
                removedClones++;
            }
        }

        var entityIterator = ENTITY_UUIDS.entrySet().iterator();
        while (entityIterator.hasNext()) {
            var entry = entityIterator.next();
            if (server.method_3760().method_14602(entry.getKey()) == null) {
                entityIterator.remove();
                removedEntities++;
            }
        }

        if (removedClones > 0 || removedEntities > 0) {
            Constants.LOG.info("[BattleCloneCleanup] Pruned stale entries: {} clone sets, {} entity sets",
                removedClones, removedEntities);
        }
    }

    /**
     * Internal: Forcibly remove tracked clone entities for a player.
     */
    private static void cleanupPlayerBattleClones(class_1657 player, Set<UUID> entityUUIDs) {
        // We need to access the player's level
        if (!(player.method_37908() instanceof net.minecraft.class_3218 currentLevel)) {
            return;
        }

        int discarded = 0;
        for (UUID entityUUID : entityUUIDs) {
            net.minecraft.class_1297 entity = null;

            // Search all dimensions when the server is available
            if (player.method_5682() != null) {
                // Stops at the first level holding the UUID.
                for (var level : player.method_5682().method_3738()) {
                    entity = level.method_14190(entityUUID);
                    if (entity != null) break;
                }
            } else {
                // Fallback to current level only
                entity = currentLevel.method_14190(entityUUID);
            }

            // UUIDs that are not found, or that are not a PokemonEntity, are skipped and not
            // counted.
            if (entity instanceof PokemonEntity pokemonEntity) {
                Pokemon pokemon = pokemonEntity.getPokemon();

                Constants.LOG.debug(
                    "[BattleCloneCleanup] Discarding clone: species={}, entityUUID={}, pos=[{},{},{}]",
                    pokemon != null ? pokemon.getSpecies().getName() : "unknown",
                    entityUUID,
                    (int)entity.method_23317(),
                    (int)entity.method_23318(),
                    (int)entity.method_23321());

                // Remove entity from world
                pokemonEntity.method_31472();
                discarded++;
            }
        }

        if (discarded > 0) {
            Constants.LOG.info("[BattleCloneCleanup] Cleaned up {} clone(s) for player {}",
                discarded, player.method_5477().getString());
        }
    }
}
