// Stand-in for Cobblemon's Stats: the six permanent stats.
package com.cobblemon.mod.common.api.pokemon.stats;

/**
 * Holds only the six permanent stats, unlike Cobblemon, whose Stats also has ACCURACY and EVASION.
 */
public enum Stats implements Stat {
    HP("hp"),
    ATTACK("atk"),
    DEFENCE("def"),
    SPECIAL_ATTACK("spa"),
    SPECIAL_DEFENCE("spd"),
    SPEED("spe");

    private final String showdownId;

    Stats(String showdownId) { this.showdownId = showdownId; }

    @Override
    public String getShowdownId() { return showdownId; }
}
