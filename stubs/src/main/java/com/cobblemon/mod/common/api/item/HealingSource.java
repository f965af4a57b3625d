// Stand-in for Cobblemon's HealingSource: marks items that heal a Pokémon.
package com.cobblemon.mod.common.api.item;

public interface HealingSource {
}
