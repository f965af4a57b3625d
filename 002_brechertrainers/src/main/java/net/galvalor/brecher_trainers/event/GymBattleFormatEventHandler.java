package net.galvalor.brecher_trainers.event;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import kotlin.Unit;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;

/**
 * Handles Cobblemon battle format configuration for gym battles.
 *
 * <p>This handler fires at BATTLE_STARTED_PRE (priority HIGH) to intercept battles
 * involving gym trainers and apply the configured battle rules (clauses,
 * team preview) to the battle format.
 *
 * <p><b>Note:</b> These battles are not cancelled - the handler only
 * configures the battle format to enforce the gym's rules.
 */
public class GymBattleFormatEventHandler {

    /**
     * Registers the battle format event handler.
     */
    public static void register() {
        // HIGH priority runs this before normal-priority subscribers, so they see the gym rule
        // set. The Kotlin-facing callback must return Unit.INSTANCE.
        CobblemonEvents.BATTLE_STARTED_PRE.subscribe(Priority.HIGH, event -> {
            applyGymBattleFormat(event);
            return Unit.INSTANCE;
        });

        BrecherTrainersMod.LOGGER.info("Registered gym battle format event handler");
    }

    /**
     * Finds the gym trainer spawner in the battle and applies its format to the battle.
     *
     * @param event the pre-battle event
     */
    private static void applyGymBattleFormat(BattleStartedEvent.Pre event) {
        // Catch-all: any failure here is logged and the battle starts with its format unchanged,
        // rather than the exception reaching battle start.
        try {
            PokemonBattle battle = event.getBattle();

            BrecherTrainersMod.LOGGER.debug("[GymFormat] BATTLE_STARTED_PRE event fired, checking for gym trainers...");

            // Find the gym trainer spawner from the battle actors
            GymTrainerSpawnerBlockEntity gymSpawner = null;
            String gymTrainerId = null;

            // The first gym trainer whose spawner resolves wins and ends the loop. A trainer whose
            // spawner cannot be resolved leaves gymSpawner null, so only a later actor can still
            // apply rules.
            for (BattleActor actor : battle.getActors()) {
                // Skip player actors
                if (actor instanceof PlayerBattleActor) {
                    continue;
                }

                // Try to get entity from actor
                if (actor instanceof EntityBackedBattleActor<?> entityActor) {
                    String trainerId = getTrainerIdFromActor(entityActor);
                    BrecherTrainersMod.LOGGER.debug("[GymFormat] Found trainer actor with ID: {}", trainerId);

                    // Non-trainer entities and trainers whose ID is not in gym format yield no
                    // spawner and are passed over.
                    if (trainerId != null && GymBattleEventHandler.isGymTrainerFormat(trainerId)) {
                        gymTrainerId = trainerId;

                        // Found a gym trainer, get the spawner
                        BlockPos spawnerPos = GymBattleEventHandler.parseSpawnerPosition(trainerId);
                        BrecherTrainersMod.LOGGER.debug("[GymFormat] Parsed spawner position: {}", spawnerPos);

                        if (spawnerPos != null) {
                            // Find a player to get the level
                            var players = battle.getPlayers();
                            if (!players.isEmpty()) {
                                // The spawner is looked up in the level of the first player in
                                // iteration order, so the spawner must be in that player's level.
                                // With no players, no lookup happens and no rules are applied.
                                var level = (net.minecraft.server.level.ServerLevel) players.iterator().next().level();
                                BlockEntity blockEntity = level.getBlockEntity(spawnerPos);
                                if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                                    gymSpawner = spawner;
                                    BrecherTrainersMod.LOGGER.debug("[GymFormat] Found spawner at {}", spawnerPos);
                                    break;
                                } else {
                                    BrecherTrainersMod.LOGGER.warn("[GymFormat] Block at {} is not a GymTrainerSpawnerBlockEntity (found: {})",
                                        spawnerPos, blockEntity != null ? blockEntity.getClass().getSimpleName() : "null");
                                }
                            }
                        }
                    }
                }
            }

            // If we found a gym trainer spawner, apply its format
            if (gymSpawner != null && gymTrainerId != null) {
                GymBattleConfig config = gymSpawner.getBattleConfig();
                BattleFormat format = battle.getFormat();

                BrecherTrainersMod.LOGGER.info("[GymFormat] Processing gym battle for trainer {}: " +
                    "levelCapEnabled={}, levelCap={}, clauses={}, teamPreview={}",
                    gymTrainerId, config.levelCapEnabled(), config.levelCap(),
                    config.enabledClauses().size(), config.teamPreview());

                // Apply level cap - NOTE: RCT trainer battles don't support adjustLevel
                // The level cap would need to be implemented differently (e.g., by modifying
                // the trainer's team before battle start). For now, we log a warning.
                if (config.levelCapEnabled()) {
                    BrecherTrainersMod.LOGGER.warn("[GymFormat] Level cap ({}) is enabled but NOT applied - " +
                        "RCT trainer battles don't support adjustLevel. Level scaling must be implemented " +
                        "via trainer team modification.", config.levelCap());
                }

                // Modify the battle's rule set to include our clauses
                java.util.Set<String> currentRuleSet = format.getRuleSet();
                // A null rule set is treated as empty, so the clauses still apply.
                if (currentRuleSet == null) {
                    BrecherTrainersMod.LOGGER.warn("[GymFormat] Current ruleSet is null, using empty set");
                    currentRuleSet = java.util.Set.of();
                }
                // Copying into a fresh HashSet gives a mutable set. Set.of is immutable, and the
                // current set may be too. Adding a rule that is already present is a no-op.
                java.util.Set<String> newRuleSet = new java.util.HashSet<>(currentRuleSet);

                BrecherTrainersMod.LOGGER.debug("[GymFormat] Starting ruleSet: {}", currentRuleSet);

                // Add enabled clauses as Cobblemon rule names
                for (BattleClause clause : config.enabledClauses()) {
                    // The set holds rule names, so each clause must map to the exact name
                    // Cobblemon expects.
                    String ruleName = clause.getCobblemonRuleName();
                    newRuleSet.add(ruleName);
                    BrecherTrainersMod.LOGGER.info("[GymFormat] Added clause '{}' to battle for trainer {}",
                        ruleName, gymTrainerId);
                }

                // Add team preview if enabled
                if (config.teamPreview()) {
                    // This literal must match the rule name Cobblemon checks for team preview.
                    newRuleSet.add("Team Preview");
                    BrecherTrainersMod.LOGGER.info("[GymFormat] Added Team Preview to battle for trainer {}",
                        gymTrainerId);
                }

                // Apply the modified rule set to the battle format
                format.setRuleSet(newRuleSet);

                BrecherTrainersMod.LOGGER.info("[GymFormat] Battle format configured for {}: ruleSet={}, clauseCount={}",
                    gymTrainerId, newRuleSet, config.enabledClauses().size());
            } else {
                // No gym trainer found, nothing to do
                BrecherTrainersMod.LOGGER.debug("[GymFormat] No gym trainer found in battle, skipping format modification");
            }

        } catch (Exception e) {
            BrecherTrainersMod.LOGGER.error("[GymFormat] Error applying gym battle format", e);
        }
    }

    /**
     * Gets the trainer ID from an entity-backed battle actor.
     *
     * @param actor the battle actor
     * @return the trainer ID, or null if the actor is not a trainer mob
     */
    private static String getTrainerIdFromActor(EntityBackedBattleActor<?> actor) {
        try {
            LivingEntity entity = actor.getEntity();
            if (entity instanceof TrainerMob trainerMob) {
                // Only TrainerMob entities carry a trainer ID. Any other entity falls through to
                // null.
                return trainerMob.getTrainerId();
            }
        } catch (Exception e) {
            // A lookup failure is logged and treated as "not a trainer", so one bad actor does not
            // stop the scan.
            BrecherTrainersMod.LOGGER.warn("[GymFormat] Failed to get trainer ID from actor", e);
        }
        return null;
    }
}
