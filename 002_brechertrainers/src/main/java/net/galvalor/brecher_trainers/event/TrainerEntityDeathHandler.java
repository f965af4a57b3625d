package net.galvalor.brecher_trainers.event;

import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;

/**
 * Handles TrainerMob entity death.
 * 
 * If a gym trainer is killed directly (not via battle), its spawner's trainer linkage
 * is cleared without marking the spawner as defeated.
 */
@EventBusSubscriber(modid = "brecher_trainers")
public class TrainerEntityDeathHandler {
    
    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        // The cast to ServerLevel below depends on this client-side check.
        if (event.getEntity().level().isClientSide) return;
        
        if (!(event.getEntity() instanceof TrainerMob trainerMob)) {
            return;
        }
        
        ServerLevel level = (ServerLevel) event.getEntity().level();
        
        // Get trainer ID from entity data (NOT from battle)
        String trainerId = trainerMob.getTrainerId();
        
        // Without an ID there is no way to find a spawner, so the death is ignored.
        if (trainerId == null || trainerId.isEmpty()) {
            BrecherTrainersMod.LOGGER.debug("TrainerMob {} died but has no trainerId, ignoring", 
                trainerMob.getUUID());
            return;
        }
        
        BrecherTrainersMod.LOGGER.debug("Got trainerId '{}' from entity data for death handling", trainerId);
        
        BrecherTrainersMod.LOGGER.info("TrainerMob {} died (killed directly, not via battle)", 
            trainerId);
        
        // Check if it's a gym trainer
        if (!GymBattleEventHandler.isGymTrainerFormat(trainerId)) {
            BrecherTrainersMod.LOGGER.debug("Trainer {} is not a gym trainer, ignoring death", trainerId);
            return;
        }
        
        BrecherTrainersMod.LOGGER.info("Gym trainer {} was killed directly, updating spawner state", trainerId);
        
        // Parse spawner position from trainer ID
        BlockPos spawnerPos = GymBattleEventHandler.parseSpawnerPosition(trainerId);
        // If the position cannot be parsed, no spawner is touched and the trainer stays
        // registered.
        if (spawnerPos == null) {
            BrecherTrainersMod.LOGGER.warn("Failed to parse spawner position from trainer ID: {}", trainerId);
            return;
        }
        
        // Get spawner block entity
        BlockEntity blockEntity = level.getBlockEntity(spawnerPos);
        if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
            // Clear linkage WITHOUT marking as defeated (can spawn a new one)
            BrecherTrainersMod.LOGGER.info("Found spawner at {} for killed trainer {}, clearing linkage (NOT marking as defeated)",
                spawnerPos, trainerId);
            
            // The ID and the UUID are both cleared, and setTrainerDefeated is not called, so the
            // spawner may spawn a replacement. A battle victory is what marks a spawner defeated.
            spawner.setLinkedTrainerId(null);
            spawner.setLinkedTrainerMobUUID(null);
            
            BrecherTrainersMod.LOGGER.info("Cleared trainer linkage - spawner can spawn a new trainer, but is NOT marked as completed");
            
            // Unregister the trainer from the TrainerRegistry (if it's still there)
            // Note: After world reload, the trainer may not be registered
            try {
                // Registry errors are only logged; the linkage cleared above stays cleared either
                // way.
                TrainerRegistry registry = ModCommon.RCT.getTrainerRegistry();
                
                // Only unregister if trainer is actually registered
                TrainerNPC trainerCheck = registry.getById(trainerId, TrainerNPC.class);
                
                if (trainerCheck != null) {
                    registry.unregisterById(trainerId);
                    BrecherTrainersMod.LOGGER.info("Unregistered gym trainer {}", trainerId);
                } else {
                    BrecherTrainersMod.LOGGER.debug("Trainer {} was not in registry (expected after world reload)", trainerId);
                }
            } catch (Exception e) {
                BrecherTrainersMod.LOGGER.warn("Failed to unregister trainer {}", trainerId, e);
            }
        } else {
            // If the block was removed or replaced, nothing is unregistered, so the trainer may
            // stay in the registry.
            BrecherTrainersMod.LOGGER.warn("No gym spawner block entity found at {} for killed trainer {}",
                spawnerPos, trainerId);
        }
    }
}
