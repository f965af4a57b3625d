package net.galvalor.brecher_trainers.event;

import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.models.BagItemModel;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.gitlab.srcmc.rctapi.api.util.JTO;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerTeam;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.block.AbstractGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleFormat;

/**
 * Handles trainer persistence to ensure consistent behavior across world reloads.
 * Uses NeoForge's standard NBT persistence to store restriction data and reliably
 * restore it when entities are loaded back into the world.
 */
@EventBusSubscriber(modid = "brecher_trainers")
public class TrainerPersistenceHandler {
    
    // NBT keys for storing restriction data
    private static final String NBT_HOME_X = "brecher_trainers_home_x";
    private static final String NBT_HOME_Y = "brecher_trainers_home_y";
    private static final String NBT_HOME_Z = "brecher_trainers_home_z";
    private static final String NBT_RADIUS = "brecher_trainers_radius";
    
    // Retry configuration
    private static final int REREGISTER_RETRY_TICKS = 100; // 5 seconds (20 ticks/sec)
    /**
     * 6 retries at 100-tick spacing span 600 ticks, about 30 seconds.
     */
    private static final int REREGISTER_MAX_RETRIES = 6;   // 30 seconds total
    private static final String NBT_RETRY_COUNT = "brecher_trainers_reregister_retries";
    
    // Self-healing trainer re-registration
    private static final String NBT_NEEDS_INIT = "brecher_trainers_needs_init";
    private static final String NBT_WAKEUP_ATTEMPTS = "brecher_trainers_wakeup_attempts";
    /**
     * 60 attempts at 100-tick spacing span 6000 ticks, about 5 minutes, before the spawner block
     * is inspected.
     */
    private static final int MAX_WAKEUP_ATTEMPTS = 60; // one attempt per periodic check (every 100 ticks)
    
    /**
     * Store restriction data in entity's persistent NBT data.
     * This data will be automatically saved with the entity and restored on reload.
     */
    public static void saveRestrictionData(TrainerMob trainer, BlockPos homePos, int radius) {
        // Values are overwritten on each call. restoreRestrictionIfNeeded treats the presence of
        // the X key as the marker that a restriction was saved.
        CompoundTag data = trainer.getPersistentData();
        data.putInt(NBT_HOME_X, homePos.getX());
        data.putInt(NBT_HOME_Y, homePos.getY());
        data.putInt(NBT_HOME_Z, homePos.getZ());
        data.putInt(NBT_RADIUS, radius);
        
        BrecherTrainersMod.LOGGER.debug("Saved restriction data for trainer {}: home={}, radius={}", 
            trainer.getUUID(), homePos, radius);
    }
    
    /**
     * When trainer entities are loaded into the world, restore their restriction settings
     * from the saved NBT data.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof TrainerMob trainer)) {
            return;
        }
        
        // Only run on server side
        if (event.getLevel().isClientSide()) {
            return;
        }
        
        // Restore restriction data from NBT
        restoreRestrictionIfNeeded(trainer, "join");
        
        // Check if trainer is already registered, if not, re-register
        reregisterTrainerIfNeeded(trainer, (ServerLevel) event.getLevel());
    }
    
    /**
     * Periodic check to ensure restriction data persists correctly.
     * Runs every 20 ticks (1 second) to catch any restriction loss.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof TrainerMob trainer)) {
            return;
        }
        
        // Only run on server side
        if (trainer.level().isClientSide()) {
            return;
        }
        
        // Check every 5 seconds if we need to re-register
        if (trainer.tickCount % REREGISTER_RETRY_TICKS == 0) {
            // Check if previous re-registration failed and needs retry
            CompoundTag data = trainer.getPersistentData();
            // The periodic retry runs only while a retry count is stored. That count is set and
            // cleared by reregisterTrainerIfNeeded.
            if (data.contains(NBT_RETRY_COUNT)) {
                BrecherTrainersMod.LOGGER.debug("Retrying re-registration for trainer {} with {} pending retries",
                    trainer.getUUID(), data.getInt(NBT_RETRY_COUNT));
                reregisterTrainerIfNeeded(trainer, (ServerLevel) trainer.level());
            }
            
            // Process pending re-initialization for trainers waiting for spawner chunk
            if (data.getBoolean(NBT_NEEDS_INIT)) {
                int attempts = data.getInt(NBT_WAKEUP_ATTEMPTS);
                
                // Check if spawner is deleted before attempting re-registration
                if (attempts >= MAX_WAKEUP_ATTEMPTS) {
                    // The trainer is examined after 60 checks of 100 ticks, which is 6000 ticks or
                    // about 5 minutes at 20 ticks per second. Non-gym IDs are discarded outright,
                    // but gym trainers are discarded only once their spawner block is seen gone.
                    String trainerId = trainer.getTrainerId();
                    if (trainerId == null || !GymBattleEventHandler.isGymTrainerFormat(trainerId)) {
                        BrecherTrainersMod.LOGGER.info(
                            "Non-gym trainer {} exceeded wakeup attempts. Discarding.", trainer.getUUID());
                        data.remove(NBT_NEEDS_INIT);
                        data.remove(NBT_WAKEUP_ATTEMPTS);
                        // Flags are cleared before discarding, and the return skips the
                        // restriction restore for the removed entity.
                        trainer.discard();
                        return;
                    }
                    BlockPos spawnerPos = GymBattleEventHandler.parseSpawnerPosition(trainerId);
                    // With the spawner chunk unloaded the block cannot be inspected, so nothing is
                    // removed. The counter keeps rising past the limit, and the inspection repeats
                    // on every later check.
                    if (spawnerPos != null && trainer.level().isLoaded(spawnerPos)) {
                        BlockState blockState = trainer.level().getBlockState(spawnerPos);
                        // If blocks exist at spawner location, spawner persists - retry longer
                        if (blockState.isAir() || !(blockState.getBlock() instanceof AbstractGymSpawnerBlock)) {
                            // Spawner is deleted! Remove this orphaned trainer
                            BrecherTrainersMod.LOGGER.info(
                                "Trainer {} spawner at {} confirmed deleted (block: {}). Removing trainer.",
                                trainer.getUUID(), spawnerPos, blockState.getBlock());
                            data.remove(NBT_NEEDS_INIT);
                            data.remove(NBT_WAKEUP_ATTEMPTS);
                            trainer.discard();
                            return;
                        } else {
                            BrecherTrainersMod.LOGGER.warn(
                                "Trainer {} spawner at {} exists but trainer not registered. Resetting wakeup counter.",
                                trainer.getUUID(), spawnerPos);
                            // Resetting grants another 60 checks before the spawner block is
                            // inspected again, so a trainer whose spawner still stands is never
                            // discarded by this path.
                            data.putInt(NBT_WAKEUP_ATTEMPTS, 0);
                            return; // Continue waiting
                        }
                    }
                    BrecherTrainersMod.LOGGER.debug(
                        "Trainer {} spawner chunk still unloaded after {} attempts. Continuing to wait.",
                        trainer.getUUID(), attempts);
                }
                
                // Increment attempt counter
                data.putInt(NBT_WAKEUP_ATTEMPTS, attempts + 1);
                
                // Get trainer ID and check if chunk is now loaded
                String trainerId = trainer.getTrainerId();
                if (trainerId != null && GymBattleEventHandler.isGymTrainerFormat(trainerId)) {
                    BlockPos spawnerPos = GymBattleEventHandler.parseSpawnerPosition(trainerId);
                    if (spawnerPos != null && trainer.level().isLoaded(spawnerPos)) {
                        // Chunk is now loaded, perform re-registration
                        reregisterTrainerIfNeeded(trainer, (ServerLevel) trainer.level());
                        
                        // Check if registration succeeded
                        TrainerRegistry registry = ModCommon.RCT.getTrainerRegistry();
                        // The wakeup flags are cleared only once the registry actually holds the
                        // ID. If registration was merely queued or failed, the next 100-tick check
                        // tries again.
                        if (registry.getById(trainerId, TrainerNPC.class) != null) {
                            // Registration successful! Clear wakeup flags
                            data.remove(NBT_NEEDS_INIT);
                            data.remove(NBT_WAKEUP_ATTEMPTS);
                            BrecherTrainersMod.LOGGER.info(
                                "Trainer {} successfully re-registered after wakeup", trainer.getUUID());
                        }
                    }
                }
            }
        }
        
        // Check every second to ensure restriction is active
        if (trainer.tickCount % 20 != 0) {
            // Restriction checks run at multiples of 20 ticks, which include every multiple of
            // 100, so the re-registration block and the restore can both run on the same tick.
            return;
        }
        
        // Restore restriction data from NBT
        restoreRestrictionIfNeeded(trainer, "tick");
    }
    
    /**
     * Restore restriction data from NBT if entity is missing it.
     */
    private static void restoreRestrictionIfNeeded(TrainerMob trainer, String source) {
        CompoundTag data = trainer.getPersistentData();
        
        // If entity doesn't have restriction data, nothing to do
        if (!data.contains(NBT_HOME_X)) {
            // Only the X key gates restoration. Y, Z and radius read as 0 if they were never
            // written.
            return;
        }
        
        // Check if home position is correct, not just whether it exists
        // If home exists but is wrong, we need to restore the saved position
        if (trainer.hasRestriction()) {
            BlockPos savedHome = new BlockPos(
                data.getInt(NBT_HOME_X),
                data.getInt(NBT_HOME_Y),
                data.getInt(NBT_HOME_Z)
            );
            BlockPos currentHome = trainer.getRestrictCenter();
            
            // A null center is treated like a wrong one and triggers a restore.
            if (currentHome != null && currentHome.equals(savedHome)) {
                // Home is correct, no need to restore
                return;
            }
            
            // Home exists but is wrong! This means position was lost.
            BrecherTrainersMod.LOGGER.warn(
                "Trainer {} has incorrect home position! Expected {}, got {}. Fixing...",
                trainer.getUUID(), savedHome, currentHome);
        }
        
        // Restore the restriction with the saved position
        BlockPos homePos = new BlockPos(
            data.getInt(NBT_HOME_X),
            data.getInt(NBT_HOME_Y),
            data.getInt(NBT_HOME_Z)
        );
        int radius = data.getInt(NBT_RADIUS);
        
        // Both the home position and the restriction are set from the same saved values, so the
        // two agree after a restore.
        trainer.setHomePos(homePos);
        trainer.restrictTo(homePos, radius);
        
        BrecherTrainersMod.LOGGER.info(
            "Restored restriction for trainer {} (source: {}): home={}, radius={}", 
            trainer.getUUID(), source, homePos, radius);
    }
    
    /**
     * Re-register a gym trainer with RCT if it's not already registered.
     * This happens when RCT clears its registry on world reload but Minecraft
     * keeps the entity alive.
     * 
     * Implements a retry mechanism for unloaded spawner chunks.
     * Uses trainer-carried TrainerTeam NBT for chunk-independent re-registration.
     */
    private static void reregisterTrainerIfNeeded(TrainerMob trainer, ServerLevel level) {
        // Get trainer ID from entity
        String trainerId = trainer.getTrainerId();
        // An empty ID counts as unset, which also covers the moment the ID is blanked during the
        // refresh after registration.
        if (trainerId == null || trainerId.isEmpty()) {
            return; // No trainer ID, skip
        }
        
        // Check if this is a gym trainer
        if (!GymBattleEventHandler.isGymTrainerFormat(trainerId)) {
            return; // Not a gym trainer, skip
        }
        
        // Check if already registered
        TrainerRegistry registry = ModCommon.RCT.getTrainerRegistry();
        // Clearing the retry count stops onEntityTick from calling back here. The wakeup flag is
        // left for the tick handler to clear.
        if (registry.getById(trainerId, TrainerNPC.class) != null) {
            BrecherTrainersMod.LOGGER.debug("Trainer {} already registered, skipping re-registration", trainerId);
            // Clear any pending retry state
            trainer.getPersistentData().remove(NBT_RETRY_COUNT);
            return; // Already registered
        }
        
        BrecherTrainersMod.LOGGER.info("Trainer {} not in registry (world reload detected), attempting re-registration", trainerId);
        
        // Parse spawner position from trainer ID
        BlockPos spawnerPos = GymBattleEventHandler.parseSpawnerPosition(trainerId);
        if (spawnerPos == null) {
            BrecherTrainersMod.LOGGER.warn("Failed to parse spawner position from trainer ID: {}", trainerId);
            return;
        }
        
        // Check if spawner's chunk is loaded before proceeding
        if (!level.isLoaded(spawnerPos)) {
            // Try self-healing from trainer NBT before spawner retry
            CompoundTag persistentData = trainer.getPersistentData();
            // Self-healing is tried on every call while the spawner chunk is unloaded, before any
            // retry is counted. It needs only the team JSON stored on the entity.
            if (persistentData.contains("brecher_trainers_team_json")) {
                boolean healed = reregisterFromTrainerNBT(trainer, trainerId, persistentData, level, registry);
                if (healed) return; // Self-healing succeeded, no need for spawner retry
            }
            
            // If trainer NBT self-healing failed, fall back to spawner retry mechanism
            int retryCount = persistentData.getInt(NBT_RETRY_COUNT);
            // After 6 unloaded retries (600 ticks, about 30 seconds) the retry count is dropped,
            // which stops the retry branch in onEntityTick. The wakeup flag then takes over with
            // its own counter.
            if (retryCount >= REREGISTER_MAX_RETRIES) {
                // Set wakeup flags so periodic check can continue
                BrecherTrainersMod.LOGGER.warn(
                    "Trainer {} spawner not loaded after {} retries. Pausing re-registration - will resume when spawner chunk loads.",
                    trainerId, retryCount);
                persistentData.remove(NBT_RETRY_COUNT);
                persistentData.putBoolean(NBT_NEEDS_INIT, true);
                return;
            }
            
            // Store retry count and schedule retry
            persistentData.putInt(NBT_RETRY_COUNT, retryCount + 1);
            BrecherTrainersMod.LOGGER.info("Spawner at {} not loaded for trainer {}, scheduling retry {}/{}", 
                spawnerPos, trainerId, retryCount + 1, REREGISTER_MAX_RETRIES);
            
            // We'll retry on the next periodic check (every 100 ticks)
            return;
        }
        
        // Get spawner block entity
        BlockEntity blockEntity = level.getBlockEntity(spawnerPos);
        // A missing block entity or one of another type is only logged, and retry state is left
        // unchanged.
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            // Check if spawner has saved party
            if (!spawner.hasSavedParty()) {
                BrecherTrainersMod.LOGGER.warn("Spawner at {} has no saved party, cannot re-register trainer {}", 
                    spawnerPos, trainerId);
                return;
            }
            
            // Build trainer team
            String displayName = trainer.getCustomName() != null ? 
                trainer.getCustomName().getString() : "Gym Trainer";
            
            // The team is built now, before queuing, so the task registers exactly this snapshot
            // of the spawner's party.
            TrainerTeam team = spawner.buildTrainerTeam(trainerId, displayName);
            if (team == null) {
                BrecherTrainersMod.LOGGER.error("Failed to build trainer team for {} from spawner at {}", 
                    trainerId, spawnerPos);
                return;
            }
            
            // Schedule re-registration on main thread
            level.getServer().execute(() -> {
                // Double-check entity is still valid
                if (trainer.isRemoved()) {
                    BrecherTrainersMod.LOGGER.debug("Trainer {} removed before re-registration completed, skipping", trainerId);
                    return;
                }
                
                // Join and tick handling can both queue a task for the same trainer before either
                // runs, so the registry is checked again at run time to avoid registering the ID
                // twice.
                if (registry.getById(trainerId, TrainerNPC.class) != null) {
                    BrecherTrainersMod.LOGGER.debug("Trainer {} already registered by another task, skipping", trainerId);
                    return; // Already registered by another task
                }
                
                try {
                    // Re-register with RCT
                    registry.registerNPC(trainerId, team);
                    
                    BrecherTrainersMod.LOGGER.info("Successfully re-registered trainer {} after world reload", trainerId);
                    
                    // Clean up retry state
                    trainer.getPersistentData().remove(NBT_RETRY_COUNT);
                    
                    // Re-set trainer ID so the entity refreshes its trainer state
                    trainer.setTrainerId("");
                    trainer.setTrainerId(trainerId);
                    
                    BrecherTrainersMod.LOGGER.info("Trainer {} is now fully functional after re-registration", trainerId);
                    
                } catch (Exception e) {
                    BrecherTrainersMod.LOGGER.error("Failed to re-register trainer {}", trainerId, e);
                }
            });
            
        } else {
            BrecherTrainersMod.LOGGER.warn("No gym spawner found at {} for trainer {}", spawnerPos, trainerId);
        }
    }
    
    /**
     * Re-register a trainer from its own NBT data without needing the spawner.
     * 
     * @return true if re-registration was scheduled
     */
    private static boolean reregisterFromTrainerNBT(TrainerMob trainer, String trainerId, 
            CompoundTag data, ServerLevel level, TrainerRegistry registry) {
        try {
            String teamJson = data.getString("brecher_trainers_team_json");
            String displayName = data.getString("brecher_trainers_display_name");
            int formatOrdinal = data.getInt("brecher_trainers_format");
            
            // A missing key reads as an empty string, so a trainer without stored team data falls
            // back to the spawner path.
            if (teamJson == null || teamJson.isEmpty()) {
                return false;
            }
            
            // Reconstruct PokemonModel list from JSON
            Type listType2 = new TypeToken<List<PokemonModel>>() {}.getType();
            // Malformed JSON throws and is caught below, returning false. JSON that yields no
            // Pokémon also returns false rather than registering an empty team.
            List<PokemonModel> teamPokemon = new Gson().fromJson(teamJson, listType2);
            if (teamPokemon == null || teamPokemon.isEmpty()) {
                BrecherTrainersMod.LOGGER.warn("Parsed empty team from trainer NBT for {}", trainerId);
                return false;
            }
            
            // Deserialize bag items from NBT if present
            List<BagItemModel> bagModels = List.of();
            // Bag items are optional. A parse failure is logged, and the trainer registers with an
            // empty bag instead of failing the whole self-heal.
            if (data.contains("brecher_trainers_bag_items")) {
                try {
                    String bagItemsJson = data.getString("brecher_trainers_bag_items");
                    Type bagType = new TypeToken<List<BagItemModel>>() {}.getType();
                    List<BagItemModel> parsed = new Gson().fromJson(bagItemsJson, bagType);
                    if (parsed != null && !parsed.isEmpty()) {
                        // Only a non-empty result replaces the immutable empty default.
                        bagModels = new ArrayList<>(parsed);
                    }
                } catch (JsonSyntaxException e) {
                    BrecherTrainersMod.LOGGER.warn("Failed to parse bag items JSON for trainer {}: {}", trainerId, e.getMessage());
                }
            }
            
            BrecherTrainersMod.LOGGER.debug("Re-registering trainer {} with {} bag items", trainerId, bagModels.size());
            
            // Build the TrainerTeam from persisted data
            GymBattleFormat format = GymBattleFormat.values()[formatOrdinal];
            BattleFormat selectedFormat;
            switch (format) {
                case SINGLES -> selectedFormat = BattleFormat.GEN_9_SINGLES;
                case DOUBLES -> selectedFormat = BattleFormat.GEN_9_DOUBLES;
                case TRIPLES -> selectedFormat = BattleFormat.GEN_9_SINGLES;
                default -> throw new java.lang.MatchException(null, null);
            }
            BattleFormat battleFormat = selectedFormat;
            
            // Pass bag items from NBT
            TrainerTeam team = new TrainerTeam(
                trainerId,
                displayName != null && !displayName.isEmpty() ? displayName : "Gym Trainer",
                battleFormat,
                new BattleRules(),
                JTO.of(RCTBattleAI::new),  // Use default RCT AI
                bagModels,
                teamPokemon
            );
            
            // Schedule re-registration on main thread
            level.getServer().execute(() -> {
                if (trainer.isRemoved()) {
                    BrecherTrainersMod.LOGGER.debug("Trainer {} removed before NBT re-registration completed, skipping", trainerId);
                    return;
                }
                
                // Same run-time recheck as the spawner path, since either path may have queued a
                // task first.
                if (registry.getById(trainerId, TrainerNPC.class) != null) {
                    BrecherTrainersMod.LOGGER.debug("Trainer {} already registered (NBT path), skipping", trainerId);
                    return;
                }
                
                try {
                    registry.registerNPC(trainerId, team);
                    
                    BrecherTrainersMod.LOGGER.info("Successfully re-registered trainer {} from NBT data (chunk-independent)", trainerId);
                    
                    // Clean up retry state if any
                    trainer.getPersistentData().remove(NBT_RETRY_COUNT);
                    
                    // Re-set trainer ID so the entity refreshes its trainer state
                    trainer.setTrainerId("");
                    trainer.setTrainerId(trainerId);
                    
                    BrecherTrainersMod.LOGGER.info("Trainer {} is now fully functional (from NBT self-healing)", trainerId);
                } catch (Exception ex) {
                    BrecherTrainersMod.LOGGER.error("Failed to re-register trainer {} from NBT", trainerId, ex);
                }
            });
            
            // True means only that registration was queued. Whether registerNPC succeeds is
            // decided later on the server thread, and a failure there is only logged.
            return true;
        } catch (Exception e) {
            BrecherTrainersMod.LOGGER.error("Failed to parse trainer NBT for {}", trainerId, e);
            return false;
        }
    }
    
}
