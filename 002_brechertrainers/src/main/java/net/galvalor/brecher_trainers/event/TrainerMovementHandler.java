package net.galvalor.brecher_trainers.event;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.galvalor.brecher_trainers.BrecherTrainersMod;

/**
 * Enforces movement restrictions on Brecher trainers by teleporting them back
 * when they approach the edge of their movement radius.
 * 
 * We monitor their distance from home and teleport them back when they get
 * within 10% of their limits (to prevent them from ever reaching the boundary).
 */
@EventBusSubscriber(modid = "brecher_trainers")
public class TrainerMovementHandler {
    
    /**
     * Teleport threshold as a percentage of the movement radius.
     * When the trainer reaches 90% of their radius, they are teleported back home,
     * ensuring they never reach the actual 100% boundary.
     */
    private static final double TELEPORT_THRESHOLD = 0.9;
    
    /**
     * Check interval to reduce performance impact.
     * Only check every N ticks.
     */
    private static final int CHECK_INTERVAL = 2;
    
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof TrainerMob trainer) || trainer.level().isClientSide()) {
            return;
        }
        
        // Only check every CHECK_INTERVAL ticks for performance
        if (trainer.tickCount % CHECK_INTERVAL != 0) {
            return;
        }
        
        // Get trainer ID
        String trainerId = trainer.getTrainerId();
        
        // Only enforce movement for Brecher trainers
        if (trainerId == null || (!trainerId.startsWith("dynamic_trainer_") && !trainerId.startsWith("gym_trainer_"))) {
            return;
        }
        
        // Check if trainer has movement restrictions set
        if (!trainer.hasRestriction()) {
            // If no restriction is set, log a warning (trainer can move freely)
            if (trainer.tickCount % 100 == 0) { // Log every 5 seconds to avoid spam
                BrecherTrainersMod.LOGGER.warn("Brecher trainer {} has NO restriction set! Cannot enforce movement limits.", trainerId);
            }
            return;
        }
        
        // Get home position from restriction
        BlockPos homePos = trainer.getRestrictCenter();
        if (homePos == null) {
            BrecherTrainersMod.LOGGER.warn("Brecher trainer {} has restriction but getRestrictCenter() returned null!", trainerId);
            return;
        }
        
        // Calculate distance from home
        double distanceSquared = trainer.position().distanceToSqr(homePos.getX() + 0.5, homePos.getY(), homePos.getZ() + 0.5);
        double distance = Math.sqrt(distanceSquared);
        
        // Get the movement radius from the restriction
        double actualRadius = trainer.getRestrictRadius();
        
        // The teleport threshold is 90% of the actual radius, so trainer never reaches 100%
        double teleportRadius = actualRadius * TELEPORT_THRESHOLD;
        
        // Log distance check periodically for debugging
        if (trainer.tickCount % 100 == 0) { // Every 5 seconds
            BrecherTrainersMod.LOGGER.debug("Brecher trainer {} distance check: current={}, radius={}, threshold={}, pos={}, home={}", 
                trainerId, 
                String.format("%.2f", distance),
                actualRadius,
                String.format("%.2f", teleportRadius),
                trainer.blockPosition(),
                homePos
            );
        }
        
        // If trainer is beyond 90% of radius, teleport back to home
        if (distance > teleportRadius) {
            BlockPos safePos = findSafePosition(trainer, homePos);
            
            // Teleport directly to safe position
            trainer.teleportTo(
                safePos.getX() + 0.5,
                safePos.getY(),
                safePos.getZ() + 0.5
            );
            
            // Stop any movement
            trainer.setDeltaMovement(0, 0, 0);
            // Stopping navigation keeps an existing path from walking the trainer straight back
            // out.
            trainer.getNavigation().stop();
            
            BrecherTrainersMod.LOGGER.info("Teleported Brecher trainer {} back to home position {} (was {} blocks away from {})", 
                trainerId, safePos, String.format("%.2f", distance), homePos);
        }
    }
    
    /**
     * Find a safe position near the home position.
     * Ensures the trainer teleports to a valid ground location.
     */
    private static BlockPos findSafePosition(TrainerMob trainer, BlockPos homePos) {
        // Try the exact home position first
        if (isSafePosition(trainer, homePos)) {
            // Home wins whenever it is standable. Otherwise the 3x3x3 scan returns the first match
            // in dx, then dz, then dy order, starting from -1.
            return homePos;
        }
        
        // Try positions in a small radius around home
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos testPos = homePos.offset(dx, dy, dz);
                    if (isSafePosition(trainer, testPos)) {
                        return testPos;
                    }
                }
            }
        }
        
        // If no safe position found, return home anyway
        return homePos;
    }
    
    /**
     * Check if a position is safe for the trainer to stand.
     * Position is safe if there's solid ground below and air at the position and above it.
     */
    private static boolean isSafePosition(TrainerMob trainer, BlockPos pos) {
        // The check assumes a trainer two blocks tall: its feet block and head block must both be
        // air.
        return trainer.level().getBlockState(pos).isAir() &&
               trainer.level().getBlockState(pos.above()).isAir() &&
               trainer.level().getBlockState(pos.below()).isSolid();
    }
}
