/*
 * Holds a fixed catalogue of named competitive builds and turns one into a TrainerPokemon on
 * request. generatePokemon looks a key up in the catalogue, takes the species from the key's text,
 * and copies the set's nature, ability, moves, EVs and held item into a new TrainerPokemon at the
 * caller's level. The catalogue is built once, when the class loads, and is never changed
 * afterwards.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.List;
import java.util.Map;

import net.galvalor.brecher_trainers.Constants;

/**
 * Generates trainer-owned Pokemon from predefined competitive sets.
 */
public final class CompetitivePokemon {

    /**
     * Map.ofEntries yields an unmodifiable map and throws on a duplicate key, and each
     * CompetitiveSet validates itself when constructed, so a bad or repeated entry makes class
     * initialisation fail instead of a later lookup. Keys are read as species, underscore,
     * variant.
     */
    public static final Map<String, CompetitiveSet> COMPETITIVE_SETS = Map.ofEntries(
        Map.entry("garchomp_physical", new CompetitiveSet(
            "jolly",
            "roughskin",
            List.of("earthquake", "outrage", "stoneedge", "swordsdance"),
            Map.of("atk", 252, "spd", 4, "spe", 252),
            "choicescarf"
        )),
        Map.entry("metagross_tank", new CompetitiveSet(
            "adamant",
            "clearbody",
            List.of("meteormash", "earthquake", "zenheadbutt", "bulletpunch"),
            Map.of("hp", 252, "atk", 252, "spd", 4),
            "leftovers"
        )),
        Map.entry("salamence_mixed", new CompetitiveSet(
            "naive",
            "intimidate",
            List.of("outrage", "earthquake", "fireblast", "dragondance"),
            Map.of("atk", 252, "spa", 4, "spe", 252),
            "lumberry"
        )),
        Map.entry("tyranitar_bulky", new CompetitiveSet(
            "careful",
            "sandstream",
            List.of("stoneedge", "crunch", "earthquake", "stealthrock"),
            Map.of("hp", 252, "atk", 4, "spd", 252),
            "smoothrock"
        )),
        Map.entry("dragonite_multiscale", new CompetitiveSet(
            "adamant",
            "multiscale",
            List.of("dragondance", "outrage", "extremespeed", "earthquake"),
            Map.of("atk", 252, "spd", 4, "spe", 252),
            "weaknesspolicy"
        )),
        Map.entry("gengar_special", new CompetitiveSet(
            "timid",
            "levitate",
            List.of("shadowball", "sludgebomb", "thunderbolt", "focusblast"),
            Map.of("spa", 252, "spd", 4, "spe", 252),
            "choicespecs"
        )),
        Map.entry("alakazam_sweeper", new CompetitiveSet(
            "timid",
            "magicguard",
            List.of("psychic", "focusblast", "shadowball", "dazzlinggleam"),
            Map.of("spa", 252, "spd", 4, "spe", 252),
            "lifeorb"
        )),
        Map.entry("togekiss_serene", new CompetitiveSet(
            "modest",
            "serenegrace",
            List.of("airslash", "aurasphere", "flamethrower", "thunderwave"),
            Map.of("hp", 248, "spa", 252, "spe", 8),
            "sitrusberry"
        )),
        Map.entry("scizor_priority", new CompetitiveSet(
            "adamant",
            "technician",
            List.of("bulletpunch", "uturn", "superpower", "swordsdance"),
            Map.of("hp", 248, "atk", 252, "spd", 8),
            "choiceband"
        )),
        Map.entry("heracross_guts", new CompetitiveSet(
            "adamant",
            "guts",
            List.of("closecombat", "megahorn", "stoneedge", "facade"),
            Map.of("atk", 252, "spd", 4, "spe", 252),
            "flameorb"
        ))
    );

    /**
     * Throws IllegalArgumentException, after logging, for a null or unknown key; the level is
     * forwarded without any check here.
     */
    public static TrainerPokemon generatePokemon(String setKey, int level) {
        // The null guard is needed because get on a Map.ofEntries map throws NullPointerException
        // for a null key instead of returning null.
        CompetitiveSet set = setKey == null ? null : COMPETITIVE_SETS.get(setKey);
        if (set == null) {
            Constants.LOG.error("Unknown competitive set: {}", setKey);
            throw new IllegalArgumentException("Unknown set: " + setKey);
        }

        // The species is everything before the first underscore, so "dragonite_multiscale" gives
        // "dragonite"; a key without an underscore would be used whole.
        int separator = setKey.indexOf('_');
        String species = separator < 0 ? setKey : setKey.substring(0, separator);
        return new TrainerPokemon(
            species,
            level,
            set.nature(),
            set.ability(),
            set.moves(),
            set.evs(),
            set.heldItem()
        );
    }

    /**
     * Private constructor keeps this static-only holder from being instantiated.
     */
    private CompetitivePokemon() {
    }
}
