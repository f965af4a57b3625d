/*
 * Checks GymEligibilityValidator against a rock-type doubles config with three-a-side teams, a
 * minimum level of 20 and the species, evasion and OHKO clauses. Parties are built from Cobblemon
 * Pokemon objects added to a fresh player's party store. Failures are compared by their
 * translation keys, in the order the validator reports them, and a few message arguments are
 * checked by position. Trainer rosters parsed from legacy JSON go through a separate entry point,
 * which reports the same clauses with a trainer suffix.
 */
package net.galvalor.brecher_trainers.battle;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.config.GymBattleFormat;
import net.galvalor.brecher_trainers.config.PokemonType;
import net.galvalor.brecher_trainers.config.TeamSize;
import net.galvalor.brecher_trainers.league.GymWorld;
import net.galvalor.brecher_trainers.trainer.LegacyTrainerDataReader;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class GymEligibilityValidatorTest {
    /**
     * Prefix shared by every failure key the tests expect.
     */
    private static final String KEY = "message.brecher_trainers.gym_challenge.";
    /**
     * Every test validates against this one config, so each expected key follows from its format,
     * team size, type, level or clause settings.
     */
    private static final GymBattleConfig ROCK_DOUBLES = GymBattleConfig.defaults().withFormat(GymBattleFormat.DOUBLES)
        .withTeamSize(TeamSize.THREE_V_THREE).withTypeRestriction(PokemonType.ROCK).withMinLevel(20, true)
        .withClauses(Set.of(BattleClause.SPECIES, BattleClause.EVASION, BattleClause.OHKO));

    /**
     * The species id is the lowercased name under the cobblemon namespace, with a single type.
     * Calling heal() last leaves the Pokemon usable, and tests make one fainted afterwards by
     * setting its health to zero.
     */
    private static Pokemon pokemon(String name, String type, int level, String... moves) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(new Species(ResourceLocation.fromNamespaceAndPath("cobblemon", name.toLowerCase()), name,
            ElementalTypes.get(type)));
        pokemon.setLevel(level);
        for (String move : moves) pokemon.getMoveSet().add(new MoveTemplate(move, 10).create());
        pokemon.heal();
        return pokemon;
    }

    private static ServerPlayer challenger(Pokemon... party) {
        // Each call builds a new GymWorld, so no two parties share a player or party store.
        ServerPlayer player = new GymWorld().player("Challenger");
        PlayerPartyStore store = Cobblemon.INSTANCE.getStorage().getParty(player);
        for (Pokemon pokemon : party) store.add(pokemon);
        return player;
    }

    private static List<String> keys(GymEligibilityValidator.ValidationResult result) {
        // Compares the components' translation keys, not rendered text, so the results do not
        // depend on language files.
        return result.failureReasons().stream().map(Component::text).toList();
    }

    @Test
    void everyBrokenRuleIsReportedWithItsOffenders() {
        Pokemon fainted = pokemon("Rhyhorn", "rock", 50);
        fainted.setCurrentHealth(0);
        // This five-member party breaks each rule once. It holds Geodude twice (species clause), a
        // Pikachu of the wrong type, an Onix at level 15 under the minimum of 20, Double Team
        // (evasion) and Fissure (OHKO), plus a fainted Rhyhorn.
        ServerPlayer player = challenger(pokemon("Geodude", "rock", 25, "Double Team"),
            pokemon("Onix", "rock", 15, "Fissure"), pokemon("Geodude", "rock", 30),
            pokemon("Pikachu", "electric", 40), fainted);

        GymEligibilityValidator.ValidationResult result = GymEligibilityValidator.validate(player, ROCK_DOUBLES);

        assertFalse(result.passed());
        assertEquals(List.of(KEY + "team_size", KEY + "type_restriction", KEY + "invalid_pokemon",
            KEY + "min_level_fail", KEY + "clause.species.challenger", KEY + "clause.evasion.challenger",
            KEY + "clause.ohko.challenger"), keys(result));
        // The team_size arguments are the limit of 3 and a count of 4, which matches the party
        // less its fainted Rhyhorn.
        assertEquals("[3, 4]", Arrays.toString(result.failureReasons().get(0).args()));
        // invalid_pokemon names the off-type member.
        assertEquals("Pikachu", result.failureReasons().get(2).args()[0]);
        // min_level_fail carries the under-level member's name as its second argument.
        assertEquals("Onix", result.failureReasons().get(3).args()[1]);
        // The evasion clause reports the move by its id, so "Double Team" appears as "doubleteam".
        assertEquals("doubleteam", result.failureReasons().get(5).args()[0]);
    }

    @Test
    void emptyAndFaintedPartiesGetTheirOwnMessageAndAFittingTeamPasses() {
        // An empty party yields only no_pokemon_fail, with none of the other checks reported.
        assertEquals(List.of(KEY + "no_pokemon_fail"), keys(GymEligibilityValidator.validate(challenger(), ROCK_DOUBLES)));
        Pokemon fainted = pokemon("Onix", "rock", 30);
        fainted.setCurrentHealth(0);
        // A party whose only member has fainted gets a key of its own rather than the empty-party
        // one.
        assertEquals(List.of(KEY + "no_usable_pokemon_fail"),
            keys(GymEligibilityValidator.validate(challenger(fainted), ROCK_DOUBLES)));
        // One usable member is below the doubles minimum, and that alone fails.
        assertEquals(List.of(KEY + "format_minimum"),
            keys(GymEligibilityValidator.validate(challenger(pokemon("Onix", "rock", 30)), ROCK_DOUBLES)));

        // A level of exactly 20 passes, so the minimum level is inclusive, and two usable rock
        // members meet the doubles minimum.
        assertTrue(GymEligibilityValidator.validate(
            challenger(pokemon("Onix", "rock", 30), pokemon("Geodude", "rock", 20)), ROCK_DOUBLES).passed());
    }

    @Test
    void trainerPartiesFollowTheSameClausesAndFormatMinimum() {
        // This one-member roster at level 40 breaks only the clauses, through Sheer Cold (OHKO)
        // and Minimize (evasion), and the doubles minimum. Each key carries the trainer form
        // instead of the challenger form.
        GymEligibilityValidator.ValidationResult result = GymEligibilityValidator.validateTrainerParty(
            LegacyTrainerDataReader.readRoster("[{\"species\": \"cobblemon:onix\", \"level\": 40,"
                + " \"moves\": [\"Sheer Cold\", \"Minimize\"]}]"), ROCK_DOUBLES);

        assertEquals(List.of(KEY + "clause.evasion.trainer", KEY + "clause.ohko.trainer", KEY + "trainer_format_minimum"),
            keys(result));
    }
}
