package net.galvalor.brecher_trainers.battle;

import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerTeam;
import com.gitlab.srcmc.rctmod.api.service.TrainerManager;
import com.gitlab.srcmc.rctmod.api.utils.ChatUtils;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.mixin.TrainerMobAccessor;

/**
 * Starts PvE gym battles by directly using RCTApi components.
 *
 * Flow:
 * 1. Look up the TrainerNPC in the TrainerRegistry and bind it to the mob
 * 2. Look up the TrainerPlayer for the challenging player
 * 3. Build TrainerTeam from spawner's saved config
 * 4. Start battle via BattleManager
 * 5. Call setOpponent() on the mob
 * 6. Register battle via TrainerManager.addBattle()
 * 7. Play "on_battle_start" dialog
 */
public class DirectBattleStarter {

    /**
     * Start a gym battle between a player and a TrainerMob.
     *
     * @param player The player who initiated battle
     * @param trainerMob The TrainerMob entity to fight
     * @param trainerId RCT trainer ID
     * @param spawner The gym spawner block entity (for battle config and team)
     * @return true if battle started successfully
     */
    @SuppressWarnings("unchecked")
    public static boolean startGymBattle(ServerPlayer player, TrainerMob trainerMob,
                                          String trainerId, GymTrainerSpawnerBlockEntity spawner) {
        // Get battle config from spawner for level scaling
        GymBattleConfig battleConfig = spawner.getBattleConfig();
        // Records whether this call set the level-scaling context, so the failure paths clear only
        // a context set here.
        boolean levelScalingActive = false;

        // Any exception from the RCT calls below is caught and logged, and the method returns
        // false instead of propagating.
        try {

            // 1. Get RCTApi services
            TrainerRegistry trainerRegistry = ModCommon.RCT.getTrainerRegistry();
            TrainerManager trainerManager = RCTMod.getInstance().getTrainerManager();

            // 2. Look up the registered TrainerNPC and bind it to the mob
            TrainerNPC trainerNPC = trainerRegistry.getById(trainerId, TrainerNPC.class);
            // Returns before any state is changed.
            if (trainerNPC == null) {
                BrecherTrainersMod.LOGGER.error("[DirectBattle] No TrainerNPC registered for ID: {}", trainerId);
                return false;
            }
            // The registered NPC is bound to this mob before the battle starts.
            trainerNPC.setEntity(trainerMob);

            // 3. Look up TrainerPlayer for the challenging player
            String playerId = trainerManager.getTrainerId(player);
            TrainerPlayer trainerPlayer = trainerRegistry.getById(playerId, TrainerPlayer.class);
            // A null result means the challenging player has no registered TrainerPlayer, so no
            // battle can start.
            if (trainerPlayer == null) {
                BrecherTrainersMod.LOGGER.error("[DirectBattle] No TrainerPlayer registered for player: {}",
                    player.getName().getString());
                return false;
            }

            // 4. Build TrainerTeam from spawner
            String trainerName = spawner.hasCustomTrainerName()
                ? spawner.getCustomTrainerName()
                : trainerMob.getDisplayName().getString();
            TrainerTeam team = spawner.buildTrainerTeam(trainerId, trainerName);

            // Returns before the level-scaling context is set, so there is nothing to clear.
            if (team == null) {
                BrecherTrainersMod.LOGGER.error("[DirectBattle] Failed to build TrainerTeam - no saved party?");
                return false;
            }

            BrecherTrainersMod.LOGGER.info("[DirectBattle] Starting battle with format: {} for trainer: {}",
                team.getBattleFormat(), trainerId);

            // 4.5 Set level scaling context BEFORE battle starts
            if (battleConfig.levelCapEnabled()) {
                // The context is keyed by the player's UUID and carries the spawner position along
                // with the level cap.
                GymBattleContext.GymBattleInfo context = GymBattleContext.GymBattleInfo.create(
                    player.getUUID(),
                    battleConfig.levelCap(),
                    true,
                    spawner.getBlockPos()
                );
                GymBattleContext.set(player.getUUID(), context);
                levelScalingActive = true;
                BrecherTrainersMod.LOGGER.info("[DirectBattle] Set level scaling context for {} (cap: Lv{})",
                    player.getName().getString(), battleConfig.levelCap());
            }

            // 5. Start the battle via BattleManager
            UUID battleId = ModCommon.RCT.getBattleManager().startBattle(
                List.of(trainerPlayer),
                List.of(trainerNPC),
                team.getBattleFormat(),
                team.getBattleRules()
            );

            // A null id means no battle exists. The opponent, battle registration and start dialog
            // below run only after a non-null id, so a failed start leaves none of them set.
            if (battleId == null) {
                BrecherTrainersMod.LOGGER.error("[DirectBattle] BattleManager.startBattle() returned null - battle failed to start");
                // Clear context since battle failed
                if (levelScalingActive) {
                    GymBattleContext.clear(player.getUUID());
                    BrecherTrainersMod.LOGGER.debug("[DirectBattle] Cleared level scaling context on null battleId for {}",
                        player.getName().getString());
                }
                return false;
            }

            // 6. Set the player as the mob's opponent
            ((TrainerMobAccessor) trainerMob).brecher_invokeSetOpponent(player);

            // 7. Register battle for dialog/victory handling
            trainerManager.addBattle(player, trainerMob);

            // 8. Play "on_battle_start" dialog
            ChatUtils.reply(trainerMob, player, "on_battle_start");

            BrecherTrainersMod.LOGGER.info("[DirectBattle] Battle {} started successfully between {} and {}",
                battleId, player.getName().getString(), trainerName);
            return true;

        } catch (Exception e) {
            // The full stack trace is logged. The method returns false whichever step threw.
            BrecherTrainersMod.LOGGER.error("[DirectBattle] Exception starting battle", e);
            // Clear context on failure
            if (levelScalingActive) {
                GymBattleContext.clear(player.getUUID());
                BrecherTrainersMod.LOGGER.debug("[DirectBattle] Cleared level scaling context on failure for {}",
                    player.getName().getString());
            }
            return false;
        }
    }
}
