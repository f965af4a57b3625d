// Host part: what Cobblemon loads from its data at start-up, cut down to the few species, moves and abilities the mod's shipped trainer template and a starter party use.
package standin.host.game;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

public final class CobblemonContent {
    private CobblemonContent() {}

    /** Registers the content once per JVM, before the data packs' reload listeners run. */
    public static synchronized void load() {
        if (PokemonSpecies.count() > 0) return;
        for (String move : List.of("tackle:35", "growl:40", "tailwhip:30", "scratch:35", "ember:25", "watergun:25",
                "vinewhip:25", "thundershock:30", "defensecurl:40", "rockthrow:15")) {
            String[] m = move.split(":");
            Moves.register(new MoveTemplate(m[0], Integer.parseInt(m[1])));
        }
        for (String ability : List.of("rockhead", "sturdy", "blaze", "torrent", "overgrow", "static", "flashfire", "damp", "chlorophyll")) {
            Abilities.register(new AbilityTemplate(ability));
        }
        // name, types, base stats (hp atk def spa spd spe), abilities, level-1 moves, then a move and its level
        species("Geodude", "Rock/Ground", "40 80 100 30 30 20", "rockhead sturdy", "tackle defensecurl", "rockthrow", 6);
        species("Charmander", "Fire", "39 52 43 60 50 65", "blaze", "scratch growl", "ember", 4);
        species("Squirtle", "Water", "44 48 65 50 64 43", "torrent", "tackle tailwhip", "watergun", 3);
        species("Bulbasaur", "Grass/Poison", "45 49 49 65 65 45", "overgrow", "tackle growl", "vinewhip", 3);
        species("Pikachu", "Electric", "35 55 40 50 50 90", "static", "thundershock growl", "tailwhip", 4);
        species("Onix", "Rock/Ground", "35 45 160 30 45 70", "rockhead sturdy", "tackle defensecurl", "rockthrow", 8);
        species("Vulpix", "Fire", "38 41 40 50 65 65", "flashfire", "ember tailwhip", "growl", 4);
        species("Psyduck", "Water", "50 52 48 65 50 55", "damp", "scratch tailwhip", "watergun", 4);
        species("Oddish", "Grass/Poison", "45 50 55 75 65 30", "chlorophyll", "tackle growl", "vinewhip", 5);
    }

    private static void species(String name, String types, String stats, String abilities, String firstMoves, String later, int at) {
        String[] t = types.split("/");
        Species species = new Species(ResourceLocation.fromNamespaceAndPath("cobblemon", name.toLowerCase()), name, ElementalTypes.get(t[0]));
        if (t.length > 1) species.setSecondaryType(ElementalTypes.get(t[1]));
        String[] s = stats.split(" ");
        for (Stats stat : Stats.values()) species.getBaseStats().put(stat, Integer.parseInt(s[stat.ordinal()]));
        for (String ability : abilities.split(" ")) species.getAbilities().add(Abilities.get(ability));
        species.getMoves().getLevelUpMoves().put(1, new ArrayList<>(List.of(firstMoves.split(" ")).stream().map(Moves::getByName).toList()));
        species.getMoves().getLevelUpMoves().put(at, new ArrayList<>(List.of(Moves.getByName(later))));
        PokemonSpecies.register(species);
    }
}
