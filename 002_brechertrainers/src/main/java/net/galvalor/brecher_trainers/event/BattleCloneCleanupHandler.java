package net.galvalor.brecher_trainers.event;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.entity.PokemonEntityLoadEvent;
import com.cobblemon.mod.common.api.events.entity.PokemonEntitySaveToWorldEvent;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.battle.GymBattleContext;

/**
 * Cleanup handler for battle clones - cleans up clones when players disconnect or flee battles.
 * 
 * This handler provides additional safety for edge cases:
 * - Player disconnects during battle
 * - Player flees a battle
 * - Stale tracking data for players who are no longer online
 * 
 * CRITICAL: POKEMON_ENTITY_SAVE_TO_WORLD is cancelled for tracked clones to prevent
 * them from being persisted to disk. POKEMON_ENTITY_LOAD is only logged, never cancelled.
 * 
 * Also tracks clone entity UUIDs for cleanup when players disconnect.
 */
@EventBusSubscriber(modid = "brecher_trainers")
public class BattleCloneCleanupHandler {

    /**
     * Tracks active clone UUIDs per player for cleanup on disconnect.
     * Key: Player UUID, Value: Set of clone UUIDs (Pokemon UUID, not entity UUID)
     */
    private static final ConcurrentHashMap<UUID, Set<UUID>> ACTIVE_CLONE_UUIDS = new ConcurrentHashMap<>();
    
    /**
     * Tracks active clone entity UUIDs captured during EntityJoinLevelEvent.
     * Key: Player UUID, Value: Set of clone entity UUIDs
     */
    private static final ConcurrentHashMap<UUID, Set<UUID>> ENTITY_UUIDS = new ConcurrentHashMap<>();
    
    /**
     * Register Cobblemon event handlers for clone save/load handling.
     * Called during mod initialization.
     */
    public static void register() {
        // CRITICAL: Prevent battle clones from being SAVED to disk
        CobblemonEvents.POKEMON_ENTITY_SAVE_TO_WORLD.subscribe(Priority.HIGHEST, event -> {
            // A save is cancelled only for clones registered through registerClones; clones from
            // other sources and untracked ones still save normally.
            PokemonEntity pokemonEntity = event.getPokemonEntity();
            Pokemon pokemon = pokemonEntity.getPokemon();
            
            if (pokemon != null && pokemon.isBattleClone()) {
                UUID ownerUUID = pokemon.getOwnerUUID();
                // Only prevent saving clones that WE are tracking
                if (isTrackedClone(ownerUUID, pokemon.getUuid())) {
                    BrecherTrainersMod.LOGGER.warn(
                        "[BattleCloneCleanup] PREVENTED SAVE of tracked battle clone: species={}, uuid={}, owner={}", 
                        pokemon.getSpecies().getName(), pokemon.getUuid(), ownerUUID);
                    // Cancelling only skips writing the entity; it stays in the world until it is
                    // discarded elsewhere.
                    event.cancel();
                }
            }
            // Cobblemon handlers are Kotlin functions and must return Unit.
            return Unit.INSTANCE;
        });
        
        // Loading of battle clones is allowed (they may belong to other mods); only logged
        CobblemonEvents.POKEMON_ENTITY_LOAD.subscribe(Priority.HIGHEST, event -> {
            PokemonEntity pokemonEntity = event.getPokemonEntity();
            Pokemon pokemon = pokemonEntity.getPokemon();
            
            if (pokemon != null && pokemon.isBattleClone()) {
                BrecherTrainersMod.LOGGER.debug(
                    "[BattleCloneCleanup] Allowing load of battle clone (may be from other mod): species={}, uuid={}, owner={}",
                    pokemon.getSpecies().getName(), pokemon.getUuid(), pokemon.getOwnerUUID());
            }
            return Unit.INSTANCE;
        });
        
        // Track battle flee to clean up clones
        CobblemonEvents.BATTLE_FLED.subscribe(Priority.NORMAL, event -> {
            PlayerBattleActor fleeingActor = event.getPlayer();
            Entity actorEntity = fleeingActor.getEntity();
            
            // Only player actors that are a ServerPlayer are handled; any other actor entity
            // leaves the tracking data untouched.
            if (actorEntity instanceof ServerPlayer fleeingPlayer) {
                UUID playerUUID = fleeingPlayer.getUUID();
                
                // Clean up tracked entities (if any)
                Set<UUID> entityUUIDs = ENTITY_UUIDS.remove(playerUUID);
                // The set was removed before discarding, so a later flee or logout for the same
                // player finds nothing and discards nothing twice.
                if (entityUUIDs != null && !entityUUIDs.isEmpty()) {
                    BrecherTrainersMod.LOGGER.info("[BattleCloneCleanup] Player {} fled battle, cleaning {} tracked clone(s)",
                        fleeingPlayer.getName().getString(), entityUUIDs.size());
                    // Pokemon UUIDs and the battle context are cleared even when no entity was
                    // tracked.
                    cleanupPlayerBattleClones(fleeingPlayer, entityUUIDs);
                }
                
                // Clean up tracked Pokemon UUIDs
                ACTIVE_CLONE_UUIDS.remove(playerUUID);
                
                // Clear battle context
                GymBattleContext.clear(playerUUID);
            }
            return Unit.INSTANCE;
        });
        
        BrecherTrainersMod.LOGGER.info("[BattleCloneCleanup] Registered Cobblemon save/load prevention handlers");
    }

    /**
     * Capture Pokemon entities that join the level to track their UUIDs.
     * Only clones registered through registerClones are tracked.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Tracking is server-side only; client copies of the entity would carry a different world.
        if (event.getLevel().isClientSide()) {
            return;
        }
        
        if (!(event.getEntity() instanceof PokemonEntity pokemonEntity)) {
            return;
        }
        
        Pokemon pokemon = pokemonEntity.getPokemon();
        if (pokemon == null) {
            return;
        }
        
        // Check if this is a battle clone
        if (pokemon.isBattleClone()) {
            // An entity is recorded only if registerClones already listed its Pokemon UUID. A
            // clone that joins before registration is never added to ENTITY_UUIDS, so it will not
            // be discarded on flee or logout.
            UUID ownerUUID = pokemon.getOwnerUUID();
            
            // Only track tracked clones (not clones from other mods)
            if (isTrackedClone(ownerUUID, pokemon.getUuid())) {
                UUID entityUUID = pokemonEntity.getUUID();
                
                // Track for cleanup purposes
                ENTITY_UUIDS.compute(ownerUUID, (k, existing) -> {
                    // Runs inside compute, so creating the set and adding to it happen atomically
                    // per owner.
                    if (existing == null) existing = ConcurrentHashMap.newKeySet();
                    existing.add(entityUUID);
                    return existing;
                });
                
                BrecherTrainersMod.LOGGER.debug(
                    "[BattleCloneCleanup] Battle clone joining level: species={}, pokemonUUID={}, entityUUID={}, owner={}",
                    pokemon.getSpecies().getName(), pokemon.getUuid(), entityUUID, ownerUUID);
            } else {
                // This is a clone we're not tracking - leave it alone
                BrecherTrainersMod.LOGGER.warn(
                    "[BattleCloneCleanup] Battle clone joined level without being tracked: species={}, pokemonUUID={}, owner={}",
                    pokemon.getSpecies().getName(), pokemon.getUuid(), ownerUUID);
            }
        }
    }

    /**
     * Handle player disconnect during battle.
     * Cleans up any tracked clones.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        // Skips client-side players so that only the server's maps are changed.
        if (player == null || player.level().isClientSide()) {
            return;
        }
        
        UUID playerUUID = player.getUUID();
        
        // Clean up tracked entities
        Set<UUID> entityUUIDs = ENTITY_UUIDS.remove(playerUUID);
        if (entityUUIDs != null && !entityUUIDs.isEmpty()) {
            // Only the player's current level is searched, so tracked clones in other dimensions
            // are not found.
            cleanupPlayerBattleClones(player, entityUUIDs);
        }
        
        // Clean up tracked Pokemon UUIDs
        ACTIVE_CLONE_UUIDS.remove(playerUUID);
        
        // Clear battle context on disconnect
        if (GymBattleContext.has(playerUUID)) {
            // The has() check only decides whether to log; clearing is otherwise unconditional.
            GymBattleContext.clear(playerUUID);
            BrecherTrainersMod.LOGGER.info("[BattleCloneCleanup] Cleared battle context for disconnected player: {}",
                player.getName().getString());
        }
    }

    /**
     * Periodic cleanup task - runs every 5 minutes to clean up any lingering data structures.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        
        // Run every 6000 ticks (5 minutes at 20 TPS)
        if (server.getTickCount() % 6000 != 0) {
            // The modulo check also matches tick 0, so the prune can run right after startup.
            return;
        }
        
        // Clean up stale entries for disconnected players
        if (ACTIVE_CLONE_UUIDS.isEmpty() && ENTITY_UUIDS.isEmpty()) {
            // When both maps are empty, this skips the online-player lookups.
            return;
        }
        
        int removedClones = 0;
        int removedEntities = 0;
        
        // Remove players who are no longer online
        Iterator<Map.Entry<UUID, Set<UUID>>> clonePlayerIter = ACTIVE_CLONE_UUIDS.entrySet().iterator();
        while (clonePlayerIter.hasNext()) {
            Map.Entry<UUID, Set<UUID>> entry = clonePlayerIter.next();
            UUID playerUUID = entry.getKey();
            
            // Check if player is still online
            if (server.getPlayerList().getPlayer(playerUUID) == null) {
                // Iterators over a ConcurrentHashMap view support remove and do not throw on
                // concurrent changes. Pruning drops tracking only and discards no entities.
                clonePlayerIter.remove();
                removedClones++;
            }
        }
        
        Iterator<Map.Entry<UUID, Set<UUID>>> entityPlayerIter = ENTITY_UUIDS.entrySet().iterator();
        while (entityPlayerIter.hasNext()) {
            Map.Entry<UUID, Set<UUID>> entry = entityPlayerIter.next();
            UUID playerUUID = entry.getKey();
            
            if (server.getPlayerList().getPlayer(playerUUID) == null) {
                entityPlayerIter.remove();
                removedEntities++;
            }
        }
        
        if (removedClones > 0 || removedEntities > 0) {
            BrecherTrainersMod.LOGGER.info(
                "[BattleCloneCleanup] Pruned stale entries: {} clone sets, {} entity sets",
                removedClones, removedEntities);
        }
    }

    /**
     * Register clone UUIDs for a player's active battle.
     * 
     * @param playerUUID The player's UUID
     * @param cloneUUIDs Set of Pokemon UUIDs to track
     */
    public static void registerClones(UUID playerUUID, Set<UUID> cloneUUIDs) {
        // A null or empty set is a no-op, so no empty entry is created for the player.
        if (cloneUUIDs == null || cloneUUIDs.isEmpty()) {
            return;
        }
        // Merges with any existing set, so repeated calls for one player add up rather than
        // replace.
        ACTIVE_CLONE_UUIDS.compute(playerUUID, (uuid, existing) -> {
            if (existing == null) {
                existing = ConcurrentHashMap.newKeySet();
            }
            existing.addAll(cloneUUIDs);
            return existing;
        });
        BrecherTrainersMod.LOGGER.debug("[BattleCloneCleanup] Registered {} clone UUID(s) for player {}", 
                cloneUUIDs.size(), playerUUID);
    }
    
    /**
     * Clear all tracked clones for a player.
     * This only clears our tracking data; no entities are discarded.
     * 
     * @param playerUUID The player's UUID
     */
    public static void clearClones(UUID playerUUID) {
        // Once cleared, the save hook no longer cancels saving these clones, and logout or flee
        // will not discard them.
        Set<UUID> removedPokemon = ACTIVE_CLONE_UUIDS.remove(playerUUID);
        Set<UUID> removedEntity = ENTITY_UUIDS.remove(playerUUID);
        
        // The two maps are counted separately, so this counts items, not clones.
        int totalRemoved = (removedPokemon != null ? removedPokemon.size() : 0) +
                          (removedEntity != null ? removedEntity.size() : 0);
        if (totalRemoved > 0) {
            BrecherTrainersMod.LOGGER.debug("[BattleCloneCleanup] Cleared tracked clone UUIDs for player {} " +
                    "(pokemon={}, entity={})", playerUUID,
                    removedPokemon != null ? removedPokemon.size() : 0,
                    removedEntity != null ? removedEntity.size() : 0);
        }
    }
    
    /**
     * Clean up clones for a player by discarding the tracked clone entities.
     */
    private static void cleanupPlayerBattleClones(Player player, Set<UUID> entityUUIDs) {
        // The callers have already removed the set from ENTITY_UUIDS, so on a non-server level
        // these UUIDs are dropped without discarding anything.
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        
        int discarded = 0;
        
        for (UUID entityUUID : entityUUIDs) {
            // UUIDs whose entity is unloaded, already removed or no longer a PokemonEntity are
            // skipped without logging.
            Entity entity = serverLevel.getEntity(entityUUID);
            if (entity instanceof PokemonEntity pokemonEntity) {
                Pokemon pokemon = pokemonEntity.getPokemon();
                
                BrecherTrainersMod.LOGGER.debug("[BattleCloneCleanup] Discarding clone: species={}, " +
                    "entityUUID={}, pos=[{},{},{}]", 
                    pokemon != null ? pokemon.getSpecies().getName() : "unknown",
                    entityUUID, (int)entity.getX(), (int)entity.getY(), (int)entity.getZ());
                
                pokemonEntity.discard();
                discarded++;
            }
        }
        
        if (discarded > 0) {
            BrecherTrainersMod.LOGGER.info("[BattleCloneCleanup] Cleaned up {} clone(s) for player {}", 
                    discarded, player.getName().getString());
        }
    }
    
    /**
     * Check if a Pokemon is a battle clone.
     * 
     * @param pokemon The Pokemon to check
     * @return true if this is a battle clone
     */
    public static boolean isBattleClone(Pokemon pokemon) {
        // Null-safe; checks the clone flag only, not whether this handler tracks the Pokemon.
        return pokemon != null && pokemon.isBattleClone();
    }
    
    /**
     * Check if a specific clone is being tracked by us (belongs to a player's active battle).
     */
    private static boolean isTrackedClone(UUID ownerUUID, UUID cloneUUID) {
        // Null owner or clone UUID counts as untracked rather than throwing.
        if (ownerUUID == null || cloneUUID == null) {
            return false;
        }
        Set<UUID> clones = ACTIVE_CLONE_UUIDS.get(ownerUUID);
        return clones != null && clones.contains(cloneUUID);
    }
    
    /**
     * Get the number of tracked clones (for debugging).
     */
    public static int getTrackedCloneCount() {
        // A clone that has joined a level is counted twice, once by Pokemon UUID and once by
        // entity UUID, so one such clone gives 2.
        int pokemonCount = ACTIVE_CLONE_UUIDS.values().stream().mapToInt(Set::size).sum();
        int entityCount = ENTITY_UUIDS.values().stream().mapToInt(Set::size).sum();
        return pokemonCount + entityCount;
    }
}
