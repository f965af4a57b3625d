package net.galvalor.brecher_trainers.impl.rct;

import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormatProvider;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerTeam;
import com.gitlab.srcmc.rctmod.api.service.TrainerManager;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerBattleService;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.battle.GymBattleContext;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * Starts gym-trainer battles through RCT. When level scaling is enabled, a {@link GymBattleContext}
 * keyed by the player's UUID is set before the battle starts and cleared again if it fails to start.
 */
public final class RctTrainerBattleService implements TrainerBattleService {

    /**
     * Returns true only when RCT hands back a battle id. Every failure logs and returns false
     * instead of throwing, and clears the level-scaling context if this call set it.
     */
    @Override
    public boolean startManagedTrainerBattle(class_3222 player, TrainerEntityRef trainer,
                                             String trainerId, GymTrainerSpawnerBlockEntity spawner) {
        GymBattleConfig config = spawner.getBattleConfig();
        // Lets the failure paths clear only a context that this call created.
        boolean contextSet = false;

        try {
            TrainerMob trainerMob = RctTrainerEntityRef.require(trainer).mob();
            TrainerRegistry registry = ModCommon.RCT.getTrainerRegistry();

            TrainerManager trainerManager = RCTMod.getInstance().getTrainerManager();

            // Spawner's custom name if set, otherwise the entity's display name
            String displayName = spawner.hasCustomTrainerName()
                ? spawner.getCustomTrainerName()
                : trainerMob.method_5476().getString();

            // Build team from the spawner's saved party and battle config
            TrainerTeam trainerTeam = RctTeamFactory.buildFromSpawner(trainerId, displayName, spawner);
            if (trainerTeam == null) {
                Constants.LOG.error("[ManagedBattle] Failed to build TrainerTeam - no saved party?");
                return false;
            }

            // Refresh the registration when missing or when the trainer has no battle instances;
            // a trainer with battle instances keeps its existing entry.
            var registered = registry.getById(trainerId, TrainerNPC.class);
            // Unregistering before registering lets the new team replace the old entry. A failure
            // here is only logged, and the lookup below decides whether to continue.
            if (registered == null || registered.getBattleInstances().isEmpty()) {
                try {
                    if (registered != null) registry.unregisterById(trainerId);
                    registry.registerNPC(trainerId, trainerTeam);
                } catch (Exception e) {
                    Constants.LOG.warn("[ManagedBattle] Could not refresh registration for {} ({}); using existing entry",
                        trainerId, e.toString());
                }
                // Re-read after the refresh. The result may still be the old entry, or null if
                // registration failed.
                registered = registry.getById(trainerId, TrainerNPC.class);
            }

            if (registered == null) {
                Constants.LOG.error("[ManagedBattle] No TrainerNPC registered for ID: {}", trainerId);
                return false;
            }

            // Link entity for battle tracking
            registered.setEntity(trainerMob);

            // Get registered TrainerPlayer
            String playerTrainerId = trainerManager.getTrainerId(player);
            var trainerPlayer = registry.getById(playerTrainerId, TrainerPlayer.class);

            // The player must already have a TrainerPlayer entry under the id the trainer manager
            // gives. None is created here.
            if (trainerPlayer == null) {
                Constants.LOG.error("[ManagedBattle] No TrainerPlayer registered for player: {}", player.method_5477().getString());
                return false;
            }

            Constants.LOG.info("[ManagedBattle] Starting battle with format: {} for trainer: {}",
                trainerTeam.getBattleFormat(), trainerId);

            // Set level scaling context (keyed by player UUID) before the battle starts
            if (config.levelCapEnabled()) {
                // Stored before startBattle. It is cleared here only on failure and stays set
                // after a successful start.
                GymBattleContext.set(player.method_5667(), GymBattleContext.GymBattleInfo.create(
                    player.method_5667(),
                    config.levelCap(),
                    true,
                    spawner.method_11016()  // Store block pos
                ));
                contextSet = true;
                Constants.LOG.info("[ManagedBattle] Set level scaling context for {} (cap: Lv{})",
                    player.method_5477().getString(), config.levelCap());
            }

            // Start battle with a per-battle format carrying the selected rule clauses
            BattleFormatProvider formatProvider = buildFormatProvider(
                trainerTeam.getBattleFormat(), config);
            // Battle rules come from the team, while the format and clauses come from the spawner
            // config via the per-battle provider.
            UUID battleId = ModCommon.RCT.getBattleManager().startBattle(
                List.of(trainerPlayer),
                List.of(registered),
                formatProvider,
                trainerTeam.getBattleRules()
            );

            // A null id means no battle was created, so none of the opponent, manager or dialogue
            // steps below run.
            if (battleId == null) {
                Constants.LOG.error("[ManagedBattle] BattleManager.startBattle() returned null - battle failed to start");
                // Clean up context if battle didn't start
                if (contextSet) {
                    GymBattleContext.clear(player.method_5667());
                    Constants.LOG.debug("[ManagedBattle] Cleared level scaling context on null battleId for {}", player.method_5477().getString());
                }
                return false;
            }

            // Successful start: pair the entity with its challenger
            trainer.setOpponent(player);
            // Reached only after a successful start, so this method never records a battle that
            // did not begin.
            trainerManager.addBattle(player, trainerMob);
            Services.trainerDialogue().say(trainer, player, "on_battle_start");
            Constants.LOG.info("[ManagedBattle] Battle {} started successfully between {} and {}",
                battleId, player.method_5477().getString(), displayName);
            return true;

        } catch (Exception e) {
            // Catches anything thrown above, including a ref mismatch from
            // RctTrainerEntityRef.require, so callers only ever see false.
            Constants.LOG.error("[ManagedBattle] Exception starting battle", e);
            // Clean up context on failure
            if (contextSet) {
                GymBattleContext.clear(player.method_5667());
                Constants.LOG.debug("[ManagedBattle] Cleared level scaling context on failure for {}", player.method_5477().getString());
            }
            return false;
        }
    }

    /**
     * Per-battle {@link BattleFormatProvider}: a new Cobblemon format copied from the base format
     * with the enabled rule clauses (and "Team Preview" when enabled) added to its rule set.
     */
    private static BattleFormatProvider buildFormatProvider(BattleFormat rctFormat, GymBattleConfig config) {
        com.cobblemon.mod.common.battles.BattleFormat base = rctFormat.getCobblemonBattleFormat();
        // Copied, so the base format's rule set is left unchanged. Being a set, a clause already
        // present in the base rules is not added twice.
        Set<String> ruleSet = new HashSet<>(base.getRuleSet());
        for (BattleClause clause : config.enabledClauses()) {
            ruleSet.add(clause.getCobblemonRuleName());
        }
        // Team Preview is added only when enabled
        if (config.teamPreview()) {
            ruleSet.add("Team Preview");
        }
        // Mod, battle type, gen and level adjustment are carried over unchanged; only the rule set
        // differs from the base.
        com.cobblemon.mod.common.battles.BattleFormat perBattle = new com.cobblemon.mod.common.battles.BattleFormat(
            base.getMod(), base.getBattleType(), ruleSet, base.getGen(), base.getAdjustLevel());
        // The provider returns this same instance on every call.
        return () -> perBattle;
    }
}
