// Stand-in for Cobblemon's SwitchActionResponse: switch in the Pokémon with this UUID.
package com.cobblemon.mod.common.battles;

import java.util.UUID;

public final class SwitchActionResponse extends ShowdownActionResponse {
    private final UUID newPokemonId;

    public SwitchActionResponse(UUID newPokemonId) { this.newPokemonId = newPokemonId; }

    public UUID getNewPokemonId() { return newPokemonId; }
}
