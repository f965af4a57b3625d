package net.galvalor.brecher_trainers.impl.rct;

import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerTeam;

import java.util.List;

import net.minecraft.class_2561;
import net.galvalor.brecher_trainers.api.trainer.TrainerRoster;
import net.galvalor.brecher_trainers.config.GymBattleFormat;
import net.galvalor.brecher_trainers.trainer.TrainerSpawnHelper;

/**
 * RCT impl of {@link TrainerRoster} — wraps the RCT {@code TrainerTeam}. Built through the
 * package-private {@link RctTeamFactory}.
 */
public final class RctTrainerRoster implements TrainerRoster {

    private final TrainerTeam team;

    /**
     * Private, so rosters are created only through of() and every team comes from
     * RctTeamFactory.buildFromConfig.
     */
    private RctTrainerRoster(TrainerTeam team) {
        this.team = team;
    }

    /** Builds a roster from the team config and an already-materialized party. */
    public static RctTrainerRoster of(String trainerId, String displayName,
                                      TrainerSpawnHelper.TrainerTeamConfig config, List<PokemonModel> team) {
        return new RctTrainerRoster(RctTeamFactory.buildFromConfig(trainerId, displayName, config, team));
    }

    /** The RCT team, for the RCT registry internals. */
    TrainerTeam team() {
        return team;
    }

    /** Checked downcast; throws when the roster is not an RCT impl. */
    static RctTrainerRoster require(TrainerRoster roster) {
        // The same checked downcast as RctTrainerEntityRef.require: null and other impls throw.
        if (roster instanceof RctTrainerRoster r) return r;
        throw new IllegalStateException("TrainerRoster impl mismatch: expected RctTrainerRoster, got "
            + (roster == null ? "null" : roster.getClass().getName()));
    }

    /**
     * The mapping is lossy. Triples or multi come back as SINGLES, and buildFromNbt then turns
     * that into GEN_9_SINGLES. The switch has no default, so a new RCT format constant will not
     * compile until it is mapped here.
     */
    @Override
    public GymBattleFormat getBattleFormat() {
        // Triples and multi have no gym format, so they map to SINGLES.
        return switch (team.getBattleFormat()) {
            case GEN_9_SINGLES -> GymBattleFormat.SINGLES;
            case GEN_9_DOUBLES -> GymBattleFormat.DOUBLES;
            case GEN_9_TRIPLES -> GymBattleFormat.SINGLES;
            case GEN_9_MULTI -> GymBattleFormat.SINGLES;
        };
    }

    @Override
    public class_2561 getDisplayName() {
        return team.getName().getComponent();
    }
}
