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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.battle.GymBattleContext;
import net.galvalor.brecher_trainers.block.AbstractGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.AbstractLockedGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.GymLeaderSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.league.BlockLPAwarder;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.trainer.BattleOutcomes;
import net.galvalor.brecher_trainers.trainer.TrainerLifecycle;
import net.galvalor.brecher_trainers.trainer.TrainerSpawner;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.MessageHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Centralized handler for all Cobblemon battle victory events.
 *
 * <h3>Battle Victory Dispatch</h3>
 * <p>This is the SINGLE handler for {@code CobblemonEvents.BATTLE_VICTORY}.
 * All downstream handlers (gym battle, standalone battle) are called
 * from here to guarantee deterministic ordering.
 *
 * <h3>Battle Clone Cleanup</h3>
 * <p>Handles cleanup of battle clone Pokemon to prevent leakage between battles:
 * <ul>
 *   <li>Subscribe to POKEMON_ENTITY_SAVE_TO_WORLD — cancel save for tracked clones</li>
 *   <li>Subscribe to POKEMON_ENTITY_LOAD — allow stale clones from other mods</li>
 *   <li>Track clone UUIDs per player for authoritative identification</li>
 *   <li>Clear tracking entries on player logout, death, and battle end</li>
 * </ul>
 */
public final class CommonCobblemonEvents {

    /**
     * Holds only static handlers and shared tracking state; never instantiated.
     */
    private CommonCobblemonEvents() {
    }

    // Track active battle clone UUIDs using per-player Sets
    // Map: Player UUID -> Set of clone Pokemon UUIDs
    private static final ConcurrentHashMap<UUID, Set<UUID>> ACTIVE_CLONE_UUIDS = new ConcurrentHashMap<>();

    // Track clone entity UUIDs per player for cleanup on death/logout
    private static final ConcurrentHashMap<UUID, Set<UUID>> ENTITY_UUIDS = new ConcurrentHashMap<>();

    /**
     * Register all Cobblemon event handlers.
     * Called once during mod initialization.
     */
    public static void register() {
        registerBattleVictoryDispatcher();
        registerCloneProtection();
        Constants.LOG.info("Registered all Cobblemon event handlers");
    }

    // ==================== BATTLE VICTORY DISPATCH ====================

    /**
     * Register the single BATTLE_VICTORY event dispatcher.
     * All downstream gym and standalone battle handlers are called from here,
     * guaranteeing deterministic ordering.
     */
    private static void registerBattleVictoryDispatcher() {
        // This is the only BATTLE_VICTORY subscriber, so the order below is the order every battle
        // sees. Gym handling first, then standalone handling, then resolving the outcome.
        // BattleOutcomes.resolve must stay last, after every consumer has read the battle.
        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.NORMAL, battleVictory -> {
            // 1. Gym battle handling
            handleGymBattleVictory(battleVictory);

            // 2. Standalone trainer battle handling
            handleStandaloneBattleVictory(battleVictory.getBattle(), battleVictory.getWinners(), battleVictory.getLosers());

            // Last downstream consumer; resolve the battle's outcome entry.
            BattleOutcomes.resolve(battleVictory.getBattle().getBattleId());

            // Kotlin event callbacks must return Unit.
            return Unit.INSTANCE;
        });
    }

    /**
     * Handles BATTLE_VICTORY events to detect when managed trainers (gym or standalone) are defeated.
     * Updates gym spawner groups, awards league points for gym battles, and triggers completion actions.
     * When a managed trainer wins instead, records the loss and frees the trainer.
     *
     * @param event the battle victory event
     */
    private static void handleGymBattleVictory(BattleVictoryEvent event) {
        // Only the world authority changes spawners, player data or trainers. Elsewhere the event
        // is ignored, including the clone-tracking cleanup below.
        if (!DeploymentPolicy.isWorldAuthority()) {
            return;
        }

        Constants.LOG.debug("Battle victory event fired! Checking for gym trainers...");

        // Clean up battle clone tracking for all players involved in this battle
        for (var player : event.getBattle().getPlayers()) {
            UUID playerUUID = player.getUUID();
            clearClones(playerUUID);
            GymBattleContext.clear(playerUUID);
        }

        try {
            Constants.LOG.debug("Winners: {}", event.getWinners().size());
            Constants.LOG.debug("Losers: {}", event.getLosers().size());

            // Check if any of the losers (defeated trainers) are gym trainers
            for (BattleActor actor : event.getLosers()) {
                Constants.LOG.debug("Checking loser actor type: {}", actor.getClass().getSimpleName());
                if (actor instanceof EntityBackedBattleActor<?> entityBackedActor) {
                    // Don't process PlayerBattleActors (player teams)
                    if (actor instanceof PlayerBattleActor) {
                        continue;
                    }

                    // This is a trainer (entity-backed battle actor)
                    Constants.LOG.debug("Found entity-backed non-player actor (trainer), getting trainer ID...");
                    String trainerId = getTrainerIdFromActor(entityBackedActor);

                    Constants.LOG.debug("Trainer ID: {}", trainerId);

                    if (trainerId != null && isGymTrainerFormat(trainerId)) {
                        Constants.LOG.info("Gym trainer {} was defeated!", trainerId);

                        // Get the player from the battle
                        List<ServerPlayer> players = event.getBattle().getPlayers();
                        if (players.isEmpty()) {
                            Constants.LOG.warn("No players found in battle!");
                            // This return ends the whole handler, which also skips the
                            // winning-trainer section below. That section needs a player from the
                            // same list, so it would do nothing here anyway.
                            return;
                        }

                        // Only the first player is used, to find the server level and thread.
                        // League credit goes to every PlayerBattleActor among the winners.
                        ServerPlayer player = players.iterator().next();

                        // Schedule handler to run on the server thread after this event returns
                        if (player.level() instanceof ServerLevel serverLevel) {
                            // Capture values that need to be effectively final for lambda
                            final var entity = entityBackedActor.getEntity();
                            // The lambda runs after the event has returned, so it works on its own
                            // list of the winners captured now.
                            final var finalWinners = new ArrayList<>(event.getWinners());

                            // Schedule to run on server thread
                            serverLevel.getServer().execute(() -> {
                                Constants.LOG.debug("Battle handler thread: {}", Thread.currentThread().getName());
                                // Resolved before the try block so the finally clause can pass it
                                // to cleanup even when spawner progression throws.
                                var trainerRef = Services.trainerEntities().fromEntity(entity);
                                // Computed before the spawner is updated below, while the spawner
                                // still links the trainer it had during the battle. Updating it
                                // first clears that active state, and this check would then return
                                // a different answer.
                                boolean unregisterRoster = mayUnregisterTrainerRoster(serverLevel, trainerId, entity.getUUID());

                                try {
                                    // Update the gym spawner and get its position
                                    BlockPos spawnerPos = updateMirrorSpawner(trainerId, entity.getUUID(), serverLevel);

                                    // A null position means no gym progression: unparseable ID, no
                                    // spawner block entity, or a stale or orphan trainer the
                                    // spawner no longer owns. The finally clause still cleans up
                                    // the trainer. After the winners loop, controllers, completion
                                    // triggers and dispensers are notified in that order.
                                    if (spawnerPos != null) {
                                        for (BattleActor winnerActor : finalWinners) {
                                            // Each winner has its own try, so an error for one
                                            // player does not stop credit for the others or the
                                            // notifications after the loop.
                                            try {
                                                if (winnerActor instanceof PlayerBattleActor playerActor) {
                                                    var playerEntity = playerActor.getEntity();
                                                    if (playerEntity instanceof ServerPlayer winningPlayer) {
                                                        // Track win in the player's league data
                                                        var playerData = Services.playerData().getLeagueData(winningPlayer);
                                                        playerData.recordBattleWin();
                                                        Constants.LOG.debug("Recorded gym battle win for {}", winningPlayer.getName().getString());

                                                        // Award league points for this block
                                                        awardLeaguePoints(spawnerPos, serverLevel, winningPlayer);
                                                    } else {
                                                        Constants.LOG.warn("Winner actor entity is not ServerPlayer: {}",
                                                            playerEntity != null ? playerEntity.getClass().getSimpleName() : "null");
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Constants.LOG.error("Error processing winner actor", e);
                                            }
                                        }

                                        // Notify linked Gym Controller BlockEntities about battle defeat
                                        notifyGymControllers(spawnerPos, serverLevel);

                                        // Notify linked Completion Triggers
                                        notifyCompletionTriggers(spawnerPos, serverLevel);

                                        // Notify linked Dispensers
                                        notifyLinkedDispensers(spawnerPos, serverLevel);
                                    }
                                } catch (Exception e) {
                                    Constants.LOG.error("Error in battle victory handler for trainer {}", trainerId, e);
                                } finally {
                                    // Always runs, after a defeat, a stale trainer or an
                                    // exception, so the trainer entity is never left behind.
                                    TrainerLifecycle.cleanupOnGymDefeat(serverLevel, trainerId, trainerRef, unregisterRoster);
                                }
                            });
                        } else {
                            Constants.LOG.warn("Battle victory event received non-ServerLevel: {}", player.level().getClass().getSimpleName());
                            // Returning here also skips the winning-trainer section. That section
                            // takes its level from the same first player, so it would fail the
                            // same check.
                            return;
                        }
                    }
                }
            }

            // A managed trainer among the winners: record the players' loss and free the trainer
            EntityBackedBattleActor<?> winningTrainer = null;
            String winningTrainerId = null;
            for (BattleActor actor : event.getWinners()) {
                if (!(actor instanceof EntityBackedBattleActor<?> entityBackedActor) || actor instanceof PlayerBattleActor) {
                    continue;
                }
                String trainerId = getTrainerIdFromActor(entityBackedActor);
                if (trainerId != null && isManagedTrainerFormat(trainerId)) {
                    winningTrainer = entityBackedActor;
                    winningTrainerId = trainerId;
                    break;
                }
            }

            if (winningTrainer != null) {
                List<ServerPlayer> battlePlayers = event.getBattle().getPlayers();
                if (!battlePlayers.isEmpty()) {
                    ServerPlayer anyPlayer = battlePlayers.iterator().next();
                    if (anyPlayer.level() instanceof ServerLevel serverLevel) {
                        final var loserActors = new ArrayList<>(event.getLosers());
                        final Entity trainerEntity = winningTrainer.getEntity();
                        final String finalTrainerId = winningTrainerId;
                        serverLevel.getServer().execute(() -> {
                            // Only gym trainers record a loss in league data. A winning standalone
                            // trainer is freed without any loss being recorded.
                            if (isGymTrainerFormat(finalTrainerId)) {
                                for (BattleActor loserActor : loserActors) {
                                    try {
                                        if (loserActor instanceof PlayerBattleActor playerActor
                                                && playerActor.getEntity() instanceof ServerPlayer losingPlayer) {
                                            LeaguePlayerData playerData = Services.playerData().getLeagueData(losingPlayer);
                                            playerData.recordBattleLoss();
                                            Constants.LOG.debug("Recorded gym battle loss for {}", losingPlayer.getName().getString());
                                        }
                                    } catch (Exception e) {
                                        Constants.LOG.error("Error recording battle loss for actor", e);
                                    }
                                }
                            }
                            cleanupManagedTrainerAfterNoDefeat(serverLevel, trainerEntity, finalTrainerId);
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Any error in the scheduling phase is logged here. Errors inside the queued tasks are
            // caught within those tasks.
            Constants.LOG.error("Error handling battle victory for gym trainer", e);
        }
    }

    /**
     * Handles standalone trainer battle completion to start linked block cooldowns.
     *
     * <p>Only processes trainers with standalone IDs ("standalone_trainer_") that were
     * spawned from spawners supporting cooldowns. Other trainers are cleaned up as orphans.
     */
    private static void handleStandaloneBattleVictory(PokemonBattle battle,
                                                       Iterable<BattleActor> winners,
                                                       Iterable<BattleActor> losers) {
        if (!DeploymentPolicy.isWorldAuthority()) {
            return;
        }

        EntityBackedBattleActor<?> trainerActor = null;
        PlayerBattleActor playerActor = null;

        // Only the first player winner and the first non-player entity loser are considered. Other
        // actors in the same battle are ignored.
        for (BattleActor winner : winners) {
            if (winner instanceof PlayerBattleActor pba) {
                playerActor = pba;
                break;
            }
        }

        for (BattleActor loser : losers) {
            if (loser instanceof EntityBackedBattleActor<?> eba && !(loser instanceof PlayerBattleActor)) {
                trainerActor = eba;
                break;
            }
        }

        // Nothing happens unless a player beat a trainer. Battles a trainer won are freed in the
        // gym handler above.
        if (trainerActor == null || playerActor == null) {
            return;
        }

        LivingEntity entity = trainerActor.getEntity();
        TrainerEntityRef ref = Services.trainerEntities().fromEntity(entity);
        if (ref == null) {
            Constants.LOG.debug("StandaloneTrainerBattleHandler: Entity is not TrainerMob");
            return;
        }

        String trainerId = ref.getTrainerId();
        // Gym trainer IDs stop here; their defeats were already handled by handleGymBattleVictory.
        if (!isStandaloneTrainerFormat(trainerId)) {
            return;
        }

        ServerPlayer player = playerActor.getEntity();
        if (player == null) {
            return;
        }

        // The level comes from the winning player, not from the trainer entity.
        ServerLevel level = player.serverLevel();
        BlockPos spawnerPos = TrainerSpawner.getSpawnerPosition(ref);
        if (spawnerPos == null) {
            Constants.LOG.debug("StandaloneTrainerBattleHandler: No spawner position for trainer {}",
                    ref.getTrainerId());
            // Cleanup is queued onto the server thread instead of running inside the event. The
            // same holds for the branches below.
            level.getServer().execute(() -> TrainerLifecycle.cleanupOrphan(level, trainerId, ref, null));
            return;
        }

        var be = level.getBlockEntity(spawnerPos);
        if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
            // A spawner without cooldown support is treated as not owning a standalone trainer, so
            // the trainer is removed as an orphan rather than defeated.
            if (!spawner.supportsCooldown()) {
                Constants.LOG.debug("StandaloneTrainerBattleHandler: Spawner at {} is not standalone", spawnerPos);
                level.getServer().execute(() -> TrainerLifecycle.cleanupOrphan(level, trainerId, ref, spawner));
                return;
            }

            Constants.LOG.info("StandaloneTrainerBattleHandler: Player {} defeated standalone trainer at {}",
                    player.getName().getString(), spawnerPos);
            level.getServer().execute(() -> TrainerLifecycle.cleanupOnStandaloneDefeat(level, trainerId, ref, spawner));
        } else {
            Constants.LOG.warn("StandaloneTrainerBattleHandler: No spawner BlockEntity at {}", spawnerPos);
            level.getServer().execute(() -> TrainerLifecycle.cleanupOrphan(level, trainerId, ref, null));
        }
    }

    // ==================== BATTLE CLONE CLEANUP ====================

    /**
     * Register event handlers for battle clone Pokemon.
     *
     * <p>Saves of battle clones tracked through {@link #registerClones(UUID, Set)} are
     * cancelled. Owner-less battle clones (such as trainer NPC team swaps) and untracked
     * clones are allowed to save normally. Loads of battle clones are allowed and logged.
     *
     * <p>Also settles managed trainer battles that the player fled.
     */
    private static void registerCloneProtection() {
        // Cancel saves for tracked clones owned by a player. Skip owner-less trainer NPC clones.
        CobblemonEvents.POKEMON_ENTITY_SAVE_TO_WORLD.subscribe(Priority.HIGHEST, saveEvent -> {
            // Runs at HIGHEST priority. Only clones whose owner and Pokemon UUID were registered
            // through registerClones are cancelled. Owner-less clones fail isTrackedClone and save
            // normally.
            PokemonEntity pokemonEntity = saveEvent.getPokemonEntity();
            Pokemon pokemon = pokemonEntity.getPokemon();

            if (pokemon != null && pokemon.isBattleClone()) {
                UUID ownerUUID = pokemon.getOwnerUUID();
                if (isTrackedClone(ownerUUID, pokemon.getUuid())) {
                    Constants.LOG.warn(
                        "[BattleCloneCleanup] PREVENTED SAVE of tracked battle clone: species={}, uuid={}, owner={}",
                        pokemon.getSpecies().getName(),
                        pokemon.getUuid(),
                        ownerUUID
                    );
                    saveEvent.cancel();
                    return Unit.INSTANCE;
                }
            }

            return Unit.INSTANCE;
        });

        // Allow all battle clones to load; tracked ones are kept from being saved above.
        CobblemonEvents.POKEMON_ENTITY_LOAD.subscribe(Priority.HIGHEST, loadEvent -> {
            // This handler only logs. Loads are never cancelled, because clones tracked here are
            // already kept from saving.
            PokemonEntity pokemonEntity = loadEvent.getPokemonEntity();
            Pokemon pokemon = pokemonEntity.getPokemon();

            if (pokemon != null && pokemon.isBattleClone()) {
                Constants.LOG.debug(
                    "[BattleCloneCleanup] Allowing load of battle clone (may be from other mod): species={}, uuid={}, owner={}",
                    pokemon.getSpecies().getName(),
                    pokemon.getUuid(),
                    pokemon.getOwnerUUID()
                );
            }

            return Unit.INSTANCE;
        });

        // Settle managed trainer battles the player fled.
        CobblemonEvents.BATTLE_FLED.subscribe(Priority.NORMAL, fledEvent -> {
            var playerEntity = fledEvent.getPlayer().getEntity();
            if (playerEntity instanceof ServerPlayer player) {
                settleManagedBattleWithoutDefeat(fledEvent.getBattle(), player);
            }
            return Unit.INSTANCE;
        });

        Constants.LOG.info("[BattleCloneCleanup] Registered Cobblemon save/load prevention handlers");
    }

    /**
     * Cancel a local battle without reporting it as player progress or a trainer
     * defeat, freeing the managed trainer using it.
     */
    public static void settleManagedBattleWithoutDefeat(PokemonBattle battle, ServerPlayer player) {
        UUID playerUUID = player.getUUID();

        // Discard tracked clone entities.
        Set<UUID> entityUUIDs = ENTITY_UUIDS.remove(playerUUID);
        if (entityUUIDs != null && !entityUUIDs.isEmpty()) {
            Constants.LOG.info(
                "[BattleCloneCleanup] Player {} left battle without a result, cleaning {} tracked clone(s)",
                player.getName().getString(), entityUUIDs.size()
            );
            cleanupPlayerBattleClones(player, entityUUIDs);
        }
        ACTIVE_CLONE_UUIDS.remove(playerUUID);
        GymBattleContext.clear(playerUUID);

        // The outcome stays unresolved while a trainer actor's ID cannot be read
        boolean settled = true;
        // If the player is not on a ServerLevel, no actor is checked and the outcome is resolved
        // with settled still true.
        if (player.level() instanceof ServerLevel sl) {
            for (BattleActor actor : battle.getActors()) {
                if (!(actor instanceof EntityBackedBattleActor<?> eba) || actor instanceof PlayerBattleActor) {
                    continue;
                }

                String trainerId = getTrainerIdFromActor(eba);
                if (trainerId == null) {
                    // With an unreadable trainer ID the outcome stays unresolved, unless a later
                    // actor turns out to be a managed trainer.
                    settled = false;
                } else if (isManagedTrainerFormat(trainerId)) {
                    Entity trainerEntity = eba.getEntity();
                    MinecraftServer server = sl.getServer();
                    // Queued as a tick task instead of run inline, so the trainer is freed after
                    // the fled event has returned.
                    server.tell(new TickTask(server.getTickCount(),
                            () -> cleanupManagedTrainerAfterNoDefeat(sl, trainerEntity, trainerId)));
                    // Finding a managed trainer settles the outcome even if an earlier actor's ID
                    // could not be read.
                    settled = true;
                    break;
                }
            }
        }
        if (settled) BattleOutcomes.resolve(battle.getBattleId());
    }

    /**
     * Settle a managed battle that ended without a result and free the
     * trainer's spawner.
     */
    public static void settleBattleWithoutResult(UUID playerUUID, Entity trainerEntity, String trainerId) {
        if (!DeploymentPolicy.isWorldAuthority()) {
            return;
        }

        GymBattleContext.GymBattleInfo context = GymBattleContext.get(playerUUID);
        // The player's context is cleared only when it refers to this trainer entity, so a context
        // for a different trainer is kept.
        if (context != null && context.trainerUuid().equals(trainerEntity.getUUID())) {
            GymBattleContext.clear(playerUUID);
        }

        // Unmanaged IDs and entities outside a ServerLevel get only the context check above.
        if (!isManagedTrainerFormat(trainerId) || !(trainerEntity.level() instanceof ServerLevel level)) {
            return;
        }

        Constants.LOG.info("Battle with trainer {} ended without a result; freeing its spawner", trainerId);
        cleanupManagedTrainerAfterNoDefeat(level, trainerEntity, trainerId);
    }

    /**
     * Extract the trainer ID from a battle actor.
     *
     * @param actor the entity-backed battle actor
     * @return the trainer ID, or null if not found
     */
    private static String getTrainerIdFromActor(EntityBackedBattleActor<?> actor) {
        // Any exception while resolving the entity is logged and turned into null. Callers treat
        // null as "not a trainer".
        try {
            var entity = actor.getEntity();
            var ref = Services.trainerEntities().fromEntity(entity);
            return ref != null ? ref.getTrainerId() : null;
        } catch (Exception e) {
            Constants.LOG.warn("Failed to get trainer ID from actor", e);
            return null;
        }
    }

    /**
     * Check if a trainer ID is in the gym trainer format.
     * Format: "gym_trainer_{x}_{y}_{z}_{teamIndex}"
     *
     * @param trainerId the trainer ID to check
     * @return true if it's a gym trainer
     */
    public static boolean isGymTrainerFormat(String trainerId) {
        // Prefix check only; the rest of the ID is not validated here.
        return trainerId != null && !trainerId.isEmpty() && trainerId.startsWith("gym_trainer_");
    }

    public static boolean isStandaloneTrainerFormat(String trainerId) {
        return trainerId != null && trainerId.startsWith("standalone_trainer_");
    }

    public static boolean isManagedTrainerFormat(String trainerId) {
        return isGymTrainerFormat(trainerId) || isStandaloneTrainerFormat(trainerId);
    }

    /**
     * Parse the spawner block position from a gym trainer ID.
     * Format: "gym_trainer_{x}_{y}_{z}_{teamIndex}"
     *
     * @param trainerId the trainer ID to parse
     * @return the spawner's BlockPos, or null if parsing fails
     */
    public static BlockPos parseSpawnerPosition(String trainerId) {
        // Example: "gym_trainer_253_64_100_0" splits into [gym, trainer, 253, 64, 100, 0], giving
        // BlockPos(253, 64, 100). A negative coordinate such as "-12" parses because '-' is not a
        // separator. The prefix is not checked, and parts after the sixth are ignored. Only
        // NumberFormatException is caught, so a null ID throws.
        try {
            // Format: gym_trainer_253_64_100_0
            // Extract the coordinate portion
            String[] parts = trainerId.split("_");
            // Fewer than six parts cannot hold the three coordinates plus the team index.
            if (parts.length < 6) {
                Constants.LOG.warn("Invalid gym trainer ID format: {}", trainerId);
                return null;
            }

            int x = Integer.parseInt(parts[2]);
            int y = Integer.parseInt(parts[3]);
            int z = Integer.parseInt(parts[4]);

            return new BlockPos(x, y, z);
        } catch (NumberFormatException e) {
            Constants.LOG.error("Failed to parse coordinates from trainer ID: {}", trainerId, e);
            return null;
        }
    }

    /**
     * Update the gym spawner for a defeated trainer.
     * Marks the trainer as defeated and activates continuous redstone signal.
     *
     * @param trainerId the defeated trainer's ID
     * @param trainerUuid the defeated trainer's entity UUID
     * @param level the server level
     * @return the spawner's BlockPos, or null if not found
     */
    private static BlockPos updateMirrorSpawner(String trainerId, UUID trainerUuid, ServerLevel level) {
        try {
            // Parse the spawner position from the trainer ID
            BlockPos spawnerPos = parseSpawnerPosition(trainerId);
            if (spawnerPos == null) {
                Constants.LOG.warn("Failed to parse spawner position from trainer ID: {}", trainerId);
                return null;
            }

            // Get the spawner block entity
            BlockEntity blockEntity = level.getBlockEntity(spawnerPos);

            if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                // A trainer the spawner no longer owns, matched by both ID and entity UUID, gives
                // no progression. Returning null also skips LP and notifications.
                if (!spawner.ownsTrainer(trainerId, trainerUuid)) {
                    Constants.LOG.info("Defeated trainer {} is not the active trainer at {} (orphan/stale) - skipping gym progression",
                            trainerId, spawnerPos);
                    return null;
                }

                // Get the trainer UUID that was defeated
                UUID trainerUUID = spawner.getLinkedTrainerMobUUID();
                Constants.LOG.info("Trainer {} (UUID: {}) was defeated, clearing active state", spawner.getLinkedTrainerId(), trainerUUID);

                // Mark trainer as defeated (clears active trainer state)
                spawner.handleBattleDefeat();

                // Update the blockstate to show trainer is defeated
                // Use continuous signal for defeated state
                BlockState blockState = level.getBlockState(spawnerPos);
                // Locked and unlocked spawner blocks each set their own powered state, so the
                // block class decides which setter applies.
                if (blockState.getBlock() instanceof AbstractLockedGymSpawnerBlock) {
                    AbstractLockedGymSpawnerBlock.setPowered(level, spawnerPos, true);
                } else {
                    AbstractGymSpawnerBlock.setPowered(level, spawnerPos, true);
                }

                Constants.LOG.info("Updated gym spawner at {} - continuous signal activated", spawnerPos);
                return spawnerPos;
            } else {
                Constants.LOG.warn("No gym spawner found at {} for trainer {}", spawnerPos, trainerId);
            }

        } catch (Exception e) {
            Constants.LOG.error("Failed to update gym spawner for trainer {}", trainerId, e);
        }

        return null;
    }

    /**
     * Notify linked completion triggers when a gym spawner is defeated.
     *
     * @param spawnerPos the position of the defeated spawner
     * @param level the server level
     */
    private static void notifyCompletionTriggers(BlockPos spawnerPos, ServerLevel level) {
        BlockEntity blockEntity = level.getBlockEntity(spawnerPos);
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            spawner.notifyLinkedCompletionTriggers();
        }
    }

    /**
     * Notifies linked gym controller when a gym block is defeated.
     *
     * <p>Requires a valid bidirectional link between the spawner and controller.
     * If no link exists, the defeat notification is not sent and gym progression
     * is not registered. Admins must use the Gym Linker tool to establish links.
     */
    private static void notifyGymControllers(BlockPos spawnerPos, ServerLevel level) {
        // Spawner -> Controller: Use tracked link
        BlockEntity spawnerBE = level.getBlockEntity(spawnerPos);
        if (spawnerBE instanceof GymTrainerSpawnerBlockEntity spawner) {
            BlockPos controllerPos = spawner.getLinkedControllerPos();

            // The proximity scan runs only while no controller is linked and no complete scan has
            // finished before. awardLeaguePoints runs earlier for each winner and may already have
            // tried this scan.
            if (controllerPos == null && !spawner.isControllerLinkMigrationAttempted()) {
                AutoLinkResult autoLink = attemptAutoLink(level, spawnerPos, spawner);
                controllerPos = autoLink.controllerPos();
                // The attempt is marked as done only when every position in the radius was loaded.
                // A scan that hit unloaded chunks is tried again on a later defeat.
                if (autoLink.fullyScanned()) {
                    spawner.setControllerLinkMigrationAttempted(true);
                }
            }

            if (controllerPos == null) {
                // No link established - defeats are not registered for unlinked blocks
                Constants.LOG.warn("[GymBattle] Spawner at {} has no linked controller within 8 blocks. " +
                    "Trainer defeat not registered. Re-link using Gym Linker tool.", spawnerPos);
                return;
            }

            BlockEntity controllerBE = level.getBlockEntity(controllerPos);
            if (controllerBE instanceof GymControllerBlockEntity controller) {
                // Validate bidirectional link
                if (controller.getLinkedBlocks().stream().anyMatch(b -> b.pos.equals(spawnerPos))) {
                    controller.updateBlockStatus(spawnerPos, GymLinkedBlock.TrainerStatus.DEFEATED);
                    Constants.LOG.debug("Notified controller at {} via direct link", controllerPos);
                    return;
                }
            }
        }

        // No valid link found - defeat not registered
        Constants.LOG.warn("[GymBattle] Spawner at {} has no valid controller link. " +
            "Trainer defeat not registered. Re-link using Gym Linker tool.", spawnerPos);
    }

    /**
     * Frees a managed trainer after its battle ended without a defeat, using the
     * entity's UUID for the ownership check.
     */
    private static void cleanupManagedTrainerAfterNoDefeat(ServerLevel level, Entity trainerEntity, String trainerId) {
        cleanupManagedTrainerAfterNoDefeat(level, trainerEntity, trainerId,
                trainerEntity != null ? trainerEntity.getUUID() : null);
    }

    /**
     * Variant with explicit trainer UUID. Stops the trainer's battle, clears the
     * spawner's active trainer if it still owns this trainer, and runs the battle-end
     * cleanup. Does NOT mark the trainer defeated, power the spawner, or credit the
     * gym controller.
     *
     * @param level         the trainer's level
     * @param trainerEntity the trainer entity, or {@code null} if already gone
     * @param trainerId     the trainer ID
     * @param trainerUuid   the trainer NPC's entity UUID, used to verify ownership
     */
    private static void cleanupManagedTrainerAfterNoDefeat(ServerLevel level,
                                                           @Nullable Entity trainerEntity,
                                                           String trainerId,
                                                           @Nullable UUID trainerUuid) {
        // With no entity, no battle is stopped; the spawner and lifecycle cleanup still run by
        // trainer ID.
        TrainerEntityRef ref = trainerEntity != null
                ? Services.trainerEntities().fromEntity(trainerEntity)
                : null;
        if (ref != null) {
            Services.trainerBattle().stopBattleForTrainer(ref);
        }

        // Same ordering as in the defeat path: the roster check must read the spawner before
        // clearActiveTrainerIfOwned can clear its active trainer.
        boolean unregisterRoster = mayUnregisterTrainerRoster(level, trainerId, trainerUuid);
        BlockPos spawnerPos = parseSpawnerPosition(trainerId);
        if (spawnerPos != null
                && level.getBlockEntity(spawnerPos) instanceof GymTrainerSpawnerBlockEntity spawner
                && !spawner.clearActiveTrainerIfOwned(trainerId, trainerUuid)) {
            Constants.LOG.debug(
                    "Ignored stale battle cleanup for trainer {} ({}) at {}; current trainer is {} ({})",
                    trainerId,
                    trainerUuid,
                    spawnerPos,
                    spawner.getLinkedTrainerId(),
                    spawner.getLinkedTrainerMobUUID()
            );
        }

        TrainerLifecycle.cleanupOnGymBattleEnd(level, trainerId, ref, unregisterRoster);
    }

    /**
     * Disconnect fallback for managed NPC battles. Uses the player's active battle
     * if it is still registered, otherwise the player's gym battle context.
     */
    public static void onPlayerTransientTrainerCleanup(ServerPlayer player) {
        if (player == null || !DeploymentPolicy.isWorldAuthority()) {
            return;
        }

        GymBattleContext.GymBattleInfo context = GymBattleContext.get(player.getUUID());
        // A battle still in the registry comes first, and only its first managed trainer is
        // cleaned. The saved gym context is used only when no such battle is found.
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayerId(player.getUUID());
        if (battle != null) {
            for (BattleActor actor : battle.getActors()) {
                if (!(actor instanceof EntityBackedBattleActor<?> eba) || actor instanceof PlayerBattleActor) {
                    continue;
                }
                String trainerId = getTrainerIdFromActor(eba);
                if (trainerId == null || !isManagedTrainerFormat(trainerId)) {
                    continue;
                }
                Entity trainerEntity = eba.getEntity();
                // The trainer's own level is preferred; the player's level is used when the entity
                // is gone or not on a ServerLevel.
                ServerLevel level = trainerEntity != null && trainerEntity.level() instanceof ServerLevel trainerLevel
                        ? trainerLevel
                        : player.serverLevel();
                cleanupManagedTrainerAfterNoDefeat(level, trainerEntity, trainerId);
                return;
            }
        }

        if (context == null) {
            return;
        }

        // The context stores the dimension and position of the spawner, which may be in a
        // different level from the player.
        ServerLevel level = player.server.getLevel(context.dimension());
        if (level == null) {
            Constants.LOG.warn("[GymBattle] Spawner dimension {} of {}'s last battle no longer exists",
                    context.dimension().location(), player.getName().getString());
            return;
        }

        if (!(level.getBlockEntity(context.spawnerPos()) instanceof GymTrainerSpawnerBlockEntity spawner)) {
            // No spawner at the recorded position; nothing to clean.
            return;
        }

        String trainerId = spawner.getLinkedTrainerId();
        UUID trainerUuid = spawner.getLinkedTrainerMobUUID();
        if (trainerId == null || !isManagedTrainerFormat(trainerId)) {
            return;
        }

        // Only clean the trainer this player's context refers to.
        if (!context.trainerUuid().equals(trainerUuid)) {
            return;
        }

        // The entity may be unloaded, giving null. Cleanup then runs by ID and UUID without
        // stopping a battle.
        Entity trainerEntity = level.getEntity(trainerUuid);
        // A native trainer that is now facing a different opponent is left alone.
        if (trainerEntity instanceof BrecherTrainerEntity nativeTrainer
                && nativeTrainer.getOpponentUuid() != null
                && !nativeTrainer.getOpponentUuid().equals(player.getUUID())) {
            return;
        }

        cleanupManagedTrainerAfterNoDefeat(level, trainerEntity, trainerId, trainerUuid);
        Constants.LOG.info("[GymBattle] Cleaned trainer {} from disconnect context after battle registry removal",
                trainerId);
    }

    /**
     * Returns false only when the spawner still carries this exact trainer ID but under a
     * different, non-null mob UUID, meaning another entity now holds the ID. A missing spawner, a
     * different linked ID, no linked UUID or a matching UUID all return true.
     */
    private static boolean mayUnregisterTrainerRoster(ServerLevel level, String trainerId,
                                                      @Nullable UUID trainerUuid) {
        BlockPos spawnerPos = parseSpawnerPosition(trainerId);
        if (spawnerPos == null || !(level.getBlockEntity(spawnerPos) instanceof GymTrainerSpawnerBlockEntity spawner)) {
            return true;
        }
        if (!trainerId.equals(spawner.getLinkedTrainerId())) {
            return true;
        }
        UUID currentUuid = spawner.getLinkedTrainerMobUUID();
        return currentUuid == null || currentUuid.equals(trainerUuid);
    }

    private static void awardLeaguePoints(BlockPos spawnerPos, ServerLevel level, ServerPlayer player) {
        // Check if this spawner is a leader block
        BlockState blockState = level.getBlockState(spawnerPos);
        // Leader or trainer LP is chosen by the spawner's block class.
        boolean isLeader = blockState.getBlock() instanceof GymLeaderSpawnerBlock;

        // Spawner -> Controller: Get linked controller (tracked link or limited migration)
        BlockEntity spawnerBE = level.getBlockEntity(spawnerPos);
        if (spawnerBE instanceof GymTrainerSpawnerBlockEntity spawner) {
            BlockPos controllerPos = spawner.getLinkedControllerPos();

            if (controllerPos == null && !spawner.isControllerLinkMigrationAttempted()) {
                AutoLinkResult autoLink = attemptAutoLink(level, spawnerPos, spawner);
                controllerPos = autoLink.controllerPos();
                if (autoLink.fullyScanned()) {
                    spawner.setControllerLinkMigrationAttempted(true);
                }
            }

            // The player sees an action-bar message whenever no LP could be given for lack of a
            // link.
            if (controllerPos == null) {
                // No link established - no LP awarded
                MessageHelper.sendActionBar(player,
                    "actionbar.brecher_trainers.no_linked_gym");
                Constants.LOG.debug("No linked gym controller found for spawner at {}, no league points awarded",
                    spawnerPos);
                return;
            }

            BlockEntity controllerBE = level.getBlockEntity(controllerPos);
            if (controllerBE instanceof GymControllerBlockEntity controller) {
                // Validate bidirectional link
                if (controller.getLinkedBlocks().stream().anyMatch(b -> b.pos.equals(spawnerPos))) {
                    awardLPToPlayer(player, controller, spawnerPos, isLeader);
                    return;
                }
            }
        }

        // No valid link found
        MessageHelper.sendActionBar(player,
            "actionbar.brecher_trainers.no_linked_gym");
        Constants.LOG.debug("No linked gym controller found for spawner at {}, no league points awarded",
            spawnerPos);
    }

    /**
     * Notifies linked Gym Dispensers when a gym spawner is defeated.
     *
     * @param spawnerPos the position of the defeated spawner
     * @param level the server level
     */
    private static void notifyLinkedDispensers(BlockPos spawnerPos, ServerLevel level) {
        BlockEntity blockEntity = level.getBlockEntity(spawnerPos);
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            spawner.notifyLinkedDispensers();
        }
    }

    /**
     * A null controllerPos with fullyScanned true means the scan is finished for good. With
     * fullyScanned false, part of the radius was unloaded and the scan may be tried again.
     */
    private record AutoLinkResult(BlockPos controllerPos, boolean fullyScanned) {}

    private static AutoLinkResult attemptAutoLink(ServerLevel level, BlockPos spawnerPos,
            GymTrainerSpawnerBlockEntity spawner) {
        // A spawner that cannot link reports a full scan, so the migration is marked done and
        // never retried.
        if (!spawner.canLinkToController()) {
            return new AutoLinkResult(null, true);
        }

        // MIGRATION ONLY: Proximity scan for pre-existing blocks that do not have
        // a controller link yet.
        final int MIGRATION_RADIUS = 8;
        boolean fullyScanned = true;

        // Scan for controller in radius
        for (int x = -MIGRATION_RADIUS; x <= MIGRATION_RADIUS; x++) {
            for (int y = -MIGRATION_RADIUS; y <= MIGRATION_RADIUS; y++) {
                for (int z = -MIGRATION_RADIUS; z <= MIGRATION_RADIUS; z++) {
                    BlockPos checkPos = spawnerPos.offset(x, y, z);

                    if (!level.isLoaded(checkPos)) {
                        fullyScanned = false;
                        continue;
                    }

                    BlockEntity be = level.getBlockEntity(checkPos);

                    if (be instanceof GymControllerBlockEntity controller) {
                        // Found controller - establish BIDIRECTIONAL link
                        var type = spawner.getLinkableBlockType();
                        // Without a linkable type the scan stops at once and reports complete.
                        if (type == null) {
                            return new AutoLinkResult(null, true);
                        }

                        // If linking to this controller fails, the scan goes on to other
                        // controllers. When none links, a fully loaded scan still reports
                        // complete.
                        if (GymLinkingOperations.linkBlockToController(
                                level, controller, spawnerPos, type, null)) {
                            Constants.LOG.info(
                                    "Auto-linked spawner at {} to controller at {} (bidirectional migration)",
                                    spawnerPos, checkPos);
                            return new AutoLinkResult(checkPos, true);
                        }
                    }
                }
            }
        }
        return new AutoLinkResult(null, fullyScanned);
    }

    /**
     * Award league points to a player for a battle victory.
     * Uses trainer or leader LP values based on block type.
     *
     * @param player the player to award LP to
     * @param controller the controller that has this block linked
     * @param blockPos the gym block position
     * @param isLeader whether this is a leader block
     */
    private static void awardLPToPlayer(ServerPlayer player, GymControllerBlockEntity controller, BlockPos blockPos, boolean isLeader) {
        BlockLPAwarder.AwardResult result;
        if (isLeader) {
            result = BlockLPAwarder.awardLeaderLP(player, controller, blockPos);
        } else {
            result = BlockLPAwarder.awardTrainerLP(player, controller, blockPos);
        }

        Constants.LOG.debug("LP award result for {} at {}: awarded={}, amount={}, reason={}",
            isLeader ? "leader" : "trainer", blockPos.toShortString(),
            result.awarded(), result.amount(), result.reason());
    }

    /**
     * Track clone Pokemon UUIDs for a player's battle.
     *
     * @param playerUUID The player UUID
     * @param cloneUUIDs The clone Pokemon UUIDs to add; ignored if null or empty
     */
    public static void registerClones(UUID playerUUID, Set<UUID> cloneUUIDs) {
        // The map is keyed by owner player UUID and holds Pokemon UUIDs, not entity UUIDs.
        // Repeated calls add to the player's set rather than replacing it. compute keeps the
        // create-and-add step atomic for each player.
        if (cloneUUIDs == null || cloneUUIDs.isEmpty()) return;

        ACTIVE_CLONE_UUIDS.compute(playerUUID, (uuid, existing) -> {
            if (existing == null) {
                existing = ConcurrentHashMap.newKeySet();
            }
            existing.addAll(cloneUUIDs);
            return existing;
        });

        Constants.LOG.debug(
            "[BattleCloneCleanup] Registered {} clone UUID(s) for player {}",
            cloneUUIDs.size(), playerUUID
        );
    }

    /**
     * Clear all clone tracking for a player.
     *
     * @param playerUUID The player UUID whose clone tracking to clear
     */
    public static void clearClones(UUID playerUUID) {
        Set<UUID> removedPokemon = ACTIVE_CLONE_UUIDS.remove(playerUUID);
        Set<UUID> removedEntity = ENTITY_UUIDS.remove(playerUUID);
        int totalRemoved = (removedPokemon != null ? removedPokemon.size() : 0)
                         + (removedEntity != null ? removedEntity.size() : 0);
        if (totalRemoved > 0) {
            Constants.LOG.debug(
                "[BattleCloneCleanup] Cleared tracked clone UUIDs for player {} (pokemon={}, entity={})",
                playerUUID,
                removedPokemon != null ? removedPokemon.size() : 0,
                removedEntity != null ? removedEntity.size() : 0
            );
        }
    }

    /**
     * Clear all tracked clone UUIDs.
     */
    public static void clearAllTracking() {
        ACTIVE_CLONE_UUIDS.clear();
        ENTITY_UUIDS.clear();
    }

    /**
     * Check if a Pokemon is a battle clone (cross-mod detection).
     *
     * <p>Uses {@code pokemon.isBattleClone()} which is provided by Cobblemon's
     * Pokemon class and works across all clone-producing mods.
     *
     * @param pokemon the Pokemon to check
     * @return true if this is a battle clone
     */
    public static boolean isBattleClone(Pokemon pokemon) {
        return pokemon != null && pokemon.isBattleClone();
    }

    /**
     * Check if a Pokemon UUID is a tracked clone for our mod.
     *
     * <p>Used by the save-prevention handler to distinguish our clones
     * (save cancelled) from other clones (save allowed).
     *
     * @param ownerUUID the owner player UUID
     * @param cloneUUID the clone Pokemon UUID
     * @return true if this UUID is tracked as our clone
     */
    public static boolean isTrackedClone(UUID ownerUUID, UUID cloneUUID) {
        // A null owner always returns false. This is why owner-less trainer clones are never
        // cancelled on save.
        if (ownerUUID == null || cloneUUID == null) return false;
        Set<UUID> clones = ACTIVE_CLONE_UUIDS.get(ownerUUID);
        return clones != null && clones.contains(cloneUUID);
    }

    /**
     * Get the count of currently tracked clone UUIDs across all players.
     * Useful for diagnostics.
     *
     * @return total number of tracked Pokemon and entity clones
     */
    public static int getTrackedCloneCount() {
        // A clone that has joined the world is counted twice, once by Pokemon UUID and once by
        // entity UUID. For example, 3 registered clones that all joined give 6.
        int pokemonCount = ACTIVE_CLONE_UUIDS.values().stream()
            .mapToInt(Set::size)
            .sum();
        int entityCount = ENTITY_UUIDS.values().stream()
            .mapToInt(Set::size)
            .sum();
        return pokemonCount + entityCount;
    }

    /**
     * Called when a PokemonEntity joins the world.
     * Tracks battle clones from our mod for cleanup on player death/logout.
     *
     * @param pokemonEntity the entity that joined the level
     */
    public static void onPokemonEntityJoinLevel(PokemonEntity pokemonEntity) {
        Pokemon pokemon = pokemonEntity.getPokemon();
        if (pokemon == null) return;

        if (pokemon.isBattleClone()) {
            UUID ownerUUID = pokemon.getOwnerUUID();
            // An entity is tracked only if its Pokemon UUID was registered beforehand.
            // registerClones must run before the clone entity joins the level.
            if (isTrackedClone(ownerUUID, pokemon.getUuid())) {
                // Track this entity UUID for cleanup.
                UUID entityUUID = pokemonEntity.getUUID();
                // The entity UUID is stored separately from the Pokemon UUID because cleanup looks
                // entities up by entity UUID.
                ENTITY_UUIDS.compute(ownerUUID, (uuid, existing) -> {
                    if (existing == null) {
                        existing = ConcurrentHashMap.newKeySet();
                    }
                    existing.add(entityUUID);
                    return existing;
                });
                Constants.LOG.debug(
                    "[BattleCloneCleanup] Battle clone joining level: species={}, pokemonUUID={}, entityUUID={}, owner={}",
                    pokemon.getSpecies().getName(),
                    pokemon.getUuid(),
                    entityUUID,
                    ownerUUID
                );
            } else if (ownerUUID == null) {
                Constants.LOG.debug(
                    "[BattleCloneCleanup] Owner-less battle clone joined (trainer NPC, cleaned via trainer discard): species={}, pokemonUUID={}",
                    pokemon.getSpecies().getName(),
                    pokemon.getUuid()
                );
            } else {
                Constants.LOG.warn(
                    "[BattleCloneCleanup] Battle clone joined level without being tracked: species={}, pokemonUUID={}, owner={}",
                    pokemon.getSpecies().getName(),
                    pokemon.getUuid(),
                    ownerUUID
                );
            }
        }
    }

    /**
     * Handles transient battle clone removal for a player (death/logout).
     *
     * <p>Removes tracked clone entities and the player's active-battle context.
     *
     * @param player The player involved in the event
     */
    public static void onPlayerTransientCloneCleanup(Player player) {
        // Client-side players have no server entities to discard, so only the server runs this.
        if (player == null || player.level().isClientSide()) {
            return;
        }

        UUID playerUUID = player.getUUID();

        // Discard tracked clone entities.
        Set<UUID> entityUUIDs = ENTITY_UUIDS.remove(playerUUID);
        // The entity set is removed before discarding, so a second call for the same player finds
        // nothing.
        if (entityUUIDs != null && !entityUUIDs.isEmpty()) {
            cleanupPlayerBattleClones(player, entityUUIDs);
        }
        ACTIVE_CLONE_UUIDS.remove(playerUUID);

        // Clear any active gym battle context from the now-ended battle
        if (GymBattleContext.has(playerUUID)) {
            GymBattleContext.clear(playerUUID);
            Constants.LOG.info(
                "[BattleCloneCleanup] Cleared transient battle context for player: {}",
                player.getName().getString()
            );
        }
    }

    /**
     * Prune stale tracking entries for players who are no longer online,
     * to prevent unbounded memory growth from missed cleanup events.
     *
     * @param server the Minecraft server (used to look up currently online players)
     */
    public static void pruneStaleCloneEntries(MinecraftServer server) {
        // Empty maps return early, before the online-player lookups.
        if (ACTIVE_CLONE_UUIDS.isEmpty() && ENTITY_UUIDS.isEmpty()) {
            return;
        }

        int removedClones = 0;
        int removedEntities = 0;

        // Prune stale ACTIVE_CLONE_UUIDS entries
        Iterator<Map.Entry<UUID, Set<UUID>>> cloneIterator = ACTIVE_CLONE_UUIDS.entrySet().iterator();
        while (cloneIterator.hasNext()) {
            Map.Entry<UUID, Set<UUID>> entry = cloneIterator.next();
            UUID playerUUID = entry.getKey();
            // Any player not currently online loses all tracking, whatever the state of their
            // clones.
            if (server.getPlayerList().getPlayer(playerUUID) == null) {
                // Removing through the iterator of a ConcurrentHashMap view removes the entry from
                // the map and does not throw ConcurrentModificationException.
                cloneIterator.remove();
                removedClones++;
            }
        }

        // Prune stale ENTITY_UUIDS entries
        Iterator<Map.Entry<UUID, Set<UUID>>> entityIterator = ENTITY_UUIDS.entrySet().iterator();
        while (entityIterator.hasNext()) {
            Map.Entry<UUID, Set<UUID>> entry = entityIterator.next();
            UUID playerUUID = entry.getKey();
            if (server.getPlayerList().getPlayer(playerUUID) == null) {
                entityIterator.remove();
                removedEntities++;
            }
        }

        if (removedClones > 0 || removedEntities > 0) {
            Constants.LOG.info(
                "[BattleCloneCleanup] Pruned stale entries: {} clone sets, {} entity sets",
                removedClones, removedEntities
            );
        }
    }

    /**
     * Discard tracked battle clone entities that are still in the world.
     *
     * <p>Iterates the provided clone entity UUIDs and discards each one that
     * is found as a {@link PokemonEntity}.
     *
     * @param player      The player whose clones are being cleaned up
     * @param entityUUIDs The set of tracked clone entity UUIDs to search for
     */
    private static void cleanupPlayerBattleClones(Player player, Set<UUID> entityUUIDs) {
        if (player.level() instanceof ServerLevel) {
            int discarded = 0;
            ServerLevel currentLevel = (ServerLevel) player.level();

            for (UUID entityUUID : entityUUIDs) {
                // Search all levels for the entity (in case player moved dimensions)
                Entity entity = null;
                // Every level is searched because the clone may be in a dimension the player has
                // since left. The first level holding the UUID wins.
                if (player.getServer() != null) {
                    for (ServerLevel level : player.getServer().getAllLevels()) {
                        entity = level.getEntity(entityUUID);
                        if (entity != null) {
                            break;
                        }
                    }
                } else {
                    // Fallback to search only current level
                    entity = currentLevel.getEntity(entityUUID);
                }

                // Entities with a tracked UUID that are not PokemonEntity are left untouched.
                if (entity instanceof PokemonEntity) {
                    PokemonEntity pokemonEntity = (PokemonEntity) entity;
                    Pokemon pokemon = pokemonEntity.getPokemon();

                    Constants.LOG.debug(
                        "[BattleCloneCleanup] Discarding clone: species={}, entityUUID={}, pos=[{},{},{}]",
                        pokemon != null ? pokemon.getSpecies().getName() : "unknown",
                        entityUUID,
                        (int) entity.getX(),
                        (int) entity.getY(),
                        (int) entity.getZ()
                    );

                    pokemonEntity.discard();
                    discarded++;
                }
            }

            if (discarded > 0) {
                Constants.LOG.info(
                    "[BattleCloneCleanup] Cleaned up {} clone(s) for player {}",
                    discarded,
                    player.getName().getString()
                );
            }
        }
    }
}
