package net.galvalor.brecher_trainers.api.trainer;

import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Rosters are keyed by trainer id. get returns null for unregistered ids, and both restore methods
 * report failure by returning false.
 */
public interface TrainerRegistryService {
    /** Register a trainer with its roster. */
    void register(String trainerId, TrainerRoster roster);

    void unregister(String trainerId);

    boolean isRegistered(String trainerId);

    @Nullable
    TrainerRoster get(String trainerId);

    void clear();

    /** @return true if a roster was resolved and registered. */
    boolean registerFromSpawner(String trainerId, String rosterId, GymTrainerSpawnerBlockEntity spawner);

    /** @return true if a management record was restored and registered. */
    boolean reregisterFromNbt(String trainerId, String rosterId, @Nullable String displayName,
            GymBattleConfig config, @Nullable String position);
}
