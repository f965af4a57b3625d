package net.galvalor.brecher_trainers.event;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import kotlin.Unit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.trainer.TrainerSpawner;

/**
 * Event handler for standalone trainer battles.
 * Starts the spawner cooldown and marks the trainer defeated when the player wins a standalone trainer battle.
 */
public final class StandaloneTrainerBattleHandler {

    /**
     * This class only holds static handlers and is never instantiated.
     */
    private StandaloneTrainerBattleHandler() {
    }

    /**
     * Register the battle victory event handler.
     */
    public static void register() {
        BrecherTrainersMod.LOGGER.info("Registering StandaloneTrainerBattleHandler");

        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.NORMAL, (BattleVictoryEvent event) -> {
            handleBattleVictory(event.getBattle(), event.getWinners(), event.getLosers());
            // The subscriber is a Kotlin function type, so it must return Unit.
            return Unit.INSTANCE;
        });
    }

    private static void handleBattleVictory(PokemonBattle battle, Iterable<BattleActor> winners, Iterable<BattleActor> losers) {
        // Find the trainer (loser) and player (winner) actors
        EntityBackedBattleActor<?> trainerActor = null;
        PlayerBattleActor playerActor = null;

        // Find winner (player)
        for (BattleActor winner : winners) {
            // Only the first player winner is used; in a battle with several winning players, only
            // that one is logged.
            if (winner instanceof PlayerBattleActor pba) {
                playerActor = pba;
                break;
            }
        }

        // Find loser (trainer NPC)
        for (BattleActor loser : losers) {
            // The player check is needed because a losing player would otherwise be accepted as
            // the trainer actor.
            if (loser instanceof EntityBackedBattleActor<?> eba && !(loser instanceof PlayerBattleActor)) {
                trainerActor = eba;
                break;
            }
        }

        // Both must be present
        if (trainerActor == null || playerActor == null) {
            // Battles without both a player winner and a non-player loser are ignored.
            return;
        }

        // Check if this is a TrainerMob
        LivingEntity entity = trainerActor.getEntity();
        if (!(entity instanceof TrainerMob trainerMob)) {
            BrecherTrainersMod.LOGGER.debug("StandaloneTrainerBattleHandler: Entity is not TrainerMob");
            return;
        }

        // Get the player entity to find the level
        ServerPlayer player = playerActor.getEntity();
        if (player == null) {
            return;
        }

        ServerLevel level = player.serverLevel();

        // Get spawner position from trainer
        BlockPos spawnerPos = TrainerSpawner.getSpawnerPosition(trainerMob);
        // Trainers that did not come from a spawner have no position, and nothing is changed for
        // them.
        if (spawnerPos == null) {
            BrecherTrainersMod.LOGGER.debug("StandaloneTrainerBattleHandler: No spawner position for trainer {}",
                    trainerMob.getTrainerId());
            return;
        }

        // Get the spawner block entity
        BlockEntity be = level.getBlockEntity(spawnerPos);
        if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
            // Only handle standalone trainers
            if (!spawner.isStandaloneSpawner()) {
                BrecherTrainersMod.LOGGER.debug("StandaloneTrainerBattleHandler: Spawner at {} is not standalone", spawnerPos);
                return;
            }

            BrecherTrainersMod.LOGGER.info("StandaloneTrainerBattleHandler: Player {} defeated standalone trainer at {}",
                    player.getName().getString(), spawnerPos);

            // Start cooldown timer
            spawner.startStandaloneCooldown();

            // Mark as defeated
            spawner.setTrainerDefeated(true);

            // Clear the linked trainer
            spawner.clearLinkedTrainerAfterDefeat();

            // Store trainer ID to unregister later and remove entity
            final String trainerId = trainerMob.getTrainerId();

            // Deferred cleanup, queued on the server thread
            level.getServer().execute(() -> {
                // The lambda captures trainerId and trainerMob, so the cleanup still works after
                // the spawner has dropped its link.
                try {
                    ModCommon.RCT.getTrainerRegistry().unregisterById(trainerId);
                    trainerMob.discard();
                    BrecherTrainersMod.LOGGER.info("Cleaned up standalone trainer: {} at {}", trainerId, spawnerPos);
                } catch (Exception e) {
                    BrecherTrainersMod.LOGGER.error("Failed to cleanup standalone trainer: {}", trainerId, e);
                }
            });
        } else {
            BrecherTrainersMod.LOGGER.warn("StandaloneTrainerBattleHandler: No spawner BlockEntity at {}", spawnerPos);
        }
    }
}
