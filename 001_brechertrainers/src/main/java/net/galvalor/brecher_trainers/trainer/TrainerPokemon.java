/*
 * Describes one trainer Pokemon as a Gson-readable record, with alternate JSON keys and a custom
 * adapter for the held-item field. The compact constructor turns blank optional strings into null,
 * copies collections into immutable sorted forms and throws IllegalArgumentException on any
 * malformed or out-of-range value. create then builds a Cobblemon Pokemon from the validated
 * record: it resolves species and form through TrainerSpecies, fills PokemonProperties, creates
 * the Pokemon and afterwards applies forced aspects and the listed moves. showdownId and
 * canonicalStat are used both when validating and when creating, so aliases that pass validation
 * also match when the Pokemon is built.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.galvalor.brecher_trainers.Constants;

import org.jetbrains.annotations.Nullable;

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
        @SerializedName(value = "heldItem", alternate = "held_item") @JsonAdapter(TrainerPokemon.HeldItemsAdapter.class) List<String> heldItems,
        Set<String> aspects,
        @Nullable Integer friendship,
        @SerializedName("hyper_trained_ivs") Map<String, Integer> hyperTrainedIvs,
        @SerializedName("tera_type") @Nullable String teraType,
        @SerializedName("gmax_factor") @Nullable Boolean gmaxFactor,
        @SerializedName("dmax_level") @Nullable Integer dmaxLevel,
        @Nullable Boolean alpha,
        @Nullable String pokeball,
        @SerializedName("pp_ups") Map<String, Integer> ppUps) {

    /**
     * These limits are enforced in the compact constructor; MAX_EV also caps values in applyEv.
     */
    public static final int MAX_MOVES = 4;
    public static final int MAX_ID_LENGTH = 128;
    public static final int MAX_TOTAL_EVS = 510;
    public static final int MAX_EV = 252;
    public static final int MAX_HELD_ITEMS = 16;
    public static final int MAX_FRIENDSHIP = 255;
    public static final int MAX_DMAX_LEVEL = 10;
    public static final int MAX_PP_UPS = 3;
    /** Resolving to air means the Pokemon holds nothing. */
    private static final ResourceLocation AIR = ResourceLocation.withDefaultNamespace("air");

    /**
     * Normalization runs before the checks, so every limit below applies to the cleaned, immutable
     * values.
     */
    public TrainerPokemon {
        validateIdentifier("species", species);
        if (level < 1 || level > 100) {
            throw new IllegalArgumentException("Trainer Pokemon level must be 1-100");
        }
        gender = normalizeOptional(gender);
        nature = normalizeOptional(nature);
        ability = normalizeOptional(ability);
        // Blank held-item strings are silently dropped, but null entries are kept, so a null entry
        // then fails the held-item identifier check below.
        heldItems = heldItems == null
                ? List.of()
                : heldItems.stream().filter(item -> item == null || !item.isBlank()).toList();
        // List.copyOf throws NullPointerException on a null move entry before any move validation
        // runs.
        moves = moves == null ? List.of() : List.copyOf(moves);
        // Copying through TreeMap sorts the keys and throws NullPointerException on a null key.
        ivs = ivs == null ? Map.of() : java.util.Collections.unmodifiableMap(new TreeMap<>(ivs));
        evs = evs == null ? Map.of() : java.util.Collections.unmodifiableMap(new TreeMap<>(evs));
        aspects = aspects == null ? Set.of() : java.util.Collections.unmodifiableSet(new TreeSet<>(aspects));
        hyperTrainedIvs = hyperTrainedIvs == null ? Map.of() : java.util.Collections.unmodifiableMap(new TreeMap<>(hyperTrainedIvs));
        teraType = normalizeOptional(teraType);
        pokeball = normalizeOptional(pokeball);
        ppUps = ppUps == null ? Map.of() : java.util.Collections.unmodifiableMap(new TreeMap<>(ppUps));
        // These size checks count raw keys, so "atk" and "attack" count as two entries here;
        // validateStats rejects that pair afterwards as a duplicate stat.
        if (moves.size() > MAX_MOVES) {
            throw new IllegalArgumentException("Trainer Pokemon may have at most four moves");
        }
        if (ivs.size() > 6) {
            throw new IllegalArgumentException("Trainer Pokemon may define at most six IV values");
        }
        if (evs.size() > 6) {
            throw new IllegalArgumentException("Trainer Pokemon may define at most six EV values");
        }
        if (heldItems.size() > MAX_HELD_ITEMS) {
            throw new IllegalArgumentException("Trainer Pokemon may list at most " + MAX_HELD_ITEMS + " held items");
        }
        if (aspects.size() > 64) {
            throw new IllegalArgumentException("Trainer Pokemon may define at most 64 aspects");
        }
        // The gender must match a Gender constant case-insensitively; create repeats the same
        // valueOf call and relies on this check having passed.
        if (gender != null) {
            try {
                Gender.valueOf(gender.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("Unsupported trainer Pokemon gender: " + gender);
            }
        }
        validateOptionalIdentifier("nature", nature);
        validateOptionalIdentifier("ability", ability);
        heldItems.forEach(item -> validateIdentifier("held item", item));
        // Duplicates are compared after showdownId, so "thunderbolt" and "cobblemon:thunderbolt"
        // collide. The set is reused below to check pp_ups keys against known moves.
        Set<String> uniqueMoves = new HashSet<>();
        for (String move : moves) {
            validateIdentifier("move", move);
            if (!uniqueMoves.add(showdownId(move))) {
                throw new IllegalArgumentException("Trainer Pokemon moves must not contain duplicates");
            }
        }
        aspects.forEach(aspect -> validateRequired("aspect", aspect));
        validateStats("IV", ivs, 31);
        validateStats("EV", evs, MAX_EV);
        // Each EV is already limited to 0-252, so only the total is left to check: 252+252+6 = 510
        // passes, while 252+252+8 = 512 fails.
        int totalEvs = evs.values().stream().mapToInt(Integer::intValue).sum();
        if (totalEvs > MAX_TOTAL_EVS) {
            throw new IllegalArgumentException("Trainer Pokemon EV total must not exceed " + MAX_TOTAL_EVS
                    + ", got " + totalEvs);
        }
        if (friendship != null && (friendship < 0 || friendship > MAX_FRIENDSHIP)) {
            throw new IllegalArgumentException("Trainer Pokemon friendship must be 0-" + MAX_FRIENDSHIP);
        }
        validateStats("hyper-trained IV", hyperTrainedIvs, 31);
        // Duplicate stat aliases are rejected and at most six IV keys are allowed, so exactly six
        // IV entries means every stat has a base IV.
        if (!hyperTrainedIvs.isEmpty() && ivs.size() < 6) {
            throw new IllegalArgumentException("Trainer Pokemon with hyper-trained IVs must define all six IVs");
        }
        validateOptionalIdentifier("tera type", teraType);
        validateOptionalIdentifier("pokeball", pokeball);
        if (dmaxLevel != null && (dmaxLevel < 0 || dmaxLevel > MAX_DMAX_LEVEL)) {
            throw new IllegalArgumentException("Trainer Pokemon dmax_level must be 0-" + MAX_DMAX_LEVEL);
        }
        // A pp_ups key only has to be non-blank; it is matched to a move after showdownId, so
        // "cobblemon:thunderbolt" matches the move "thunderbolt". Two keys that normalize to the
        // same move are rejected.
        Set<String> ppUpMoves = new HashSet<>();
        ppUps.forEach((move, stages) -> {
            validateRequired("pp_ups move", move);
            if (!uniqueMoves.contains(showdownId(move))) {
                throw new IllegalArgumentException("Trainer Pokemon pp_ups names a move it does not know: " + move);
            }
            if (!ppUpMoves.add(showdownId(move))) {
                throw new IllegalArgumentException("Trainer Pokemon pp_ups names a move more than once: " + move);
            }
            if (stages == null || stages < 0 || stages > MAX_PP_UPS) {
                throw new IllegalArgumentException("Trainer Pokemon pp_ups must be 0-" + MAX_PP_UPS);
            }
        });
    }

    /**
     * Convenience form that leaves friendship, tera type, gmax, dmax, alpha and pokeball null, and
     * hyper-trained IVs and PP Ups empty.
     */
    public TrainerPokemon(String species, int level, @Nullable String gender, @Nullable Boolean shiny,
                          @Nullable String nature, @Nullable String ability, List<String> moves,
                          Map<String, Integer> ivs, Map<String, Integer> evs, List<String> heldItems,
                          Set<String> aspects) {
        this(species, level, gender, shiny, nature, ability, moves, ivs, evs, heldItems, aspects,
                null, Map.of(), null, null, null, null, null, Map.of());
    }

    /**
     * Single-held-item form with no gender, shiny flag, IVs or aspects.
     */
    public TrainerPokemon(String species, int level, @Nullable String nature, @Nullable String ability,
                          List<String> moves, Map<String, Integer> evs, @Nullable String heldItem) {
        this(species, level, null, null, nature, ability, moves, Map.of(), evs, heldItems(heldItem), Set.of());
    }

    /**
     * A null item gives an empty list; a blank item becomes a one-element list that the compact
     * constructor then filters back to empty.
     */
    public static List<String> heldItems(@Nullable String heldItem) {
        return heldItem == null ? List.of() : Collections.singletonList(heldItem);
    }

    /**
     * Resolves the held item to really give: the first listed item the registry knows, or nothing
     * when that item is air or no listed item is known.
     */
    public Optional<ResourceLocation> resolveHeldItem(Predicate<ResourceLocation> registered) {
        // The first candidate the predicate accepts decides the result, even when it is air. For
        // ["modid:x", "minecraft:air", "leftovers"] with modid:x unregistered, air is reached
        // first and the Pokemon holds nothing; unregistered candidates are only skipped.
        for (String candidate : heldItems) {
            ResourceLocation id = heldItemId(candidate);
            if (registered.test(id)) {
                return id.equals(AIR) ? Optional.empty() : Optional.of(id);
            }
        }
        return Optional.empty();
    }

    private static ResourceLocation heldItemId(String candidate) {
        // Bare names get the cobblemon namespace, so "leftovers" becomes cobblemon:leftovers.
        // "air" therefore becomes cobblemon:air, not the AIR constant; "minecraft:air" is needed
        // to match it.
        return ResourceLocation.parse(candidate.indexOf(':') < 0 ? "cobblemon:" + candidate : candidate);
    }

    /**
     * Everything set on properties takes effect when properties.create runs; forced aspects, the
     * moveset and PP Ups are applied to the created Pokemon afterwards. A null owner creates the
     * Pokemon without an owner.
     */
    public Pokemon create(@Nullable ServerPlayer owner) {
        TrainerSpecies.Resolved resolved = TrainerSpecies.resolve(species, aspects);
        PokemonProperties properties = new PokemonProperties();
        properties.setSpecies(resolved.species().getResourceIdentifier().toString());
        // A form is set only for non-standard forms; pinned choice features go in as custom
        // properties.
        if (!resolved.standardForm()) {
            properties.setForm(resolved.form().formOnlyShowdownId());
        }
        properties.getCustomProperties().addAll(resolved.pinnedChoiceFeatures());
        properties.setLevel(level);
        if (gender != null && !gender.isBlank()) {
            properties.setGender(Gender.valueOf(gender.toUpperCase(Locale.ROOT)));
        }
        if (shiny != null) {
            properties.setShiny(shiny);
        }
        if (nature != null && !nature.isBlank()) {
            properties.setNature(nature);
        }
        // An unknown ability is logged and left unset, so Cobblemon picks one; by contrast, an
        // unknown move throws further down.
        if (ability != null && !ability.isBlank()) {
            String abilityId = showdownId(ability);
            if (Abilities.get(abilityId) == null) {
                Constants.LOG.warn("Unknown ability {}; trainer {} gets a random ability", ability, species);
            } else {
                properties.setAbility(abilityId);
            }
        }
        if (!heldItems.isEmpty()) {
            Optional<ResourceLocation> heldItem = resolveHeldItem(BuiltInRegistries.ITEM::containsKey);
            heldItem.ifPresent(item -> properties.setHeldItem(item.toString()));
            // The warning fires only when no candidate is registered at all. If air was the first
            // registered candidate, heldItem is empty but a candidate exists, so no warning is
            // logged.
            if (heldItem.isEmpty()
                    && heldItems.stream().noneMatch(item -> BuiltInRegistries.ITEM.containsKey(heldItemId(item)))) {
                Constants.LOG.warn("No held item in {} is registered; trainer {} holds nothing", heldItems, species);
            }
        }
        if (friendship != null) {
            properties.setFriendship(friendship);
        }
        if (teraType != null) {
            properties.setTeraType(teraType);
        }
        if (gmaxFactor != null) {
            properties.setGmaxFactor(gmaxFactor);
        }
        if (dmaxLevel != null) {
            properties.setDmaxLevel(dmaxLevel);
        }
        if (alpha != null) {
            properties.setAlpha(alpha);
        }
        if (pokeball != null) {
            properties.setPokeball(pokeball);
        }
        // Only listed stats are set; the rest keep the IVs object's defaults. Validation forbids
        // two aliases of one stat, so first finds at most one value per stat. Hyper-trained keys
        // are mapped through canonicalStat, which is non-null for every validated key.
        if (!ivs.isEmpty()) {
            IVs values = new IVs();
            applyIv(values, Stats.HP, ivs.get("hp"));
            applyIv(values, Stats.ATTACK, first(ivs, "attack", "atk"));
            applyIv(values, Stats.DEFENCE, first(ivs, "defence", "defense", "def"));
            applyIv(values, Stats.SPECIAL_ATTACK, first(ivs, "special_attack", "spa"));
            applyIv(values, Stats.SPECIAL_DEFENCE, first(ivs, "special_defence", "special_defense", "spd"));
            applyIv(values, Stats.SPEED, first(ivs, "speed", "spe"));
            hyperTrainedIvs.forEach((stat, value) -> values.setHyperTrainedIV(
                    stat(canonicalStat(stat)), Math.max(0, Math.min(31, value))));
            properties.setIvs(values);
        }
        if (!evs.isEmpty()) {
            EVs values = new EVs();
            applyEv(values, Stats.HP, evs.get("hp"));
            applyEv(values, Stats.ATTACK, first(evs, "attack", "atk"));
            applyEv(values, Stats.DEFENCE, first(evs, "defence", "defense", "def"));
            applyEv(values, Stats.SPECIAL_ATTACK, first(evs, "special_attack", "spa"));
            applyEv(values, Stats.SPECIAL_DEFENCE, first(evs, "special_defence", "special_defense", "spd"));
            applyEv(values, Stats.SPEED, first(evs, "speed", "spe"));
            properties.setEvs(values);
        }
        Pokemon pokemon = owner == null ? properties.create() : properties.create(owner);
        if (!resolved.forcedAspects().isEmpty()) {
            pokemon.setForcedAspects(resolved.forcedAspects());
        }
        // The listed moves replace the whole moveset. An unknown name throws after the Pokemon has
        // already been created, and that Pokemon is then not returned.
        if (!moves.isEmpty()) {
            pokemon.getMoveSet().clear();
            for (String move : moves) {
                MoveTemplate template = Moves.getByName(showdownId(move));
                if (template == null) {
                    throw new IllegalArgumentException("Unknown trainer Pokemon move: " + move);
                }
                Move created = template.create();
                int stages = ppUpStages(move);
                // Raising PP stages raises the maximum PP, so current PP is reset to the new
                // maximum and the move starts full.
                if (stages > 0) {
                    created.setRaisedPpStages(stages);
                    created.setCurrentPp(created.getMaxPp());
                }
                pokemon.getMoveSet().add(created);
            }
        }
        return pokemon;
    }

    /**
     * Everything up to the first colon is dropped, then the text is lowercased and stripped of
     * non-alphanumerics: "cobblemon:U-Turn" becomes "uturn". With no colon, indexOf returns -1, so
     * the whole string is kept.
     */
    static String showdownId(String id) {
        return id.substring(id.indexOf(':') + 1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * The scan compares normalized ids because a pp_ups key may be spelled differently from the
     * move entry; an unlisted move gets 0 stages.
     */
    private int ppUpStages(String move) {
        String id = showdownId(move);
        for (Map.Entry<String, Integer> entry : ppUps.entrySet()) {
            if (showdownId(entry.getKey()).equals(id)) {
                return entry.getValue();
            }
        }
        return 0;
    }

    /**
     * Only names returned by canonicalStat reach this switch, so the default branch stands for
     * "speed".
     */
    private static Stat stat(String canonical) {
        return switch (canonical) {
            case "hp" -> Stats.HP;
            case "attack" -> Stats.ATTACK;
            case "defence" -> Stats.DEFENCE;
            case "special_attack" -> Stats.SPECIAL_ATTACK;
            case "special_defence" -> Stats.SPECIAL_DEFENCE;
            default -> Stats.SPEED;
        };
    }

    /** First non-null value among the aliases (config files may use atk/defense/def or full names). */
    private static Integer first(Map<String, Integer> values, String... keys) {
        // Returns null when no alias is present, and applyIv or applyEv then leave that stat
        // unset.
        for (String key : keys) {
            Integer value = values.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static void applyEv(EVs values, Stat stat, @Nullable Integer value) {
        if (value == null) {
            return;
        }
        // Caps the value to the range 0 to MAX_EV.
        values.set(stat, Math.max(0, Math.min(MAX_EV, value)));
    }

    private static void applyIv(IVs values, Stat stat, @Nullable Integer value) {
        if (value == null) {
            return;
        }
        values.set(stat, Math.max(0, Math.min(31, value)));
    }

    /**
     * Keys are matched exactly and case-sensitively through canonicalStat. For example, {"atk":
     * 31, "attack": 31} fails because both keys map to attack, and an unknown key such as "sp_atk"
     * is rejected. A null value also fails the range check.
     */
    private static void validateStats(String kind, Map<String, Integer> values, int maximum) {
        Set<String> representedStats = new HashSet<>();
        values.forEach((stat, value) -> {
            validateRequired(kind + " stat", stat);
            String representedStat = canonicalStat(stat);
            if (representedStat == null) {
                throw new IllegalArgumentException("Unsupported trainer Pokemon " + kind + " stat: " + stat);
            }
            if (!representedStats.add(representedStat)) {
                throw new IllegalArgumentException("Trainer Pokemon " + kind
                        + "s define the same stat more than once");
            }
            if (value == null || value < 0 || value > maximum) {
                throw new IllegalArgumentException("Trainer Pokemon " + kind + "s must be 0-" + maximum);
            }
        });
    }

    /**
     * Returns null for anything else, including differently cased keys such as "ATK".
     */
    static @Nullable String canonicalStat(String stat) {
        return switch (stat) {
            case "hp" -> "hp";
            case "attack", "atk" -> "attack";
            case "defence", "defense", "def" -> "defence";
            case "special_attack", "spa" -> "special_attack";
            case "special_defence", "special_defense", "spd" -> "special_defence";
            case "speed", "spe" -> "speed";
            default -> null;
        };
    }

    /**
     * Blank strings become null, so later code only has to test for null.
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
     * ResourceLocation.tryParse returns null for text outside the identifier character set, such
     * as uppercase letters or spaces, so "Thunderbolt" is rejected here.
     */
    private static void validateIdentifier(String field, String value) {
        validateRequired(field, value);
        if (ResourceLocation.tryParse(value) == null) {
            throw new IllegalArgumentException("Trainer Pokemon " + field
                    + " must use a lowercase resource identifier");
        }
    }

    /**
     * The length limit counts chars, and a null or blank value fails the same check.
     */
    private static void validateRequired(String field, String value) {
        if (value == null || value.isBlank() || value.length() > MAX_ID_LENGTH) {
            throw new IllegalArgumentException("Trainer Pokemon " + field + " must be 1-" + MAX_ID_LENGTH + " characters");
        }
    }

    /** Writes one held item as a plain string, several as an array, none as null. */
    static final class HeldItemsAdapter extends TypeAdapter<List<String>> {
        @Override
        public void write(JsonWriter out, List<String> items) throws IOException {
            // An empty list is written as JSON null; reading it back gives a null field, which the
            // compact constructor turns into an empty list again.
            if (items.isEmpty()) {
                out.nullValue();
            } else if (items.size() == 1) {
                out.value(items.get(0));
            } else {
                out.beginArray();
                for (String item : items) {
                    out.value(item);
                }
                out.endArray();
            }
        }

        @Override
        public List<String> read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.STRING) {
                return heldItems(in.nextString());
            }
            List<String> items = new ArrayList<>();
            in.beginArray();
            while (in.hasNext()) {
                // Numbers, booleans, nulls and nested values inside the array are all rejected, so
                // every entry reaching the constructor is a string.
                if (in.peek() != JsonToken.STRING) {
                    throw new JsonParseException("heldItem array entries must be strings");
                }
                items.add(in.nextString());
            }
            in.endArray();
            return items;
        }
    }
}
