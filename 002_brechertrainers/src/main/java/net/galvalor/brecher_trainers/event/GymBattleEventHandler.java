package net.galvalor.brecher_trainers.event;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.battle.GymBattleContext;
import net.galvalor.brecher_trainers.block.GymLeaderSpawnerBlock;
import net.galvalor.brecher_trainers.block.GymTrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.LockedGymTrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.data.ModAttachments;
import net.galvalor.brecher_trainers.league.BlockLPAwarder;

/**
 * Handles battle victory events for mirror battles.
 * When trainers are defeated, updates mirror battle spawner status.
 */
public class GymBattleEventHandler {
    
    /**
     * Registers the battle event handler.
     */
    public static void register() {
        // Register battle victory event handler
        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.NORMAL, event -> {
            handleBattleVictory(event);
            // The Cobblemon event callback is a Kotlin function, so the lambda must return Unit.
            return Unit.INSTANCE;
        });
        
        BrecherTrainersMod.LOGGER.info("Registered mirror battle event handlers");
    }
    
    /**
     * Handles battle victory for gym trainers.
     */
    private static void handleBattleVictory(BattleVictoryEvent event) {
        BrecherTrainersMod.LOGGER.info("Battle victory event fired! Checking for gym trainers...");
        
        // Clear battle clones immediately when battle ends
        for (ServerPlayer player : event.getBattle().getPlayers()) {
            UUID playerUUID = player.getUUID();
            
            // Clear battle clones after battle ends
            {
                BattleCloneCleanupHandler.clearClones(playerUUID);
            }
            
            // Clear gym battle context
            {
                GymBattleContext.clear(playerUUID);
            }
        }
        
        try {
            // Debug: Log all actors in the battle
            BrecherTrainersMod.LOGGER.info("Winners: {}", event.getWinners().size());
            BrecherTrainersMod.LOGGER.info("Losers: {}", event.getLosers().size());
            
            // Check if we defeated a gym trainer (we're the winner, they're the loser)
            for (BattleActor actor : event.getLosers()) {
                BrecherTrainersMod.LOGGER.info("Checking loser actor type: {}", actor.getClass().getSimpleName());
                
                // Only proceed if it's an entity-backed actor and not a player
                if (!(actor instanceof EntityBackedBattleActor<?> entityActor) || 
                    actor instanceof PlayerBattleActor) {
                    continue;
                }
                
                BrecherTrainersMod.LOGGER.info("Found entity-backed non-player actor (trainer), getting trainer ID...");
                String trainerId = getTrainerIdFromActor(entityActor);
                BrecherTrainersMod.LOGGER.info("Trainer ID: {}", trainerId);
                
                if (trainerId != null && isGymTrainerFormat(trainerId)) {
                    BrecherTrainersMod.LOGGER.info("Gym trainer {} was defeated!", trainerId);
                    
                    // Get the player from the event
                    List<ServerPlayer> players = event.getBattle().getPlayers();
                    if (players.isEmpty()) {
                        BrecherTrainersMod.LOGGER.warn("No players found in battle!");
                        // This return ends the whole handler. Remaining losers and the
                        // gym-trainer-won check below are skipped.
                        return;
                    }
                    
                    // Only the first player's level is used. The spawner position parsed from the
                    // ID is resolved in that level for every winner.
                    ServerPlayer firstPlayer = players.iterator().next();
                    if (!(firstPlayer.level() instanceof ServerLevel level)) {
                        BrecherTrainersMod.LOGGER.warn("Battle victory event received non-ServerLevel: {}", 
                            firstPlayer.level().getClass().getSimpleName());
                        // This also returns from the whole handler, not just this loser.
                        return;
                    }
                    
                    // Process the defeat on the server thread
                    {
                        LivingEntity entity = entityActor.getEntity();
                        
                        // Copy the winners list for use on the server thread
                        List<BattleActor> winners = new ArrayList<>(event.getWinners());
                        String finalTrainerId = trainerId;
                        // The rest of the work is queued to run later on the server thread, not
                        // run here. Exceptions thrown inside this task are outside the surrounding
                        // try/catch, so they are not logged by it.
                        level.getServer().execute(() -> {
                            BrecherTrainersMod.LOGGER.info("Battle handler thread: {}", Thread.currentThread().getName());
                            
                            // A null result means the ID did not parse or no gym spawner block is
                            // there. In that case points, controller, trigger and dispenser
                            // updates are all skipped, but the trainer is still unregistered and
                            // discarded below.
                            BlockPos spawnerPos = updateMirrorSpawner(finalTrainerId, level);
                            
                            // Award league points to winning players before unregistering
                            if (spawnerPos != null) {
                                for (BattleActor winnerActor : winners) {
                                    if (winnerActor instanceof PlayerBattleActor winnerPlayerActor) {
                                        ServerPlayer winnerEntity = winnerPlayerActor.getEntity();
                                        // getEntity is already typed ServerPlayer, so this test
                                        // only rejects null. The else branch then logs "null".
                                        if (winnerEntity instanceof ServerPlayer winningPlayer) {
                                            awardLeaguePoints(spawnerPos, level, winningPlayer);
                                            
                                            // Record the win in player's league battle data
                                            LeaguePlayerData winnerData = winningPlayer.getData(ModAttachments.LEAGUE_DATA.get());
                                            winnerData.recordBattleWin();
                                            BrecherTrainersMod.LOGGER.debug("Recorded gym battle win for {}", winningPlayer.getName().getString());
                                        } else {
                                            BrecherTrainersMod.LOGGER.warn("Winner actor entity is not ServerPlayer: {}", 
                                                winnerPlayerActor.getEntity() != null ? winnerPlayerActor.getEntity().getClass().getSimpleName() : "null");
                                        }
                                    }
                                }
                                
                                // This runs after awardLeaguePoints, which may already have
                                // auto-linked the spawner. This call then sees the stored link
                                // instead of scanning again.
                                notifyGymControllers(spawnerPos, level);
                            }
                            
                            // Notify linked completion triggers so locked trainer spawners can unlock
                            if (spawnerPos != null) {
                                notifyCompletionTriggers(spawnerPos, level);
                            }
                            
                            // Notify linked dispensers of the defeat
                            if (spawnerPos != null) {
                                notifyLinkedDispensers(spawnerPos, level);
                            }
                            
                            // This runs even when spawnerPos is null, so a defeated gym trainer is
                            // always removed from the registry.
                            ModCommon.RCT.getTrainerRegistry().unregisterById(finalTrainerId);
                            BrecherTrainersMod.LOGGER.info("Unregistered gym trainer {}", finalTrainerId);
                            
                            // Remove the defeated gym trainer entity from world
                            if (entity != null && !entity.isRemoved()) {
                                entity.discard();
                                BrecherTrainersMod.LOGGER.info("Removed defeated gym trainer entity");
                            }
                        });
                    }
                    
                    // Keep scanning losers, so several defeated gym trainers in one battle are
                    // each processed.
                    continue;
                }
            }
            
            // Handle trainer victory (gym trainer won, player lost)
            boolean gymTrainerWon = false;
            for (BattleActor actor : event.getWinners()) {
                if (!(actor instanceof EntityBackedBattleActor<?> entityActor) || 
                    actor instanceof PlayerBattleActor) {
                    continue;
                }
                String trainerId = getTrainerIdFromActor(entityActor);
                if (trainerId != null && isGymTrainerFormat(trainerId)) {
                    gymTrainerWon = true;
                    // One gym trainer among the winners is enough to count the battle as a gym
                    // loss.
                    break;
                }
            }
            
            // Losses are recorded only when at least one winner is a gym-format trainer. Battles
            // lost to other trainers leave league data untouched.
            if (gymTrainerWon) {
                // Find player losers and record losses
                for (BattleActor actor : event.getLosers()) {
                    if (actor instanceof PlayerBattleActor playerActor) {
                        if (playerActor.getEntity() instanceof ServerPlayer losingPlayer) {
                            // Record the loss in player's league battle data
                            LeaguePlayerData playerData = losingPlayer.getData(ModAttachments.LEAGUE_DATA.get());
                            playerData.recordBattleLoss();
                            BrecherTrainersMod.LOGGER.debug("Recorded gym battle loss for {}", losingPlayer.getName().getString());
                        } else {
                            BrecherTrainersMod.LOGGER.warn("Loser actor entity is not ServerPlayer: {}", 
                                playerActor.getEntity() != null ? playerActor.getEntity().getClass().getSimpleName() : "null");
                        }
                    }
                }
            }
        } catch (Exception e) {
            BrecherTrainersMod.LOGGER.error("Error handling battle victory for gym trainer", e);
        }
    }
    
    
    /**
     * Extracts trainer ID from battle actor.
     */
    private static String getTrainerIdFromActor(EntityBackedBattleActor<?> actor) {
        try {
            LivingEntity entity = actor.getEntity();
            // Entities that are not TrainerMob have no trainer ID. They yield null and are skipped
            // by callers.
            if (!(entity instanceof TrainerMob trainerMob)) return null;
            return trainerMob.getTrainerId();
        } catch (Exception e) {
            BrecherTrainersMod.LOGGER.warn("Failed to get trainer ID from actor", e);
        }
        
        return null;
    }
    
    /**
     * Checks if a trainer ID matches the mirror battle format.
     */
    public static boolean isGymTrainerFormat(String trainerId) {
        // Null or empty IDs are never treated as gym trainers.
        if (trainerId == null || trainerId.isEmpty()) {
            return false;
        }
        
        // Check for the gym_trainer_ prefix format first
        if (trainerId.startsWith("gym_trainer_")) {
            // The prefix alone is accepted without checking the numbers. parseSpawnerPosition can
            // still return null for such an ID.
            return true;
        }
        
        // Check for generated format with coordinates
        // Pattern: [name]_[x]_[y]_[z]_[timestamp]
        String[] parts = trainerId.split("_");
        if (parts.length >= 5) {
            // Try to parse the last 4 parts as: x, y, z, timestamp
            try {
                // The coordinates must fit in an int and the timestamp in a long. An overflow
                // throws NumberFormatException and the ID is rejected.
                Integer.parseInt(parts[parts.length - 4]); // x
                Integer.parseInt(parts[parts.length - 3]); // y
                Integer.parseInt(parts[parts.length - 2]); // z
                Long.parseLong(parts[parts.length - 1]);   // timestamp
                return true;
            } catch (NumberFormatException e) {
                // Not in gym battle format
                return false;
            }
        }
        
        return false;
    }
    
    
    /**
     * Parses the spawner position from a gym trainer ID.
     * Handles both the gym_trainer_ prefix format and the generated format (name_...).
     */
    public static BlockPos parseSpawnerPosition(String trainerId) {
        try {
            // Example: "gym_trainer_10_64_-20_12345" splits into
            // ["gym","trainer","10","64","-20","12345"]. That is 6 parts, with x, y and z at
            // indexes 2 to 4.
            String[] parts = trainerId.split("_");
            
            
            // Check if this is a gym_trainer_ prefixed ID
            if (trainerId.startsWith("gym_trainer_")) {
                // Format: gym_trainer_[x]_[y]_[z]_[timestamp]
                if (parts.length < 6) {
                    BrecherTrainersMod.LOGGER.warn("Invalid gym trainer ID format: {}", trainerId);
                    return null;
                }
                int x = Integer.parseInt(parts[2]);
                int y = Integer.parseInt(parts[3]);
                int z = Integer.parseInt(parts[4]);
                return new BlockPos(x, y, z);
            } else {
                // Generated format: [name]_[x]_[y]_[z]_[timestamp]
                if (parts.length < 5) {
                    BrecherTrainersMod.LOGGER.warn("Invalid custom skin trainer ID format: {}", trainerId);
                    return null;
                }
                
                // Coordinates are the 3 parts before the timestamp
                int x = Integer.parseInt(parts[parts.length - 4]);
                int y = Integer.parseInt(parts[parts.length - 3]);
                int z = Integer.parseInt(parts[parts.length - 2]);
                return new BlockPos(x, y, z);
            }
            
        } catch (NumberFormatException e) {
            BrecherTrainersMod.LOGGER.error("Failed to parse coordinates from trainer ID: {}", trainerId, e);
        }
        
        return null;
    }
    
    
    /**
     * Updates the mirror battle spawner status based on battle result.
     */
    private static BlockPos updateMirrorSpawner(String trainerId, ServerLevel level) {
        try {
            BlockPos spawnerPos = parseSpawnerPosition(trainerId);
            if (spawnerPos == null) {
                BrecherTrainersMod.LOGGER.warn("Failed to parse spawner position from trainer ID: {}", trainerId);
                return null;
            }
            
            BlockEntity blockEntity = level.getBlockEntity(spawnerPos);
            
            // All three spawner block kinds carry this block entity type, so the block itself is
            // checked below to pick the matching setPowered.
            if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                // Mark trainer as defeated and clear active state
                spawner.setTrainerDefeated(true);
                BrecherTrainersMod.LOGGER.info("Trainer {} (UUID: {}) was defeated, clearing active state",
                        spawner.getLinkedTrainerId(), spawner.getLinkedTrainerMobUUID());
                // The link to the defeated trainer is cleared before powering the block. The block
                // entity state is therefore updated even when the block type check below fails and
                // null is returned.
                spawner.setLinkedTrainerId(null);
                spawner.setLinkedTrainerMobUUID(null);
                
                // Use the actual block from world state, not serialized data
                BlockState blockState = level.getBlockState(spawnerPos);
                
                Block block = blockState.getBlock();
                if (block instanceof GymTrainerSpawnerBlock) {
                    GymTrainerSpawnerBlock.setPowered(level, spawnerPos, true);
                    BrecherTrainersMod.LOGGER.info("Updated gym trainer spawner at {} - continuous signal activated", spawnerPos);
                    return spawnerPos;
                } else if (block instanceof GymLeaderSpawnerBlock) {
                    GymLeaderSpawnerBlock.setPowered(level, spawnerPos, true);
                    BrecherTrainersMod.LOGGER.info("Updated gym leader spawner at {} - continuous signal activated", spawnerPos);
                    return spawnerPos;
                } else if (block instanceof LockedGymTrainerSpawnerBlock) {
                    LockedGymTrainerSpawnerBlock.setPowered(level, spawnerPos, true);
                    BrecherTrainersMod.LOGGER.info("Updated locked gym trainer spawner at {} - continuous signal activated", spawnerPos);
                    return spawnerPos;
                } else {
                    BrecherTrainersMod.LOGGER.warn("Block at {} is not a gym spawner block (type: {})", 
                        spawnerPos, block.getClass().getSimpleName());
                }
            } else {
                BrecherTrainersMod.LOGGER.warn("No gym spawner found at {} for trainer {}", 
                    spawnerPos, trainerId);
            }
        } catch (Exception e) {
            BrecherTrainersMod.LOGGER.error("Failed to update gym spawner for trainer {}", trainerId, e);
        }
        return null;
    }
    
    /**
     * Notifies linked completion triggers after gym trainer defeat.
     */
    private static void notifyCompletionTriggers(BlockPos spawnerPos, ServerLevel level) {
        BlockEntity blockEntity = level.getBlockEntity(spawnerPos);
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            spawner.notifyLinkedCompletionTriggers();
        }
    }
    
    /**
     * Notifies linked gym controllers that a trainer has been defeated.
     * Uses bidirectional linking: spawner has the linked controller position.
     */
    private static void notifyGymControllers(BlockPos spawnerPos, ServerLevel level) {
        // Find the controller this spawner is linked to
        BlockEntity spawnerBE = level.getBlockEntity(spawnerPos);
        if (spawnerBE instanceof GymTrainerSpawnerBlockEntity spawner) {
            BlockPos controllerPos = spawner.getLinkedControllerPos();
            
            // Spawners with no stored controller link get one nearby-search attempt. On success,
            // the found position is saved on the spawner.
            if (controllerPos == null) {
                controllerPos = attemptAutoLink(level, spawnerPos, spawner);
            }
            
            if (controllerPos == null) {
                BrecherTrainersMod.LOGGER.warn(
                    "[GymBattle] Spawner at {} has no linked controller within {} blocks. Trainer defeat not registered. Re-link using Gym Linker tool.",
                    spawnerPos, 8);
                return;
            }
            
            // Get the controller only if chunk is loaded
            if (level.isLoaded(controllerPos)) {
                BlockEntity controllerBE = level.getBlockEntity(controllerPos);
                if (controllerBE instanceof GymControllerBlockEntity controller) {
                    // Verify this spawner is in the controller's linked list
                    boolean isLinked = controller.getLinkedBlocks().stream()
                        .anyMatch(block -> block.pos.equals(spawnerPos));
                    if (isLinked) {
                        controller.updateBlockStatus(spawnerPos, 
                            GymControllerBlockEntity.LinkedBlock.TrainerStatus.DEFEATED);
                        BrecherTrainersMod.LOGGER.debug("Notified controller at {} via direct link", controllerPos);
                        return;
                    }
                }
            }
        }
        
        BrecherTrainersMod.LOGGER.warn(
            "[GymBattle] Spawner at {} has no valid controller link. Trainer defeat not registered. Re-link using Gym Linker tool.",
            spawnerPos);
    }
    
    /**
     * Awards league points to a player who won a gym battle.
     * Uses bidirectional linking: spawner has the linked controller position.
     */
    private static void awardLeaguePoints(BlockPos spawnerPos, ServerLevel level, ServerPlayer player) {
        // Get spawner block to determine if it's a trainer or leader
        BlockState blockState = level.getBlockState(spawnerPos);
        // Only the leader block counts as a leader. Locked trainer spawners award trainer LP.
        boolean isLeader = blockState.getBlock() instanceof GymLeaderSpawnerBlock;
        
        // Find the controller this spawner is linked to
        BlockEntity spawnerBE = level.getBlockEntity(spawnerPos);
        if (spawnerBE instanceof GymTrainerSpawnerBlockEntity spawner) {
            BlockPos controllerPos = spawner.getLinkedControllerPos();
            
            if (controllerPos == null) {
                controllerPos = attemptAutoLink(level, spawnerPos, spawner);
            }
            
            if (controllerPos == null) {
                BrecherTrainersMod.LOGGER.debug("No linked gym controller found for spawner at {}, no league points awarded", spawnerPos);
                return;
            }
            
            // Get the controller only if chunk is loaded
            if (level.isLoaded(controllerPos)) {
                BlockEntity controllerBE = level.getBlockEntity(controllerPos);
                if (controllerBE instanceof GymControllerBlockEntity controller) {
                    // Verify this spawner is in the controller's linked list
                    boolean isLinked = controller.getLinkedBlocks().stream()
                        .anyMatch(block -> block.pos.equals(spawnerPos));
                    if (isLinked) {
                        awardLPToPlayer(player, controller, spawnerPos, isLeader);
                        return;
                    }
                }
            }
        }
        
        BrecherTrainersMod.LOGGER.debug("No linked gym controller found for spawner at {}, no league points awarded", spawnerPos);
    }
    
    /**
     * Notifies all linked dispensers that a trainer has been defeated.
     */
    private static void notifyLinkedDispensers(BlockPos spawnerPos, ServerLevel level) {
        BlockEntity blockEntity = level.getBlockEntity(spawnerPos);
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            spawner.notifyLinkedDispensers();
        }
    }
    
    /**
     * Attempts to auto-link a spawner without a controller link by searching nearby for a controller.
     * This helps migrate spawners that don't have bidirectional links set up.
     */
    private static BlockPos attemptAutoLink(ServerLevel level, BlockPos spawnerPos, GymTrainerSpawnerBlockEntity spawner) {
        // This scans a 17x17x17 cube of 4913 positions. The first controller found in x, then y,
        // then z order from -8 wins, which is not necessarily the nearest one.
        final int MIGRATION_RADIUS = 8;
        
        for (int x = -MIGRATION_RADIUS; x <= MIGRATION_RADIUS; x++) {
            for (int y = -MIGRATION_RADIUS; y <= MIGRATION_RADIUS; y++) {
                for (int z = -MIGRATION_RADIUS; z <= MIGRATION_RADIUS; z++) {
                    BlockPos checkPos = spawnerPos.offset(x, y, z);
                    
                    // Positions in unloaded chunks are skipped, so a controller in an unloaded
                    // chunk cannot be auto-linked.
                    if (level.isLoaded(checkPos)) {
                        BlockEntity be = level.getBlockEntity(checkPos);
                        
                        if (be instanceof GymControllerBlockEntity) {
                            spawner.setLinkedControllerPos(checkPos);
                            // Marks the spawner dirty so the new controller link is saved with the
                            // chunk.
                            spawner.setChanged();
                            BrecherTrainersMod.LOGGER.info(
                                "[GymMigration] Auto-linked gym spawner at {} to controller at {}",
                                spawnerPos, checkPos);
                            return checkPos;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Helper method to award LP using BlockLPAwarder.
     */
    private static void awardLPToPlayer(ServerPlayer player, GymControllerBlockEntity controller, BlockPos spawnerPos, boolean isLeader) {
        BlockLPAwarder.AwardResult result;
        
        if (isLeader) {
            result = BlockLPAwarder.awardLeaderLP(player, controller, spawnerPos);
        } else {
            result = BlockLPAwarder.awardTrainerLP(player, controller, spawnerPos);
        }
        
        BrecherTrainersMod.LOGGER.debug("LP award result for {} at {}: awarded={}, amount={}, reason={}",
                isLeader ? "leader" : "trainer", spawnerPos.toShortString(),
                result.awarded(), result.amount(), result.reason());
    }
}
