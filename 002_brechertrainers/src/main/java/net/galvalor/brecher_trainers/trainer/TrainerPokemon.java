/*
 * Holds a checked description of one trainer Pokemon and builds a Cobblemon Pokemon from it. The
 * compact constructor turns blank optional strings into null and copies every collection into an
 * unmodifiable form. It then rejects bad species, levels, moves, stats and identifiers, so the
 * record is never created with them. create feeds the stored values into PokemonProperties, maps
 * stat aliases onto Cobblemon stats, builds the Pokemon and then swaps in the listed moves. The
 * private helpers give both phases the same stat alias table and the same length and identifier
 * rules.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Description of a single trainer Pokemon. The JSON keys "moveset"/"moves" and
 * "heldItem"/"held_item" are both accepted.
 *
 * <p>Optional fields (ivs, nature, ability, gender, shiny, aspects) may be left out.
 */
public record TrainerPokemon(
        String species,
        int level,
        @Nullable String gender,
        @Nullable Boolean shiny,
        @Nullable String nature,
        @Nullable String ability,
        @SerializedName(value = "moveset", alternate = "moves") List<String> moves,
        Map<String, Integer> ivs,
        Map<String, Integer> evs,
        @SerializedName(value = "heldItem", alternate = "held_item") @Nullable String heldItem,
        Set<String> aspects
) {
    public static final int MAX_MOVES = 4;
    /**
     * Length limit shared by species, moves, items, aspects and stat keys, and enforced in
     * validateRequired.
     */
    public static final int MAX_ID_LENGTH = 128;
    /**
     * Cap on the sum of all EVs, separate from the 252 limit per stat.
     */
    public static final int MAX_TOTAL_EVS = 510;

    /**
     * The convenience constructor delegates here, so every instance passes these checks; a failure
     * throws before the record exists.
     */
    public TrainerPokemon {
        validateIdentifier("species", species);
        if (level < 1 || level > 100) {
            throw new IllegalArgumentException("Trainer Pokemon level must be 1-100");
        }
        // Blank strings become null, so later code only has to treat null as "not given".
        gender = normalizeOptional(gender);
        nature = normalizeOptional(nature);
        ability = normalizeOptional(ability);
        heldItem = normalizeOptional(heldItem);
        // Each collection is copied before validation, so the checks and the stored record see the
        // same contents. List.copyOf and the TreeMap and TreeSet copies throw NullPointerException
        // on null elements or keys. The sorted copies give a stable iteration order.
        moves = moves == null ? List.of() : List.copyOf(moves);
        ivs = ivs == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(ivs));
        evs = evs == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(evs));
        aspects = aspects == null ? Set.of() : Collections.unmodifiableSet(new TreeSet<>(aspects));
        if (moves.size() > MAX_MOVES) {
            throw new IllegalArgumentException("Trainer Pokemon may have at most four moves");
        }
        // Six matches the number of distinct stats in canonicalStat; two aliases for the same stat
        // are caught later in validateStats.
        if (ivs.size() > 6) {
            throw new IllegalArgumentException("Trainer Pokemon may define at most six IV values");
        }
        if (evs.size() > 6) {
            throw new IllegalArgumentException("Trainer Pokemon may define at most six EV values");
        }
        if (aspects.size() > 64) {
            throw new IllegalArgumentException("Trainer Pokemon may define at most 64 aspects");
        }
        // Uses the same uppercase lookup as create, so a gender that passes here cannot fail
        // there; for example, "male" is looked up as MALE.
        if (gender != null) {
            try {
                Gender.valueOf(gender.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("Unsupported trainer Pokemon gender: " + gender);
            }
        }
        validateOptionalIdentifier("nature", nature);
        validateOptionalIdentifier("ability", ability);
        validateOptionalIdentifier("held item", heldItem);
        // Duplicates are found by exact string, so each move may appear only once.
        Set<String> uniqueMoves = new HashSet<>();
        for (String move : moves) {
            validateIdentifier("move", move);
            if (!uniqueMoves.add(move)) {
                throw new IllegalArgumentException("Trainer Pokemon moves must not contain duplicates");
            }
        }
        aspects.forEach(aspect -> validateRequired("aspect", aspect));
        // Per-stat limits are 31 for IVs and 252 for EVs; a missing or null value also fails.
        validateStats("IV", ivs, 31);
        validateStats("EV", evs, 252);
        // Total example: 252 + 252 + 6 = 510 is accepted, while 252 + 252 + 7 = 511 is rejected.
        int totalEvs = evs.values().stream().mapToInt(Integer::intValue).sum();
        if (totalEvs > MAX_TOTAL_EVS) {
            throw new IllegalArgumentException(
                    "Trainer Pokemon EV total must not exceed 510, got " + totalEvs);
        }
    }

    /** Convenience constructor without gender, shininess, IVs or aspects. */
    public TrainerPokemon(
            String species,
            int level,
            @Nullable String nature,
            @Nullable String ability,
            List<String> moves,
            Map<String, Integer> evs,
            @Nullable String heldItem
    ) {
        this(species, level, null, null, nature, ability, moves, Map.of(), evs, heldItem, Set.of());
    }

    /**
     * Builds a new Pokemon from this record. Only values that are present are set on the
     * properties, so absent fields keep library defaults. A null boundPlayer uses the no-argument
     * props.create(); otherwise the player overload is used. Throws IllegalArgumentException when
     * a listed move name has no MoveTemplate.
     */
    public Pokemon create(@Nullable class_3222 boundPlayer) {
        PokemonProperties props = new PokemonProperties();
        props.setSpecies(species);
        props.setLevel(level);
        if (gender != null && !gender.isBlank()) {
            props.setGender(Gender.valueOf(gender.toUpperCase(Locale.ROOT)));
        }
        if (shiny != null) props.setShiny(shiny);
        if (nature != null && !nature.isBlank()) {
            props.setNature(nature);
        }
        if (ability != null && !ability.isBlank()) {
            props.setAbility(ability);
        }
        if (heldItem != null && !heldItem.isBlank()) {
            props.setHeldItem(heldItem);
        }
        if (!aspects.isEmpty()) {
            props.setAspects(aspects);
        }
        // Each stat accepts the aliases from canonicalStat. validateStats allows at most one alias
        // per stat, so the key order passed to first never has to choose between two values. Stats
        // that are not given keep whatever a new IVs object holds.
        if (!ivs.isEmpty()) {
            IVs cobIvs = new IVs();
            applyIv(cobIvs, Stats.HP, ivs.get("hp"));
            applyIv(cobIvs, Stats.ATTACK, first(ivs, "attack", "atk"));
            applyIv(cobIvs, Stats.DEFENCE, first(ivs, "defence", "defense", "def"));
            applyIv(cobIvs, Stats.SPECIAL_ATTACK, first(ivs, "special_attack", "spa"));
            applyIv(cobIvs, Stats.SPECIAL_DEFENCE, first(ivs, "special_defence", "special_defense", "spd"));
            applyIv(cobIvs, Stats.SPEED, first(ivs, "speed", "spe"));
            props.setIvs(cobIvs);
        }
        if (!evs.isEmpty()) {
            EVs cobEvs = new EVs();
            applyEv(cobEvs, Stats.HP, evs.get("hp"));
            applyEv(cobEvs, Stats.ATTACK, first(evs, "attack", "atk"));
            applyEv(cobEvs, Stats.DEFENCE, first(evs, "defence", "defense", "def"));
            applyEv(cobEvs, Stats.SPECIAL_ATTACK, first(evs, "special_attack", "spa"));
            applyEv(cobEvs, Stats.SPECIAL_DEFENCE, first(evs, "special_defence", "special_defense", "spd"));
            applyEv(cobEvs, Stats.SPEED, first(evs, "speed", "spe"));
            props.setEvs(cobEvs);
        }
        // Moves go on the built Pokemon's moveset rather than on the properties, so they can only
        // be applied after creation.
        Pokemon pokemon = boundPlayer == null ? props.create() : props.create(boundPlayer);
        if (!moves.isEmpty()) {
            // The default moveset is cleared first, so the result holds exactly the listed moves
            // in list order; an empty list keeps the defaults.
            pokemon.getMoveSet().clear();
            for (String moveName : moves) {
                MoveTemplate move = Moves.getByName(moveName);
                if (move != null) pokemon.getMoveSet().add(move.create());
                else throw new IllegalArgumentException("Unknown trainer Pokemon move: " + moveName);
            }
        }
        return pokemon;
    }

    /**
     * Returns the value of the first key that is present, or null if none is. For example, with
     * {"def": 10}, the keys defence, defense, def give 10.
     */
    private static Integer first(Map<String, Integer> values, String... keys) {
        for (String key : keys) {
            Integer value = values.get(key);
            if (value != null) return value;
        }
        return null;
    }

    private static void applyEv(EVs evs, Stat stat, @Nullable Integer value) {
        // Clamps the value into 0-252 before storing it; a null value leaves the stat untouched.
        if (value != null) evs.set(stat, Math.max(0, Math.min(252, value)));
    }

    private static void applyIv(IVs ivs, Stat stat, @Nullable Integer value) {
        // Clamps the value into 0-31 before storing it; a null value leaves the stat untouched.
        if (value != null) ivs.set(stat, Math.max(0, Math.min(31, value)));
    }

    /**
     * Each key must be a known alias and must map to a stat not already seen, so "atk" and
     * "attack" together fail. Each value must be non-null and within 0..maximum. Validation stops
     * at the first bad entry, in map order.
     */
    private static void validateStats(String kind, Map<String, Integer> values, int maximum) {
        Set<String> representedStats = new HashSet<>();
        values.forEach((stat, value) -> {
            validateRequired(kind + " stat", stat);
            String representedStat = canonicalStat(stat);
            if (representedStat == null) {
                throw new IllegalArgumentException(
                        "Unsupported trainer Pokemon " + kind + " stat: " + stat);
            }
            if (!representedStats.add(representedStat)) {
                throw new IllegalArgumentException(
                        "Trainer Pokemon " + kind + "s define the same stat more than once");
            }
            if (value == null || value < 0 || value > maximum) {
                throw new IllegalArgumentException(
                        "Trainer Pokemon " + kind + "s must be 0-" + maximum);
            }
        });
    }

    /**
     * Maps every accepted spelling to one name so that aliases can be compared. A null result
     * means the key is unsupported. Labels match exactly, so "HP" or "Attack" return null.
     */
    private static @Nullable String canonicalStat(String stat) {
        return switch (stat) {
            case "hp" -> "hp";
            case "atk", "attack" -> "attack";
            case "def", "defense", "defence" -> "defence";
            case "spa", "special_attack" -> "special_attack";
            case "spd", "special_defense", "special_defence" -> "special_defence";
            case "spe", "speed" -> "speed";
            default -> null;
        };
    }

    /**
     * Null, empty and whitespace-only text are all treated as absent.
     */
    private static @Nullable String normalizeOptional(@Nullable String value) {
        return value == null || value.isBlank() ? null : value;
    }

    private static void validateOptionalIdentifier(String field, @Nullable String value) {
        if (value != null) {
            validateIdentifier(field, value);
        }
    }

    /**
     * After the length check, a null result from class_2960.method_12829 rejects the value, and
     * the message reports this as not being a lowercase resource identifier.
     */
    private static void validateIdentifier(String field, String value) {
        validateRequired(field, value);
        if (class_2960.method_12829(value) == null) {
            throw new IllegalArgumentException(
                    "Trainer Pokemon " + field + " must use a lowercase resource identifier");
        }
    }

    private static void validateRequired(String field, String value) {
        // Length counts UTF-16 chars, so 128 passes and 129 fails.
        if (value == null || value.isBlank() || value.length() > MAX_ID_LENGTH) {
            throw new IllegalArgumentException(
                    "Trainer Pokemon " + field + " must be 1-" + MAX_ID_LENGTH + " characters");
        }
    }
}
