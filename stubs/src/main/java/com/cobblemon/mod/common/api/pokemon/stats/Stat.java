// Stand-in for Cobblemon's Stat: one of a Pokémon's stats, known to Showdown by an id.
package com.cobblemon.mod.common.api.pokemon.stats;

public interface Stat {
    String getShowdownId();
}
