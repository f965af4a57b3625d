package net.galvalor.brecher_trainers.league;

import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.battle.GymBattleActivity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.GymSessionSavedData;

/**
 * Validates and publishes one registration transition so every caller updates
 * the controller, catalog and ranking caches under identical rules.
 */
public final class GymRegistrationService {

    private GymRegistrationService() {}

    /**
     * Rejects membership changes while a gym session or battle is active.
     * Only battle spawners linked to the target gym in the same dimension
     * count as an active battle.
     */
    public static void requireIdle(GymControllerBlockEntity gym) {
        // When method_10997() or its method_8503() is null, the idle check passes without looking
        // at sessions or battles.
        if (gym.method_10997() == null || gym.method_10997().method_8503() == null) {
            return;
        }
        MinecraftServer server = gym.method_10997().method_8503();
        // Session maps are searched for this gym's UUID. A session blocks changes only while valid
        // and unexpired; the minutes are converted to milliseconds, so 30 becomes 1,800,000.
        boolean sessionActive = GymSessionSavedData.get(server).getSessions().values().stream()
                .map(sessions -> sessions.get(gym.getGymUUID()))
                .anyMatch(session -> session != null
                        && session.isValid()
                        && !session.isExpired(
                                LeagueConfig.get().sessionTimeoutMinutes * 60L * 1000L));
        GymRegistrySavedData registry = GymRegistrySavedData.get(server);
        // A busy spawner blocks changes only when its comp_2207() matches this gym's
        // method_27983() and its comp_2208() is one of the gym's linked positions.
        boolean battleActive = GymBattleActivity.busySpawnerPositions(server).stream()
                .anyMatch(pos -> pos.comp_2207().equals(gym.method_10997().method_27983())
                        && registry.getLinkedBlockPositions(gym.getGymUUID()).contains(pos.comp_2208()));
        if (sessionActive || battleActive) {
            throw new IllegalArgumentException(
                    "Finish active gym sessions and battles before changing league membership");
        }
    }

    /**
     * Applies a gym type, keeping the current league when the type is
     * unchanged and otherwise using the type's default league.
     */
    public static void setType(GymControllerBlockEntity gym, GymType type, net.minecraft.class_2168 source) {
        // An unchanged type keeps the current league id, so re-applying a type does not reset the
        // league.
        net.minecraft.class_2960 id =
                gym.getGymType() == type ? gym.getLeagueId() : LeagueCatalog.defaultId(type);
        assign(gym, id, source);
    }

    /**
     * Assigns a league to a gym. Non-operators may only change their own gym
     * and cannot assign or remove sanctioned (Tinker) league membership.
     */
    public static void assign(
            GymControllerBlockEntity gym, net.minecraft.class_2960 id, net.minecraft.class_2168 source) {
        // This check runs before any permission check, so a non-authority backend rejects
        // everyone, operators included.
        if (!DeploymentPolicy.isWorldAuthority()) {
            throw new IllegalArgumentException("This backend does not own gyms");
        }
        boolean operator = source.method_9259(2);
        // A non-operator needs a method_9228() whose method_5667() equals the gym owner UUID; a
        // null method_9228() is rejected.
        if (!operator
                && (source.method_9228() == null
                        || !source.method_9228().method_5667().equals(gym.getOwnerUUID()))) {
            throw new IllegalArgumentException("Only the gym owner or an operator may change registration");
        }
        // A null id means unregistering and yields UNREGISTERED. A non-null id must name a known,
        // non-retired league.
        LeagueDefinition target = id == null ? null : LeagueCatalog.get(id);
        if (id != null && (target == null || target.retired())) {
            throw new IllegalArgumentException("Unknown or retired league: " + id);
        }
        GymType type = target == null
                ? GymType.UNREGISTERED
                : target.category() == LeagueType.TINKER
                        ? GymType.SANCTIONED
                        : GymType.REGISTERED;
        // Non-operators can neither join nor leave a SANCTIONED league.
        if (!operator && (gym.getGymType() == GymType.SANCTIONED || type == GymType.SANCTIONED)) {
            throw new IllegalArgumentException(
                    "Only operators may assign or remove official league membership");
        }
        // A repeated identical assignment returns before requireIdle, so it never throws during an
        // active session.
        if (gym.getGymType() == type && java.util.Objects.equals(gym.getLeagueId(), id)) {
            return;
        }
        requireIdle(gym);
        // Validation applies only to non-operators registering. Operators and unregistering skip
        // it.
        if (!operator && type == GymType.REGISTERED) {
            RegistrationValidator.ValidationResult validation = RegistrationValidator.validate(gym);
            if (!validation.passed()) {
                throw new IllegalArgumentException(validation.message());
            }
        }
        // The registry is updated before ranking, because updateGymInRankings reads the gym's type
        // from the registry. The broadcast comes last, so it carries the final state.
        gym.setGymType(type);
        GymRegistrySavedData.get(gym.method_10997()).assignLeague(gym.getGymUUID(), id, type);
        gym.hydrateLeagueMembership(id);
        GymRankingSystem.updateGymInRankings(gym, gym.method_10997().method_8503());
        LeagueCatalogSync.broadcast(gym.method_10997().method_8503());
    }
}
