/*
 * Declares the platform contract for trainer battles: starting a managed battle tied to a spawner,
 * starting a battle from a template id, stopping a trainer's battle, and clearing runtime state.
 */
package net.galvalor.brecher_trainers.api.trainer;

import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;

/**
 * Platform-side start and stop of trainer battles.
 */
public interface TrainerBattleService {
    boolean startManagedTrainerBattle(ServerPlayer player, TrainerEntityRef trainer, String trainerId,
            GymTrainerSpawnerBlockEntity spawner);

    boolean startTemplateBattle(ServerPlayer player, TrainerEntityRef trainer, String templateId);

    void stopBattleForTrainer(TrainerEntityRef trainer);

    void clearRuntimeState();
}
