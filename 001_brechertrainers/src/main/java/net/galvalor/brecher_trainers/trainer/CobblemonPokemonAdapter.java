/*
 * Exposes one Cobblemon Pokémon through the PokemonData accessors read by the JSON converter; each
 * accessor reads the live Pokémon at call time rather than a snapshot. Stat maps use the short
 * keys hp, atk, def, spa, spd and spe. Moves without a template are skipped in both the move list
 * and the PP-raise map. Held items become registry ids, except that an item whose path is in the
 * fixed gimmick set is dropped as null with a debug log. Absent ability or held item also come
 * back as null.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter that wraps a Cobblemon Pokemon as PokemonData for serialization.
 */
class CobblemonPokemonAdapter implements PokemonJsonConverter.PokemonData {
    private static final Logger LOGGER = LoggerFactory.getLogger(CobblemonPokemonAdapter.class);

    /**
     * Item paths of held gimmick items that are stripped when a held item is serialized.
     */
    private static final Set<String> GIMMICK_ITEMS = Set.of(
        // Mega Stones
        "venusaurite", "charizarditex", "charizarditey", "blastoisinite",
        "alakazite", "gengarite", "kangaskhanite", "pinsirite",
        "gyaradosite", "aerodactylite", "mewtwonitex", "mewtwonitey",
        "ampharosite", "scizorite", "heracronite", "houndoominite",
        "tyranitarite", "blazikenite", "gardevoirite", "mawilite",
        "aggronite", "medichamite", "manectite", "banettite",
        "absolite", "latiasite", "latiosite", "garchompite",
        "lucarionite", "abomasite", "galladite", "audinite",
        "sharpedonite", "slowbronite", "steelixite", "pidgeotite",
        "glalitite", "diancite", "cameruptite", "lopunnite",
        "salamencite", "beedrillite", "sablenite", "altarianite",
        "metagrossite", "swampertite", "sceptilite",
        // Z-Crystals
        "normaliumz", "firiumz", "wateriumz", "electriumz", "grassiumz",
        "iciumz", "fightiniumz", "poisoniumz", "groundiumz", "flyiniumz",
        "psychiumz", "buginiumz", "rockniumz", "ghostiumz", "dragoniumz",
        "darkiniumz", "steeliumz", "fairiumz",
        "aloraichiumz", "decidiumz", "eeviumz", "inciniumz", "kommoniumz",
        "lunaliumz", "lycaniumz", "marshadiumz", "maboroshiiumz",
        "mewniumz", "mimikiumz", "paborashiumz", "pikachiumz", "pikaniumz",
        "primariiumz", "snorliumz", "solganiumz", "tapuniumz",
        "ultranecroziumz",
        // Dynamax
        "dynamaxband"
    );
    
    private final Pokemon pokemon;
    
    CobblemonPokemonAdapter(Pokemon pokemon) {
        // A null Pokémon fails here with an exception naming the argument, instead of later inside
        // an accessor.
        this.pokemon = Objects.requireNonNull(pokemon, "pokemon");
    }
    
    @Override
    public String species() {
        // Returns the full namespaced species id as "namespace:path".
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
        return pokemon.getGender().name();
    }
    
    @Override
    public String nature() {
        // Only the path of the nature's id is kept, so the namespace is dropped.
        return pokemon.getEffectiveNature().getName().getPath();
    }
    
    @Override
    public String ability() {
        // Get ability name from ability instance using template
        if (pokemon.getAbility() != null && pokemon.getAbility().getTemplate() != null) {
            return pokemon.getAbility().getTemplate().getName();
        }
        return null;
    }
    
    @Override
    public List<String> moves() {
        // Built fresh on each call; null moves or moves without a template are skipped, so the
        // list can be shorter than the move set.
        List<String> moveNames = new ArrayList<>();
        for (Move move : pokemon.getMoveSet()) {
            if (move != null && move.getTemplate() != null) {
                moveNames.add(move.getTemplate().getName());
            }
        }
        return moveNames;
    }
    
    @Override
    public Map<String, Integer> ivs() {
        Map<String, Integer> ivMap = new HashMap<>();
        ivMap.put("hp", pokemon.getIvs().get(Stats.HP));
        ivMap.put("atk", pokemon.getIvs().get(Stats.ATTACK));
        ivMap.put("def", pokemon.getIvs().get(Stats.DEFENCE));
        ivMap.put("spa", pokemon.getIvs().get(Stats.SPECIAL_ATTACK));
        ivMap.put("spd", pokemon.getIvs().get(Stats.SPECIAL_DEFENCE));
        ivMap.put("spe", pokemon.getIvs().get(Stats.SPEED));
        return ivMap;
    }
    
    @Override
    public Map<String, Integer> evs() {
        Map<String, Integer> evMap = new HashMap<>();
        evMap.put("hp", pokemon.getEvs().get(Stats.HP));
        evMap.put("atk", pokemon.getEvs().get(Stats.ATTACK));
        evMap.put("def", pokemon.getEvs().get(Stats.DEFENCE));
        evMap.put("spa", pokemon.getEvs().get(Stats.SPECIAL_ATTACK));
        evMap.put("spd", pokemon.getEvs().get(Stats.SPECIAL_DEFENCE));
        evMap.put("spe", pokemon.getEvs().get(Stats.SPEED));
        return evMap;
    }
    
    @Override
    public String heldItem() {
        // An empty stack returns null straight away, with no registry lookup.
        if (!pokemon.heldItem().isEmpty()) {
            // Get item ID from registry
            ItemStack itemStack = pokemon.heldItem();
            var itemKey = BuiltInRegistries.ITEM.getKey(itemStack.getItem());

            if (itemKey != null) {
                String serialized = serializedHeldItem(itemKey);
                // A null here means the item's path matched the gimmick set, so it is logged and
                // left out of the result.
                if (serialized == null) {
                    LOGGER.debug("Stripped gimmick item '{}' from mirrored Pokemon '{}'",
                        itemKey, pokemon.showdownId());
                }
                return serialized;
            }
        }
        return null;
    }

    /**
     * Only the id's path is checked, so the namespace is ignored: an id ending in ":gengarite"
     * gives null whatever its namespace, while any other id is returned whole as "namespace:path".
     */
    static String serializedHeldItem(ResourceLocation itemId) {
        return GIMMICK_ITEMS.contains(itemId.getPath()) ? null : itemId.toString();
    }
    
    @Override
    public boolean shiny() {
        return pokemon.getShiny();
    }
    
    @Override
    public Integer friendship() {
        return pokemon.getFriendship();
    }
    
    @Override
    public Map<String, Integer> hyperTrainedIvs() {
        // Unlike ivs(), which always holds six keys, this map gets an entry only for stats that
        // have a hyper-trained value, so it may be empty.
        var ivs = pokemon.getIvs();
        Map<String, Integer> trained = new HashMap<>();

        putHyperTrained(trained, "hp", ivs, com.cobblemon.mod.common.api.pokemon.stats.Stats.HP);
        putHyperTrained(trained, "atk", ivs, com.cobblemon.mod.common.api.pokemon.stats.Stats.ATTACK);
        putHyperTrained(trained, "def", ivs, com.cobblemon.mod.common.api.pokemon.stats.Stats.DEFENCE);
        putHyperTrained(trained, "spa", ivs, com.cobblemon.mod.common.api.pokemon.stats.Stats.SPECIAL_ATTACK);
        putHyperTrained(trained, "spd", ivs, com.cobblemon.mod.common.api.pokemon.stats.Stats.SPECIAL_DEFENCE);
        putHyperTrained(trained, "spe", ivs, com.cobblemon.mod.common.api.pokemon.stats.Stats.SPEED);
        
        return trained;
    }

    private static void putHyperTrained(
        Map<String, Integer> trained,
        String key,
        com.cobblemon.mod.common.pokemon.IVs ivs,
        com.cobblemon.mod.common.api.pokemon.stats.Stats stat
    ) {
        // A null lookup means the stat is not hyper-trained; the key is then left out rather than
        // stored with a null value.
        Integer hyperTrainedIv = ivs.getHyperTrainedIVs().get(stat);
        if (hyperTrainedIv != null) {
            trained.put(key, hyperTrainedIv);
        }
    }
    
    @Override
    public String teraType() {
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
        // Returns the ball's full namespaced id as a string.
        return pokemon.getCaughtBall().getName().toString();
    }
    
    @Override
    public Map<String, Integer> ppUps() {
        Map<String, Integer> raised = new HashMap<>();
        for (Move move : pokemon.getMoveSet()) {
            if (move == null || move.getTemplate() == null) {
                continue;
            }
            // Only moves with at least one raised stage are recorded, keyed by move name: a move
            // raised twice maps to 2, and a move with zero stages is absent.
            int ppUps = move.getRaisedPpStages();
            if (ppUps > 0) {
                raised.put(move.getTemplate().getName(), ppUps);
            }
        }
        return raised;
    }
}
