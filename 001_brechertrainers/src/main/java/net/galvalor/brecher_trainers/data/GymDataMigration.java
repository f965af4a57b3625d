package net.galvalor.brecher_trainers.data;

import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;

/**
 * GymDataMigration - Handles versioned migration of gym block entity data
 * and tracks whether the global migration has completed.
 */
public class GymDataMigration {

    /** Current data version */
    public static final int CURRENT_VERSION = 2;

    /**
     * Migrates existing gym block entity data to current version
     * Called during gym loading to ensure all gyms have current data format
     */
    public static void migrateOnLoad(GymControllerBlockEntity gym, int dataVersion) {
        // Gyms at or above the current version, including newer ones, are left untouched.
        if (dataVersion >= CURRENT_VERSION) {
            return; // Already current
        }

        Constants.LOG.debug("Migrating gym {} from data version {} to {}",
            gym.getBlockPos(), dataVersion, CURRENT_VERSION);

        // Steps are guarded by the source version, so a gym at version 0 or 1 gets the league-type
        // step.
        if (dataVersion < 2) {
            migrateToLeagueType(gym);
        }

        // The block entity is marked changed so that migrated data is saved. This is only reached
        // when a migration step ran.
        gym.setChanged();
    }

    /**
     * Ensures the gym has a type; a missing type becomes UNREGISTERED.
     */
    private static void migrateToLeagueType(GymControllerBlockEntity gym) {
        // After this, getGymType() is non-null, which the log call below depends on.
        if (gym.getGymType() == null) {
            gym.setGymType(GymType.UNREGISTERED);
            Constants.LOG.info("Migrated gym at {} with null type to UNREGISTERED", gym.getBlockPos());
        }
        Constants.LOG.debug("Gym at {} has type {} -> league {}",
            gym.getBlockPos(), gym.getGymType().getDisplayName(),
            gym.getGymType().getLeagueType().getDisplayName());
    }

    /**
     * Checks if global gym data migration has been completed
     */
    public static boolean hasCompletedMigration(MinecraftServer server) {
        // With no server, migration is reported as not completed.
        if (server == null) return false;
        return GymRegistrySavedData.get(server).hasBlockEntityDataMigrated();
    }

    /**
     * Marks migration as complete
     */
    public static void markMigrationComplete(MinecraftServer server) {
        if (server == null) return;
        GymRegistrySavedData.get(server).setBlockEntityDataMigrated(true);
        Constants.LOG.info("[GymDataMigration] Migration marked complete");
    }
}
