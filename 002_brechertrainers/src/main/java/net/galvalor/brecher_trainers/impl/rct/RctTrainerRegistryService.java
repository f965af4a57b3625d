/*
 * Maps the mod's registry operations onto the global RCT trainer registry. Teams come either from
 * an already-built RctTrainerRoster or from RctTeamFactory, built from a spawner's saved party or
 * from persisted NBT JSON. The two build-and-register methods return false and leave the registry
 * untouched when no team can be built.
 */
package net.galvalor.brecher_trainers.impl.rct;

import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerTeam;

import net.galvalor.brecher_trainers.api.trainer.TrainerRegistryService;
import net.galvalor.brecher_trainers.api.trainer.TrainerRoster;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleFormat;

import org.jetbrains.annotations.Nullable;

/**
 * Registers and unregisters trainers in the RCT trainer registry.
 */
public final class RctTrainerRegistryService implements TrainerRegistryService {

    @Override
    public void register(String trainerId, TrainerRoster roster) {
        // A roster that is not an RctTrainerRoster makes require throw IllegalStateException
        // before the registry is touched.
        ModCommon.RCT.getTrainerRegistry().registerNPC(trainerId, RctTrainerRoster.require(roster).team());
    }

    @Override
    public void unregister(String trainerId) {
        ModCommon.RCT.getTrainerRegistry().unregisterById(trainerId);
    }

    @Override
    public boolean isRegistered(String trainerId) {
        return ModCommon.RCT.getTrainerRegistry().getById(trainerId, TrainerNPC.class) != null;
    }

    @Override
    public boolean registerFromSpawner(String trainerId, String displayName, GymTrainerSpawnerBlockEntity spawner) {
        // Null here means the spawner has no saved party; nothing is registered in that case.
        TrainerTeam team = RctTeamFactory.buildFromSpawner(trainerId, displayName, spawner);
        if (team == null) {
            return false;
        }
        ModCommon.RCT.getTrainerRegistry().registerNPC(trainerId, team);
        return true;
    }

    @Override
    public boolean reregisterFromNbt(String trainerId, String teamJson, @Nullable String bagItemsJson,
                                     GymBattleFormat format, @Nullable String displayName) {
        // Null means the team JSON parsed to null or to an empty list. Malformed bag-item JSON
        // only logs a warning and registers the team with an empty bag.
        TrainerTeam team = RctTeamFactory.buildFromNbt(trainerId, teamJson, bagItemsJson, format, displayName);
        if (team == null) {
            return false;
        }
        ModCommon.RCT.getTrainerRegistry().registerNPC(trainerId, team);
        return true;
    }
}
