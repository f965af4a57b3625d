/*
 * Starts Cobblemon battles between a player and a native trainer entity, either from a gym
 * spawner's saved party or from a roster template already registered, and stops them when the
 * trainer entity goes away. Both public start paths first check that the player, the trainer and
 * (for gyms) the spawner still match, then call startBattle. startBattle reserves the player and
 * trainer in the static PARTICIPANTS guard, validates both teams, sets the gym battle context and
 * hands one actor per side to BattleRegistry. Once the battle starts, its end handler owns the
 * reservation: it clears item tracking, settles an unresolved outcome on the next tick, and
 * releases the pair. clearRuntimeState wipes the guard, item tracker and outcome state shared by
 * every battle.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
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

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerBattleService;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.battle.GymBattleContext;
import net.galvalor.brecher_trainers.battle.GymEligibilityValidator;
import net.galvalor.brecher_trainers.battle.PokemonScaler;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.event.CommonCobblemonEvents;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
import net.galvalor.brecher_trainers.platform.Services;

public final class NativeTrainerBattleService implements TrainerBattleService {
    /**
     * Lets the TRIPLES remap warning be logged at most once while this class is loaded, because
     * compareAndSet succeeds only for the first caller.
     */
    private static final AtomicBoolean TRIPLES_WARNING = new AtomicBoolean();
    /**
     * Static, so every instance of the service shares the same reservations; tryReserve returning
     * null is treated as a concurrent start for this player or trainer.
     */
    private static final BattleParticipantGuard PARTICIPANTS = new BattleParticipantGuard();
    @Override
    public boolean startManagedTrainerBattle(ServerPlayer player, TrainerEntityRef trainer, String trainerId, GymTrainerSpawnerBlockEntity spawner) {
        // Rejects a start scheduled earlier whose player, trainer or spawner no longer match;
        // isCurrentGymTrainer lists the conditions.
        if (!isCurrentGymTrainer(player, trainer, trainerId, spawner)) {
            Constants.LOG.debug("Rejected stale scheduled battle start for trainer {}", trainerId);
            return false;
        }
        var battle = spawner.getBattleConfig();
        // A custom trainer name on the spawner takes precedence over the entity's display name.
        String displayName = spawner.hasCustomTrainerName() ? spawner.getCustomTrainerName() : trainer.getDisplayName().getString();
        NativeTrainerRoster roster;
        try {
            // Building the roster and resolving every species here makes a bad saved party fail
            // with false before any reservation or battle state exists.
            roster = new NativeTrainerRoster(Component.literal(displayName), battle, spawner.getSavedParty(), Map.of());
            roster.pokemon().forEach(entry -> TrainerSpecies.resolve(entry.species(), entry.aspects()));
            Services.trainerRegistry().register(trainerId, roster);
        } catch (RuntimeException invalidRoster) {
            Constants.LOG.error("Cannot prepare native roster for trainer {}", trainerId, invalidRoster);
            return false;
        }
        // Gym battles use the spawner's position as the context position and pass the spawner so
        // the attempt is recorded.
        return startBattle(player, trainer, trainerId, roster, spawner.getBlockPos(), spawner);
    }

    @Override
    public boolean startTemplateBattle(ServerPlayer player, TrainerEntityRef trainer, String templateId) {
        if (!isCurrentTemplateTrainer(player, trainer, templateId)) {
            Constants.LOG.debug("Rejected stale scheduled battle start for template {}", templateId);
            return false;
        }
        // A missing id gives null, which fails the instanceof check, so absent and non-native
        // rosters both end in the warning below.
        var roster = Services.trainerRegistry().get(templateId);
        if (roster instanceof NativeTrainerRoster nativeRoster) {
            // Template battles use the trainer's own block position as context and pass no
            // spawner, so no gym attempt is recorded.
            return startBattle(player, trainer, templateId, nativeRoster, trainer.asMob().blockPosition(), null);
        }
        Constants.LOG.warn("Cannot start missing native trainer template {}", templateId);
        return false;
    }
    @Override
    public void stopBattleForTrainer(TrainerEntityRef trainer) {
        // The battle can only be found through the opponent player's id, so non-native entities
        // and entities without an opponent are skipped.
        if (!(trainer instanceof BrecherTrainerEntity nativeEntity)) return;
        UUID opponentId = nativeEntity.getOpponentUuid();
        if (opponentId == null) return;
        var battle = BattleRegistry.getBattleByParticipatingPlayerId(opponentId);
        if (battle == null) return;
        var actor = battle.getActor(nativeEntity.getUUID());
        // Stops the battle only if the actor under this entity's UUID is a trainer actor wrapping
        // this exact entity and the battle hasn't ended, so an unrelated battle the player is in
        // is left running.
        if (!(actor instanceof BrecherTrainerBattleActor trainerActor)
                || trainerActor.getEntity() != nativeEntity
                || battle.getEnded()) return;

        try {
            battle.stop();
            Constants.LOG.info("Stopped native battle {} because trainer entity {} was removed", battle.getBattleId(), nativeEntity.getUUID());
        } catch (RuntimeException cleanupFailure) {
            Constants.LOG.error("Could not stop native battle {} while removing trainer entity {}",
                    battle.getBattleId(), nativeEntity.getUUID(), cleanupFailure);
            // When stop throws, the battle is closed directly in the registry as a fallback.
            closeIfStillRegistered(battle, cleanupFailure);
        }
    }

    @Override
    public void clearRuntimeState() {
        PARTICIPANTS.clear();
        BattleItemUsageTracker.clearAll();
        BattleOutcomes.clearAll();
    }

    private boolean startBattle(ServerPlayer player, TrainerEntityRef trainer, String trainerId, NativeTrainerRoster roster, net.minecraft.core.BlockPos contextPos, GymTrainerSpawnerBlockEntity spawner) {
        // Deployments that aren't the world authority return false before reserving anything.
        if (!DeploymentPolicy.isWorldAuthority()) return false;
        if (!(trainer instanceof BrecherTrainerEntity nativeEntity)) {
            Constants.LOG.error("Native battle service received non-native trainer {}", trainer.getClass().getName());
            return false;
        }
        // Reserving before the checks below means two scheduled starts for the same pair cannot
        // both get past them.
        var reservation = PARTICIPANTS.tryReserve(player.getUUID(), trainer.getUuid());
        if (reservation == null) {
            Constants.LOG.debug("Rejected concurrent battle start for player {} and trainer {}",
                    player.getGameProfile().getName(), trainerId);
            return false;
        }
        // Until battleOwnsReservation turns true, the finally block closes the reservation on
        // every early return or exception. contextSet tells cleanup whether to clear
        // GymBattleContext. trainerActor stays null until it is built, so failures before that
        // point make closePartialBattle a no-op.
        boolean battleOwnsReservation = false;
        boolean contextSet = false;
        BrecherTrainerBattleActor trainerActor = null;
        try {
            // Reject the start if the player is already in a battle.
            if (BattleRegistry.getBattleByParticipatingPlayerId(player.getUUID()) != null) {
                Constants.LOG.debug("Rejected duplicate battle start for player {} and trainer {}",
                        player.getGameProfile().getName(), trainerId);
                return false;
            }

            var config = roster.battleConfig();

            // Re-check the player's eligibility against this roster.
            var battleEligibility = GymEligibilityValidator.validateBattle(
                    player, config, roster.pokemon());
            if (!battleEligibility.passed()) {
                Constants.LOG.debug("Rejected scheduled battle start after eligibility changed for player {} and trainer {}",
                        player.getGameProfile().getName(), trainerId);

                return false;
            }

            // Validate the trainer team as it will be constructed and report
            // any clause failures to the player.
            var trainerPokemon = roster.pokemon().stream().map(p -> p.create(null)).toList();

            var validation = GymEligibilityValidator.validateConstructedTrainerTeam(trainerPokemon, config);
            if (!validation.passed()) {
                Constants.LOG.info("Rejected battle for trainer {}: its constructed team breaks a clause", trainerId);
                GymEligibilityValidator.sendFailureMessages(player, validation);
                return false;
            }
            var playerTeam = createPlayerTeam(player, config);
            var trainerTeam = trainerPokemon.stream().map(BattlePokemon.Companion::safeCopyOf).toList();
            // An empty player side means every party slot was null or fainted.
            if (playerTeam.isEmpty() || trainerTeam.isEmpty()) {
                Constants.LOG.warn("Cannot start trainer battle with an empty side: player={}, trainer={}", playerTeam.size(), trainerTeam.size());
                return false;
            }

            // Set before BattleRegistry.startBattle so the level cap, position, dimension and
            // trainer UUID are already keyed to the player when the battle begins.
            GymBattleContext.set(player.getUUID(), GymBattleContext.GymBattleInfo.create(player.getUUID(), config.levelCap(), config.levelCapEnabled(), contextPos, player.serverLevel().dimension(), trainer.getUuid()));
            contextSet = true;
            var playerActor = new PlayerBattleActor(player.getUUID(), playerTeam);
            // The same limit feeds the AI and the item tracker registered after the start.
            int maxItemUses = roster.maxItemUses();
            trainerActor = new BrecherTrainerBattleActor(nativeEntity, trainerTeam,
                    new SimpleJavaBattleAi(config.aiDifficulty(), maxItemUses, config.bagItems()));

            var result = BattleRegistry.startBattle(format(config), new BattleSide(new com.cobblemon.mod.common.api.battles.model.actor.BattleActor[]{playerActor}), new BattleSide(new com.cobblemon.mod.common.api.battles.model.actor.BattleActor[]{trainerActor}), false);
            if (!(result instanceof SuccessfulBattleStart started)) {
                Constants.LOG.warn("Cobblemon rejected native trainer battle {}", trainerId);
                // Undoes the context and clone registration after Cobblemon refuses the start; the
                // finally block then releases the reservation.
                if (contextSet) GymBattleContext.clear(player.getUUID());
                CommonCobblemonEvents.clearClones(player.getUUID());
                return false;
            }
            // The opponent recorded here is what stopBattleForTrainer uses to find this battle
            // later.
            trainer.setOpponent(player);
            // Registers the battle id so the end handler can ask takeUnresolved whether a result
            // was ever recorded.
            BattleOutcomes.begin(started.getBattle().getBattleId());
            started.getBattle().getOnEndHandlers().add(endedBattle -> {
                BattleItemUsageTracker.clear(endedBattle.getBattleId(), player.getUUID());

                // On the next server tick, settle the battle if no result was recorded for it.
                var server = player.getServer();
                server.tell(new net.minecraft.server.TickTask(server.getTickCount(), () -> {
                    if (BattleOutcomes.takeUnresolved(endedBattle.getBattleId())) {
                        CommonCobblemonEvents.settleBattleWithoutResult(
                                player.getUUID(), nativeEntity, trainerId);
                    }
                }));

                // Only a true release clears the trainer's opponent and the player's clone
                // registration.
                if (reservation.release()) {
                    trainer.setOpponent(null);
                    CommonCobblemonEvents.clearClones(player.getUUID());
                }
                // The handler is a Kotlin function, so it must return Unit.
                return kotlin.Unit.INSTANCE;
            });
            BattleItemUsageTracker.register(started.getBattle().getBattleId(), player.getUUID(), maxItemUses);

            // From here the end handler releases the reservation, so the finally block must not.
            battleOwnsReservation = true;

            // The battle is already live, so attempt tracking and dialogue each catch their own
            // failures and only log, and the method still returns true instead of tearing the
            // battle down.
            try {
                if (spawner != null) recordGymAttempt(spawner);
            } catch (RuntimeException ancillaryFailure) {
                Constants.LOG.error("Native battle {} started, but attempt tracking failed for trainer {}",
                        started.getBattle().getBattleId(), trainerId, ancillaryFailure);
            }
            try {
                Services.trainerDialogue().say(trainer, player, "on_battle_start");
            } catch (RuntimeException dialogueFailure) {
                Constants.LOG.error("Native battle {} started, but dialogue failed for trainer {}",
                        started.getBattle().getBattleId(), trainerId, dialogueFailure);
            }
            Constants.LOG.info("Started native battle {} for trainer {}", started.getBattle().getBattleId(), trainerId);
            return true;
        } catch (RuntimeException failure) {
            Constants.LOG.error("Could not start native trainer battle {}", trainerId, failure);
            closePartialBattle(player.getUUID(), trainerActor);
            trainer.setOpponent(null);
            if (contextSet) GymBattleContext.clear(player.getUUID());
            CommonCobblemonEvents.clearClones(player.getUUID());
            return false;
        } finally {
            if (!battleOwnsReservation) reservation.close();
        }
    }

    /**
     * Requires player and trainer alive and present, both in the player's level with the spawner,
     * the spawner's chunk loaded, the block entity at its position still this exact spawner, the
     * trainer undefeated, and the spawner still owning this id and UUID.
     */
    private static boolean isCurrentGymTrainer(ServerPlayer player, TrainerEntityRef trainer, String trainerId, GymTrainerSpawnerBlockEntity spawner) {
        if (!player.isAlive() || player.isRemoved() || !trainer.isAlive() || trainer.isEntityRemoved()) return false;
        if (trainer.level() != player.serverLevel() || spawner.getLevel() != player.serverLevel()
                || spawner.isRemoved() || !player.serverLevel().isLoaded(spawner.getBlockPos())
                || player.serverLevel().getBlockEntity(spawner.getBlockPos()) != spawner) return false;
        return !spawner.isTrainerDefeated() && spawner.ownsTrainer(trainerId, trainer.getUuid());
    }

    /**
     * A null templateId fails, and so does an entity whose trainer id has changed since the start
     * was scheduled.
     */
    private static boolean isCurrentTemplateTrainer(ServerPlayer player, TrainerEntityRef trainer, String templateId) {
        return player.isAlive() && !player.isRemoved()
                && trainer.isAlive() && !trainer.isEntityRemoved()
                && trainer.level() == player.serverLevel()
                && templateId != null
                && templateId.equals(trainer.getTrainerId());
    }

    private static void closePartialBattle(UUID playerId, BrecherTrainerBattleActor expectedTrainerActor) {
        if (expectedTrainerActor == null) return;
        var partial = BattleRegistry.getBattleByParticipatingPlayerId(playerId);
        // Identity comparison against the actor built in startBattle, so a battle started
        // elsewhere for the same player is never stopped.
        if (partial == null || partial.getActor(expectedTrainerActor.getUuid()) != expectedTrainerActor) {
            // Only stop a battle that contains this trainer actor.
            return;
        }
        try {
            partial.stop();
        } catch (RuntimeException cleanupFailure) {
            Constants.LOG.error("Could not fully stop partially started native battle {}",
                    partial.getBattleId(), cleanupFailure);
            closeIfStillRegistered(partial, cleanupFailure);
        }
    }

    private static void closeIfStillRegistered(com.cobblemon.mod.common.api.battles.model.PokemonBattle battle,
                                               RuntimeException stopFailure) {
        // If the registry holds a different battle or none under this id, there is nothing to
        // close.
        if (BattleRegistry.getBattle(battle.getBattleId()) != battle) return;
        try {
            BattleRegistry.closeBattle(battle);
        } catch (RuntimeException closeFailure) {
            // The close failure is attached to the stop failure so a single log entry shows both.
            stopFailure.addSuppressed(closeFailure);
            Constants.LOG.error("Could not close failed native battle {}", battle.getBattleId(), stopFailure);
        }
    }

    private static void recordGymAttempt(GymTrainerSpawnerBlockEntity spawner) {
        // Attempts count only for spawners linked to a controller that has a gym UUID and whose
        // gym type tracks stats; rankings are refreshed right after the saved count.
        if (!(spawner.getLevel() instanceof ServerLevel serverLevel)) return;
        var controllerPos = spawner.getLinkedControllerPos();
        if (controllerPos == null
                || !(serverLevel.getBlockEntity(controllerPos) instanceof GymControllerBlockEntity controller)
                || controller.getGymUUID() == null
                || !controller.getGymType().shouldTrackStats()) return;

        var gymUUID = controller.getGymUUID();
        GymRegistrySavedData.get(serverLevel).recordAttempt(gymUUID);
        GymRankingSystem.updateGymInRankings(gymUUID, serverLevel.getServer());
    }

    /**
     * Null and fainted slots are skipped, so a party of six with two fainted gives a four-Pokemon
     * side. With the level cap on, scaleToLevel may return a different object; those are told
     * apart by identity and their UUIDs registered as clones for the player, which clearClones
     * later removes.
     */
    private static List<BattlePokemon> createPlayerTeam(ServerPlayer player, GymBattleConfig config) {
        List<BattlePokemon> result = new ArrayList<>();
        Set<UUID> cloneIds = new HashSet<>();
        for (Pokemon original : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (original == null || original.isFainted()) continue;
            var selected = config.levelCapEnabled() ? PokemonScaler.scaleToLevel(original, config.levelCap(), player.registryAccess()) : original;
            if (selected != original) cloneIds.add(selected.getUuid());
            result.add(BattlePokemon.Companion.playerOwned(selected));
        }
        CommonCobblemonEvents.registerClones(player.getUUID(), cloneIds);
        return result;
    }

    private static BattleFormat format(GymBattleConfig config) {
        // TRIPLES has no mapping of its own and falls back to singles.
        var base = switch (config.format()) {
            case SINGLES -> BattleFormat.Companion.getGEN_9_SINGLES();
            case DOUBLES -> BattleFormat.Companion.getGEN_9_DOUBLES();
            case TRIPLES -> {
                if (TRIPLES_WARNING.compareAndSet(false, true)) {
                    Constants.LOG.warn("Legacy TRIPLES trainer format is mapped to SINGLES in 3.0");
                }
                yield BattleFormat.Companion.getGEN_9_SINGLES();
            }
        };
        // Keeps the base format's mod, battle type, generation and level adjustment; only the rule
        // set is replaced.
        return new BattleFormat(
                base.getMod(), base.getBattleType(), showdownRules(base.getRuleSet(), config), base.getGen(), base.getAdjustLevel());
    }

    /** Adds the enabled clause rules and removes Team Preview. */
    static Set<String> showdownRules(Set<String> baseRules, GymBattleConfig config) {
        // Copies the base set so the shared format's own rules are never changed.
        Set<String> rules = new HashSet<>(baseRules);
        for (var clause : config.enabledClauses()) {
            rules.add(clause.getCobblemonRuleName());
        }
        // Removing after the clause rules are added means Team Preview is absent even if a clause
        // maps to it; for example, base {A, Team Preview} with clause X enabled gives {A, X}.
        rules.remove("Team Preview");
        return rules;
    }
}
