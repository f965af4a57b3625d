/*
 * Starts and tears down Cobblemon battles between a player and a native trainer entity.
 * Spawner-backed and template starts each first re-check that the scheduled start still applies,
 * then obtain a roster and share one start routine. That routine reserves the player and trainer
 * pair, re-validates eligibility and clauses, and builds both teams. It then sets the gym battle
 * context and registers the battle with Cobblemon. A handler attached to each started battle
 * releases the reservation, clears item-use tracking and clones, and schedules settlement of
 * battles that end without a result. The participant guard, item tracker and outcome store are
 * static and are cleared together by clearRuntimeState.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3738;
import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerBattleService;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.api.trainer.TrainerRoster;
import net.galvalor.brecher_trainers.battle.GymBattleContext;
import net.galvalor.brecher_trainers.battle.GymEligibilityValidator;
import net.galvalor.brecher_trainers.battle.PokemonScaler;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.event.CommonCobblemonEvents;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
import net.galvalor.brecher_trainers.platform.Services;

public final class NativeTrainerBattleService implements TrainerBattleService {
    /**
     * Makes the TRIPLES downgrade warning log once per process, because compareAndSet succeeds
     * only on the first call.
     */
    private static final AtomicBoolean TRIPLES_WARNING = new AtomicBoolean();
    /**
     * A pair reserved here stays blocked until the battle's end handler releases it, or until
     * startBattle's finally closes it when no battle took ownership.
     */
    private static final BattleParticipantGuard PARTICIPANTS = new BattleParticipantGuard();

    @Override
    public boolean startManagedTrainerBattle(class_3222 player, TrainerEntityRef trainer,
                                             String trainerId, GymTrainerSpawnerBlockEntity spawner) {
        // A scheduled start can run after the player, trainer or spawner has changed, so any
        // mismatch rejects it before a roster is built or registered.
        if (
            !isCurrentGymTrainer(player, trainer, trainerId, spawner)
        ) {
            Constants.LOG.debug("Rejected stale scheduled battle start for trainer {}", trainerId);
            return false;
        }

        // Build the roster from the spawner's saved party and register it under the trainer id.
        GymBattleConfig config = spawner.getBattleConfig();
        // A custom spawner name takes precedence over the entity's own display name.
        String displayName = spawner.hasCustomTrainerName()
            ? spawner.getCustomTrainerName() : trainer.method_5476().getString();
        NativeTrainerRoster roster;
        try {
            // Passing an empty dialogue map selects the four-argument constructor, which takes the
            // item-use limit from the config's bag item mode.
            roster = new NativeTrainerRoster(
                class_2561.method_43470(displayName),
                config,
                spawner.getSavedParty(),
                Map.of()
            );
            // Species are resolved before registration. Any RuntimeException from this step or
            // from the constructor, such as a party of zero or more than six Pokemon, is caught
            // below, so nothing is registered and no battle starts.
            roster.pokemon().forEach(entry -> TrainerSpecies.resolve(entry.species(), entry.aspects()));
            Services.trainerRegistry().register(trainerId, roster);
        } catch (RuntimeException invalidRoster) {
            Constants.LOG.error(
                "Cannot prepare native roster for trainer {}", trainerId, invalidRoster);
            return false;
        }
        // For spawned trainers, the spawner's block position becomes the gym battle context
        // position.
        return startBattle(player, trainer, trainerId, roster, spawner.method_11016(), spawner);
    }

    @Override
    public boolean startTemplateBattle(class_3222 player, TrainerEntityRef trainer, String templateId) {
        if (!isCurrentTemplateTrainer(player, trainer, templateId)) {
            Constants.LOG.debug("Rejected stale scheduled battle start for template {}", templateId);
            return false;
        }
        TrainerRoster installed = Services.trainerRegistry().get(templateId);
        // The pattern test also rejects a null result, so a template that was never installed is
        // logged and refused.
        if (!(installed instanceof NativeTrainerRoster roster)) {
            Constants.LOG.warn("Cannot start missing native trainer template {}", templateId);
            return false;
        }
        // Template trainers use their current block position as the battle context.
        return startBattle(player, trainer, templateId, roster, trainer.asMob().method_24515(), null);
    }

    @Override
    public void stopBattleForTrainer(TrainerEntityRef visibleTrainer) {
        // Only native entities record an opponent UUID, which is needed to find the battle.
        if (!(visibleTrainer instanceof BrecherTrainerEntity trainer)) {
            return;
        }
        UUID playerId = trainer.getOpponentUuid();
        if (playerId == null) {
            return;
        }
        // Only end the exact battle in which this trainer entity is an actor.
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayerId(playerId);
        // The actor is looked up by the entity's UUID and then compared by identity below, so a
        // battle whose actor belongs to a different entity object, or one that has already ended,
        // is left running.
        BattleActor actor = battle == null ? null : battle.getActor(trainer.method_5667());
        if (
            !(actor instanceof BrecherTrainerBattleActor trainerActor)
                || trainerActor.getEntity() != trainer
                || battle.getEnded()
        ) {
            return;
        }
        try {
            battle.stop();
            Constants.LOG.info("Stopped native battle {} because trainer entity {} was removed",
                    battle.getBattleId(), trainer.method_5667());
        } catch (RuntimeException cleanupFailure) {
            Constants.LOG.error(
                    "Could not stop native battle {} while removing trainer entity {}",
                    battle.getBattleId(), trainer.method_5667(), cleanupFailure);
            // If stop throws, the battle may still be in the registry, so it is closed directly as
            // a fallback.
            closeIfStillRegistered(battle, cleanupFailure);
        }
    }

    /**
     * Synchronously clears all battle-scoped stores.
     */
    @Override
    public void clearRuntimeState() {
        PARTICIPANTS.clear();
        BattleItemUsageTracker.clearAll();
        BattleOutcomes.clearAll();
    }

    /**
     * Returns true only after Cobblemon accepted the battle and the end handler was attached.
     * Every earlier failure returns false and undoes the context, clones and reservation that this
     * call created.
     */
    private boolean startBattle(class_3222 player, TrainerEntityRef trainer, String trainerId,
                                NativeTrainerRoster roster, class_2338 contextPos,
                                GymTrainerSpawnerBlockEntity spawner) {
        // Nothing is reserved before this check, so a non-authoritative side returns with no
        // cleanup needed.
        if (!DeploymentPolicy.isWorldAuthority()) {
            return false;
        }
        if (
            !(trainer instanceof BrecherTrainerEntity nativeEntity)
        ) {
            Constants.LOG.error(
                "Native battle service received non-native trainer {}",
                trainer.getClass().getName());
            return false;
        }
        // A null reservation means the player or the trainer is already part of a start in
        // progress or a running battle.
        BattleParticipantGuard.Reservation reservation = PARTICIPANTS.tryReserve(
            player.method_5667(), trainer.getUuid());
        if (reservation == null) {
            Constants.LOG.debug(
                "Rejected concurrent battle start for player {} and trainer {}",
                player.method_7334().getName(), trainerId);
            return false;
        }
        // These flags drive cleanup. battleOwnsReservation hands the reservation's release to the
        // end handler, contextSet tells failure paths to clear the gym context, and a non-null
        // trainerActor lets closePartialBattle find a battle that may have been registered.
        boolean battleOwnsReservation = false;
        boolean contextSet = false;
        BrecherTrainerBattleActor trainerActor = null;
        try {
            // This second check uses Cobblemon's registry, so it also catches battles the player
            // joined outside this service.
            if (BattleRegistry.getBattleByParticipatingPlayerId(player.method_5667()) != null) {
                Constants.LOG.debug(
                    "Rejected duplicate battle start for player {} and trainer {}",
                    player.method_7334().getName(), trainerId);
                return false;
            }

            GymBattleConfig config = roster.battleConfig();
            // Eligibility is checked again because the player's party or state may have changed
            // since the start was scheduled.
            GymEligibilityValidator.ValidationResult validation =
                GymEligibilityValidator.validateBattle(player, config, roster.pokemon());
            if (!validation.passed()) {
                Constants.LOG.debug(
                    "Rejected scheduled battle start after eligibility changed for player {} and trainer {}",
                    player.method_7334().getName(), trainerId);
                return false;
            }
            // Fresh trainer Pokemon are created from the roster entries for each battle.
            List<Pokemon> trainerPokemon = roster.pokemon().stream()
                    .map(entry -> entry.create(null))
                    .toList();

            // Validate the constructed trainer side against the configured clauses.
            GymEligibilityValidator.ValidationResult constructed =
                    GymEligibilityValidator.validateConstructedTrainerTeam(trainerPokemon, config);
            if (!constructed.passed()) {
                Constants.LOG.info(
                    "Rejected battle for trainer {}: its constructed team breaks a clause",
                    trainerId);
                GymEligibilityValidator.sendFailureMessages(player, constructed);
                return false;
            }
            List<BattlePokemon> playerTeam = createPlayerTeam(player, config);
            List<BattlePokemon> trainerTeam = trainerPokemon.stream()
                    .map(BattlePokemon.Companion::safeCopyOf).toList();
            // A player whose party slots are all empty or fainted yields an empty side, and the
            // battle is refused.
            if (playerTeam.isEmpty() || trainerTeam.isEmpty()) {
                Constants.LOG.warn(
                    "Cannot start trainer battle with an empty side: player={}, trainer={}",
                    playerTeam.size(), trainerTeam.size());
                return false;
            }

            // The context is keyed by the player's UUID and holds the level cap, position,
            // dimension and trainer UUID. From here on, contextSet makes every failure path clear
            // it.
            GymBattleContext.set(player.method_5667(),
                GymBattleContext.GymBattleInfo.create(player.method_5667(),
                    config.levelCap(), config.levelCapEnabled(), contextPos,
                    player.method_51469().method_27983(), trainer.getUuid()));
            contextSet = true;

            PlayerBattleActor playerActor =
                new PlayerBattleActor(player.method_5667(), playerTeam);
            // The same limit feeds the trainer AI and the per-battle item usage tracker registered
            // below.
            int maxItemUses = roster.maxItemUses();
            trainerActor = new BrecherTrainerBattleActor(nativeEntity, trainerTeam,
                new SimpleJavaBattleAi(config.aiDifficulty(), maxItemUses,
                    config.bagItems()));
            BattleFormat format = format(config);
            BattleStartResult result = BattleRegistry.startBattle(format,
                new BattleSide(playerActor),
                new BattleSide(trainerActor),
                false);
            // No end handler exists on this path, so the context and clones are cleared here
            // directly.
            if (!(result instanceof SuccessfulBattleStart started)) {
                Constants.LOG.warn("Cobblemon rejected native trainer battle {}", trainerId);
                if (contextSet) {
                    GymBattleContext.clear(player.method_5667());
                }
                CommonCobblemonEvents.clearClones(player.method_5667());
                return false;
            }

            // Install the opponent, outcome tracking and end handler right after a
            // successful start, before the optional attempt tracking and dialogue,
            // so a failure in those steps still leaves the battle cleaned up on end.
            trainer.setOpponent(player);
            BattleOutcomes.begin(started.getBattle().getBattleId());
            // The handler clears item usage, queues settlement for a missing result, and then
            // releases the reservation. The opponent and clones are reset only when release()
            // returns true.
            started.getBattle().getOnEndHandlers().add(endedBattle -> {
                BattleItemUsageTracker.clear(endedBattle.getBattleId(), player.method_5667());
                // Settle a battle that ended without a recorded result on a later server task.
                settleIfUnresolved(endedBattle.getBattleId(), player, nativeEntity, trainerId);
                if (reservation.release()) {
                    trainer.setOpponent(null);
                    CommonCobblemonEvents.clearClones(player.method_5667());
                }
                return Unit.INSTANCE;
            });
            BattleItemUsageTracker.register(started.getBattle().getBattleId(),
                player.method_5667(), maxItemUses);
            // Ownership passes to the end handler from here on. The ancillary steps below catch
            // their own failures, so those failures cannot reach the outer catch, which would stop
            // the battle that is now running.
            battleOwnsReservation = true;
            try {
                // Count only successfully started spawned-trainer battles.
                if (spawner != null) {
                    recordGymAttempt(spawner);
                }
            } catch (RuntimeException ancillaryFailure) {
                Constants.LOG.error(
                        "Native battle {} started, but attempt tracking failed for trainer {}",
                        started.getBattle().getBattleId(), trainerId, ancillaryFailure);
            }
            try {
                Services.trainerDialogue().say(trainer, player, "on_battle_start");
            } catch (RuntimeException dialogueFailure) {
                Constants.LOG.error(
                        "Native battle {} started, but dialogue failed for trainer {}",
                        started.getBattle().getBattleId(), trainerId, dialogueFailure);
            }
            Constants.LOG.info("Started native battle {} for trainer {}",
                started.getBattle().getBattleId(), trainerId);
            return true;
        } catch (RuntimeException failure) {
            Constants.LOG.error("Could not start native trainer battle {}", trainerId, failure);
            closePartialBattle(player.method_5667(), trainerActor);
            trainer.setOpponent(null);
            if (contextSet) {
                GymBattleContext.clear(player.method_5667());
            }
            CommonCobblemonEvents.clearClones(player.method_5667());
            return false;
        } finally {
            // Without a handed-off battle, the reservation is closed here so the pair can retry
            // later.
            if (!battleOwnsReservation) {
                reservation.close();
            }
        }
    }

    /**
     * Queues a task on the server for the current tick. Settlement runs only if
     * BattleOutcomes.takeUnresolved reports that no result was recorded for this battle.
     */
    private static void settleIfUnresolved(UUID battleId, class_3222 player,
                                           BrecherTrainerEntity trainer, String trainerId) {
        MinecraftServer server = player.field_13995;
        server.method_18858(new class_3738(server.method_3780(), () -> {
            if (!BattleOutcomes.takeUnresolved(battleId)) {
                return;
            }
            CommonCobblemonEvents.settleBattleWithoutResult(
                player.method_5667(), trainer, trainerId);
        }));
    }

    private static boolean isCurrentGymTrainer(class_3222 player, TrainerEntityRef trainer,
                                               String trainerId, GymTrainerSpawnerBlockEntity spawner) {
        // The player and trainer must be alive, not removed, and in the same level. The spawner
        // must sit in that level, not be removed, stand in a loaded position, and still be the
        // block entity at its own position.
        if (!player.method_5805() || player.method_31481() || !trainer.method_5805()
                || trainer.isEntityRemoved()
                || trainer.method_37908() != player.method_51469()
                || spawner.method_10997() != player.method_51469()
                || spawner.method_11015() || !player.method_51469().method_8477(spawner.method_11016())
                || player.method_51469().method_8321(spawner.method_11016()) != spawner) {
            return false;
        }
        // A defeated spawner or one that no longer owns this trainer id and UUID pair rejects the
        // start.
        return !spawner.isTrainerDefeated() && spawner.ownsTrainer(trainerId, trainer.getUuid());
    }

    private static boolean isCurrentTemplateTrainer(class_3222 player, TrainerEntityRef trainer,
                                                    String templateId) {
        // The template id must be non-null and equal the entity's current trainer id.
        return player.method_5805() && !player.method_31481() && trainer.method_5805()
                && !trainer.isEntityRemoved()
                && trainer.method_37908() == player.method_51469()
                && templateId != null && templateId.equals(trainer.getTrainerId());
    }

    /**
     * Stops only a battle whose actor for the trainer UUID is this exact actor object, so a battle
     * the player was already in is never stopped.
     */
    private static void closePartialBattle(UUID playerId,
                                           BrecherTrainerBattleActor expectedTrainerActor) {
        if (expectedTrainerActor == null) {
            return;
        }
        PokemonBattle partial = BattleRegistry.getBattleByParticipatingPlayerId(playerId);
        if (partial != null && partial.getActor(expectedTrainerActor.getUuid()) == expectedTrainerActor) {
            try {
                partial.stop();
            } catch (RuntimeException cleanupFailure) {
                Constants.LOG.error(
                    "Could not fully stop partially started native battle {}",
                    partial.getBattleId(), cleanupFailure);
                closeIfStillRegistered(partial, cleanupFailure);
            }
        }
    }

    /**
     * The identity check skips battles that stop already removed or that another battle replaced.
     * A close failure is added as a suppressed exception to the original stop failure before
     * logging.
     */
    private static void closeIfStillRegistered(PokemonBattle battle,
                                               RuntimeException stopFailure) {
        if (BattleRegistry.getBattle(battle.getBattleId()) != battle) {
            return;
        }
        try {
            BattleRegistry.closeBattle(battle);
        } catch (RuntimeException closeFailure) {
            stopFailure.addSuppressed(closeFailure);
            Constants.LOG.error(
                    "Could not close failed native battle {}", battle.getBattleId(), stopFailure);
        }
    }

    /**
     * Follows the spawner to its server level, then to the linked controller and its gym UUID. A
     * missing link at any step, or a gym type that does not track stats, returns without recording
     * anything.
     */
    private static void recordGymAttempt(GymTrainerSpawnerBlockEntity spawner) {
        if (!(spawner.method_10997() instanceof class_3218 level)) {
            return;
        }
        class_2338 controllerPos = spawner.getLinkedControllerPos();
        if (controllerPos == null
                || !(level.method_8321(controllerPos)
                instanceof GymControllerBlockEntity controller)) {
            return;
        }
        UUID gymUUID = controller.getGymUUID();
        if (gymUUID == null || !controller.getGymType().shouldTrackStats()) {
            return;
        }
        GymRegistrySavedData.get(level).recordAttempt(gymUUID);
        GymRankingSystem.updateGymInRankings(gymUUID,
                level.method_8503());
    }

    /**
     * Skips null and fainted slots, so a party of six with two fainted gives four battle Pokemon.
     * Scaled copies differ by identity from the originals, and their UUIDs are registered as
     * clones under the player's UUID for later clearing.
     */
    private static List<BattlePokemon> createPlayerTeam(class_3222 player, GymBattleConfig config) {
        List<BattlePokemon> result = new ArrayList<>();
        Set<UUID> cloneIds = new HashSet<>();
        for (Pokemon original : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (original == null || original.isFainted()) {
                continue;
            }
            Pokemon selected = config.levelCapEnabled()
                ? PokemonScaler.scaleToLevel(original, config.levelCap(), player.method_56673())
                : original;
            if (selected != original) {
                cloneIds.add(selected.getUuid());
            }
            result.add(BattlePokemon.Companion.playerOwned(selected));
        }
        CommonCobblemonEvents.registerClones(player.method_5667(), cloneIds);
        return result;
    }

    /**
     * TRIPLES falls back to the singles format. The chosen base format is rebuilt with the same
     * properties except for the rule set.
     */
    private static BattleFormat format(GymBattleConfig config) {
        BattleFormat base = switch (config.format()) {
            case SINGLES -> BattleFormat.Companion.getGEN_9_SINGLES();
            case DOUBLES -> BattleFormat.Companion.getGEN_9_DOUBLES();
            case TRIPLES -> {
                if (TRIPLES_WARNING.compareAndSet(false, true)) {
                    Constants.LOG.warn(
                        "Legacy TRIPLES trainer format is mapped to SINGLES in 3.0");
                }
                yield BattleFormat.Companion.getGEN_9_SINGLES();
            }
        };
        return new BattleFormat(
            base.getMod(),
            base.getBattleType(),
            showdownRules(base.getRuleSet(), config),
            base.getGen(),
            base.getAdjustLevel()
        );
    }

    /**
     * The base set is copied, so the shared format's rules stay unchanged. Duplicate clause names
     * collapse in the set, and "Team Preview" is always removed, even if a clause added it. For
     * example, base {A, Team Preview} with clause X gives {A, X}.
     */
    static Set<String> showdownRules(Set<String> baseRules, GymBattleConfig config) {
        Set<String> rules = new HashSet<>(baseRules);
        for (BattleClause clause : config.enabledClauses()) {
            rules.add(clause.getCobblemonRuleName());
        }
        rules.remove("Team Preview");
        return rules;
    }
}
