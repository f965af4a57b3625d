/*
 * Wraps one non-null Cobblemon Pokémon and answers each converter accessor by reading that live
 * object at call time, so nothing is cached and repeated calls reflect any changes in between. IV,
 * EV and hyper-trained maps share the short stat keys hp, atk, def, spa, spd and spe. Move lists
 * skip empty slots, and PP-Up counts skip them the same way. The held item passes through a
 * path-based blocklist, so gimmick items come back as null like an empty hand.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the fields the converter needs off a live Cobblemon {@link Pokemon}.
 */
class CobblemonPokemonAdapter implements PokemonJsonConverter.PokemonData {

    /**
     * Used only to log, at debug level, when a gimmick item is stripped.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CobblemonPokemonAdapter.class);

    /**
     * Held items that only serve a battle gimmick (Mega Stones, Z-Crystals, the Dynamax Band).
     * They are stripped from mirrored Pokémon; matched by item path.
     */
    private static final Set<String> GIMMICK_ITEMS = Set.of(
            // Mega Stones
            "venusaurite",    "charizarditex",    "charizarditey",    "blastoisinite",
            "alakazite",      "gengarite",         "kangaskhanite",    "pinsirite",
            "gyaradosite",    "aerodactylite",     "mewtwonitex",      "mewtwonitey",
            "ampharosite",    "scizorite",         "heracronite",      "houndoominite",
            "tyranitarite",   "blazikenite",       "gardevoirite",     "mawilite",
            "aggronite",      "medichamite",       "manectite",        "banettite",
            "absolite",       "latiasite",         "latiosite",        "garchompite",
            "lucarionite",    "abomasite",         "galladite",        "audinite",
            "sharpedonite",   "slowbronite",       "steelixite",       "pidgeotite",
            "glalitite",      "diancite",          "cameruptite",      "lopunnite",
            "salamencite",    "beedrillite",       "sablenite",        "altarianite",
            "metagrossite",   "swampertite",       "sceptilite",
            // Z-Crystals
            "normaliumz",     "firiumz",           "wateriumz",        "electriumz",
            "grassiumz",      "iciumz",            "fightiniumz",      "poisoniumz",
            "groundiumz",     "flyiniumz",         "psychiumz",        "buginiumz",
            "rockniumz",      "ghostiumz",         "dragoniumz",       "darkiniumz",
            "steeliumz",      "fairiumz",          "aloraichiumz",     "decidiumz",
            "eeviumz",        "inciniumz",         "kommoniumz",       "lunaliumz",
            "lycaniumz",      "marshadiumz",       "maboroshiiumz",    "mewniumz",
            "mimikiumz",      "paborashiumz",      "pikachiumz",       "pikaniumz",
            "primariiumz",    "snorliumz",         "solganiumz",       "tapuniumz",
            "ultranecroziumz",
            // Dynamax Band
            "dynamaxband"
    );

    /**
     * The only state; every accessor reads from it again on each call.
     */
    private final Pokemon pokemon;

    CobblemonPokemonAdapter(Pokemon pokemon) {
        // Rejecting null here lets the accessors below call into the Pokémon without their own
        // null checks.
        this.pokemon = Objects.requireNonNull(pokemon, "pokemon");
    }

    @Override
    public String species() {
        // The species' resource identifier in string form, not a display name.
        return pokemon.getSpecies().getResourceIdentifier().toString();
    }

    @Override
    public Set<String> aspects() {
        return pokemon.getAspects();
    }

    @Override
    public int level() {
        return pokemon.getLevel();
    }

    @Override
    public String gender() {
        // Passed through by enum name.
        return pokemon.getGender().name();
    }

    @Override
    public String nature() {
        // The effective nature, not the base one.
        return pokemon.getEffectiveNature().getName().method_12832();
    }

    @Override
    public String ability() {
        // Null when either the ability or its template is missing, so the converter has to accept
        // a null ability.
        if (pokemon.getAbility() == null || pokemon.getAbility().getTemplate() == null) return null;
        return pokemon.getAbility().getTemplate().getName();
    }

    @Override
    public List<String> moves() {
        // Equipped slots only; empty slots are skipped.
        List<String> out = new ArrayList<>();
        // Null slots and moves with no template are skipped, so the list can hold fewer than four
        // names and its indices need not match slot positions.
        for (Move move : pokemon.getMoveSet()) {
            if (move == null || move.getTemplate() == null) continue;
            out.add(move.getTemplate().getName());
        }
        return out;
    }

    @Override
    public Map<String, Integer> ivs() {
        // All six stats are always present, keyed by the same short names used by evs() and
        // hyperTrainedIvs().
        Map<String, Integer> out = new HashMap<>();
        out.put("hp",  pokemon.getIvs().get(Stats.HP));
        out.put("atk", pokemon.getIvs().get(Stats.ATTACK));
        out.put("def", pokemon.getIvs().get(Stats.DEFENCE));
        out.put("spa", pokemon.getIvs().get(Stats.SPECIAL_ATTACK));
        out.put("spd", pokemon.getIvs().get(Stats.SPECIAL_DEFENCE));
        out.put("spe", pokemon.getIvs().get(Stats.SPEED));
        return out;
    }

    @Override
    public Map<String, Integer> evs() {
        // Same six keys as ivs(), so both maps can be read with one key set.
        Map<String, Integer> out = new HashMap<>();
        out.put("hp",  pokemon.getEvs().get(Stats.HP));
        out.put("atk", pokemon.getEvs().get(Stats.ATTACK));
        out.put("def", pokemon.getEvs().get(Stats.DEFENCE));
        out.put("spa", pokemon.getEvs().get(Stats.SPECIAL_ATTACK));
        out.put("spd", pokemon.getEvs().get(Stats.SPECIAL_DEFENCE));
        out.put("spe", pokemon.getEvs().get(Stats.SPEED));
        return out;
    }

    @Override
    public String heldItem() {
        // An empty stack returns null before any registry lookup is done.
        if (pokemon.heldItem().method_7960()) return null;
        class_1799 itemStack = pokemon.heldItem();
        // The item is looked up in the registry to get its id, whose path is what the blocklist
        // checks.
        class_2960 itemKey = class_7923.field_41178.method_10221(itemStack.method_7909());
        if (itemKey == null) return null;                   // item unknown to the registry; skip
        String serialized = serializedHeldItem(itemKey);
        // At this point a null can only come from the blocklist, because an unknown key already
        // returned above.
        if (serialized == null) {
            LOGGER.debug("Stripped gimmick item '{}' from mirrored Pokemon '{}'", itemKey, pokemon.showdownId());
        }
        return serialized;
    }

    /**
     * The gimmick blocklist decision in isolation: {@code null} for a gimmick item,
     * the full {@code namespace:path} id otherwise.
     */
    static String serializedHeldItem(class_2960 itemId) {
        // Only the path is compared, so a blocked path is stripped under any namespace; for
        // example, an id with path gengarite gives null, while one with path leftovers gives its
        // full id string.
        return GIMMICK_ITEMS.contains(itemId.method_12832()) ? null : itemId.toString();
    }

    @Override
    public boolean shiny() {
        return pokemon.getShiny();
    }

    @Override
    public Integer friendship() {
        // Boxed to match the interface, which allows a missing friendship value.
        return pokemon.getFriendship();
    }

    @Override
    public Map<String, Integer> hyperTrainedIvs() {
        // Only stats that carry a hyper-trained value are included.
        IVs ivs = pokemon.getIvs();
        // Starts empty, and a stat with no hyper-trained value is left out rather than stored as
        // zero.
        Map<String, Integer> trained = new HashMap<>();
        putHyperTrained(trained, "hp", ivs, Stats.HP);
        putHyperTrained(trained, "atk", ivs, Stats.ATTACK);
        putHyperTrained(trained, "def", ivs, Stats.DEFENCE);
        putHyperTrained(trained, "spa", ivs, Stats.SPECIAL_ATTACK);
        putHyperTrained(trained, "spd", ivs, Stats.SPECIAL_DEFENCE);
        putHyperTrained(trained, "spe", ivs, Stats.SPEED);
        return trained;
    }

    private static void putHyperTrained(Map<String, Integer> trained, String key, IVs ivs, Stats stat) {
        // A null lookup means the stat was never hyper-trained, and it is skipped.
        Integer value = (Integer) ivs.getHyperTrainedIVs().get(stat);
        if (value != null) {
            trained.put(key, value);
        }
    }

    @Override
    public String teraType() {
        // The tera type's id in string form.
        return pokemon.getTeraType().getId().toString();
    }

    @Override
    public Boolean gmaxFactor() {
        return pokemon.getGmaxFactor();
    }

    @Override
    public Integer dmaxLevel() {
        return pokemon.getDmaxLevel();
    }

    @Override
    public Boolean alpha() {
        return pokemon.isAlpha();
    }

    @Override
    public String pokeball() {
        // The caught ball's name in string form.
        return pokemon.getCaughtBall().getName().toString();
    }

    @Override
    public Map<String, Integer> ppUps() {
        // PP-Up stages keyed by move name; moves without any are left out.
        Map<String, Integer> out = new HashMap<>();
        // Uses the same skip rule as moves(); a move with 3 raised stages maps its name to 3, and
        // a move with 0 is left out.
        for (Move move : pokemon.getMoveSet()) {
            if (move == null || move.getTemplate() == null) continue;
            if (move.getRaisedPpStages() > 0) {
                out.put(move.getTemplate().getName(), move.getRaisedPpStages());
            }
        }
        return out;
    }
}
