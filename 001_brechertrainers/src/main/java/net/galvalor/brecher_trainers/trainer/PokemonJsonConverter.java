package net.galvalor.brecher_trainers.trainer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galvalor.brecher_trainers.util.ModGson;

/**
 * Internal helper that converts a structured Pokemon-data object into a
 * TPL-style JSON string.
 *
 * <p>The argument type is {@link PokemonData}, an interface defined here, so
 * callers can supply their own implementation.
 *
 * <p>Output format (single Pokemon JSON object or array for teams):
 * <pre>
 * {"species":"Pikachu","level":100,"gender":"M","nature":"Jolly",
 *  "ability":"Static","shiny":false,
 *  "moveset":["Thunderbolt","Surf","Protect","Iron Tail"],
 *  "ivs":{"hp":31,"atk":31,"def":31,"spa":31,"spd":31,"spe":31},
 *  "evs":{"hp":0,"atk":252,"def":0,"spa":0,"spd":4,"spe":252},
 *  "heldItem":"Light Ball"}
 * </pre>
 */
class PokemonJsonConverter {

    /** Stat key names. */
    static final String STAT_HP = "hp";
    static final String STAT_ATK = "atk";
    static final String STAT_DEF = "def";
    static final String STAT_SPA = "spa";
    static final String STAT_SPD = "spd";
    static final String STAT_SPE = "spe";

    /**
     * Minimal structural interface for a single parsed Pokemon in a team spec.
     */
    interface PokemonData {
        String species();
        int level();
        String gender();
        String nature();
        String ability();
        List<String> moves();
        Map<String, Integer> ivs();
        Map<String, Integer> evs();
        String heldItem();
        boolean shiny();
        /**
         * The optional attributes default to empty or null, so an implementation need only supply
         * the core fields.
         */
        default Set<String> aspects() { return Set.of(); }
        default Integer friendship() { return null; }
        default Map<String, Integer> hyperTrainedIvs() { return Map.of(); }
        default String teraType() { return null; }
        default Boolean gmaxFactor() { return null; }
        default Integer dmaxLevel() { return null; }
        default Boolean alpha() { return null; }
        default String pokeball() { return null; }
        default Map<String, Integer> ppUps() { return Map.of(); }
    }

    /**
     * Converts a single {@link PokemonData} instance to its JSON string form.
     *
     * @param data the structured Pokemon data
     * @return a JSON object string {@code {...}}
     */
    static String toJson(PokemonData data) {
        if (data == null) {
            throw new IllegalArgumentException("Pokemon data is required");
        }
        // Normalize and validate through TrainerPokemon.
        TrainerPokemon validated = new TrainerPokemon(
                data.species(), data.level(), data.gender(), data.shiny(),
                data.nature(), data.ability(), data.moves(), data.ivs(), data.evs(),
                TrainerPokemon.heldItems(data.heldItem()), data.aspects(), data.friendship(),
                data.hyperTrainedIvs(), data.teraType(), data.gmaxFactor(), data.dmaxLevel(),
                data.alpha(), data.pokeball(), data.ppUps());

        JsonObject json = new JsonObject();
        json.addProperty("species", validated.species());
        json.addProperty("level", validated.level());
        json.addProperty("gender", validated.gender());
        json.addProperty("nature", validated.nature());

        // Ability may be null after normalization, in which case the key is left out.
        String ability = validated.ability();
        if (ability != null) {
            json.addProperty("ability", ability);
        }
        // shiny is always written, and a null value is written as false.
        json.addProperty("shiny", validated.shiny() != null && validated.shiny());

        JsonArray movesArray = new JsonArray();
        for (String move : validated.moves()) {
            movesArray.add(move);
        }
        json.add("moveset", movesArray);

        JsonObject ivsJson = new JsonObject();
        Map<String, Integer> ivs = validated.ivs();
        // All six stat keys are always written, and a missing one becomes 0. For example, ivs
        // {"hp":31} is written as hp 31 with the other five set to 0.
        ivsJson.addProperty("hp",  ivs.getOrDefault("hp", 0));
        ivsJson.addProperty("atk", ivs.getOrDefault("atk", 0));
        ivsJson.addProperty("def", ivs.getOrDefault("def", 0));
        ivsJson.addProperty("spa", ivs.getOrDefault("spa", 0));
        ivsJson.addProperty("spd", ivs.getOrDefault("spd", 0));
        ivsJson.addProperty("spe", ivs.getOrDefault("spe", 0));
        json.add("ivs", ivsJson);

        JsonObject evsJson = new JsonObject();
        Map<String, Integer> evs = validated.evs();
        // EVs follow the same rule as IVs: all six keys are written and missing ones default to 0.
        evsJson.addProperty("hp",  evs.getOrDefault("hp", 0));
        evsJson.addProperty("atk", evs.getOrDefault("atk", 0));
        evsJson.addProperty("def", evs.getOrDefault("def", 0));
        evsJson.addProperty("spa", evs.getOrDefault("spa", 0));
        evsJson.addProperty("spd", evs.getOrDefault("spd", 0));
        evsJson.addProperty("spe", evs.getOrDefault("spe", 0));
        json.add("evs", evsJson);

        // Only the first held item is written.
        if (!validated.heldItems().isEmpty()) json.addProperty("heldItem", validated.heldItems().get(0));

        // The optional fields from here on are written only when set, so an unset value leaves no
        // key at all.
        Set<String> aspects = validated.aspects();
        if (!aspects.isEmpty()) {
            JsonArray aspectsArray = new JsonArray();
            for (String aspect : aspects) {
                aspectsArray.add(aspect);
            }
            json.add("aspects", aspectsArray);
        }
        addIfPresent(json, "friendship", validated.friendship());
        addMapIfPresent(json, "hyper_trained_ivs", validated.hyperTrainedIvs());
        if (validated.teraType() != null) {
            json.addProperty("tera_type", validated.teraType());
        }
        if (validated.gmaxFactor() != null) {
            json.addProperty("gmax_factor", validated.gmaxFactor());
        }
        addIfPresent(json, "dmax_level", validated.dmaxLevel());
        if (validated.alpha() != null) {
            json.addProperty("alpha", validated.alpha());
        }
        if (validated.pokeball() != null) {
            json.addProperty("pokeball", validated.pokeball());
        }
        addMapIfPresent(json, "pp_ups", validated.ppUps());
        return ModGson.PLAIN.toJson(json);
    }

    private static void addIfPresent(JsonObject json, String key, Integer value) {
        if (value != null) json.addProperty(key, value);
    }

    private static void addMapIfPresent(JsonObject json, String key, Map<String, Integer> values) {
        // An empty map leaves the key out entirely rather than writing an empty object.
        if (values.isEmpty()) return;
        JsonObject object = new JsonObject();
        values.forEach(object::addProperty);
        json.add(key, object);
    }

    /**
     * Converts a team (list of {@link PokemonData}) to a JSON array string.
     *
     * @param team list of structured Pokemon data; {@code null} or empty yields {@code []}
     * @return a JSON array string {@code [{...},{...}]}
     */
    static String teamToJson(List<PokemonData> team) {
        // A null or empty team yields an empty array instead of an error, while more than six
        // members throws.
        if (team == null || team.isEmpty()) return "[]";
        if (team.size() > 6) {
            throw new IllegalArgumentException("Trainer team may contain at most six Pokemon");
        }
        JsonArray array = new JsonArray();
        for (PokemonData pd : team) {
            // Each member goes through toJson and is parsed back, so every entry gets the same
            // validation and normalization as a single Pokemon.
            array.add(ModGson.PLAIN.fromJson(toJson(pd), JsonObject.class));
        }
        return ModGson.PLAIN.toJson(array);
    }

    private PokemonJsonConverter() {}
}
