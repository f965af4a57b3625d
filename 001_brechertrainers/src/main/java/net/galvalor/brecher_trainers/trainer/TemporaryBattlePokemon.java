package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Marks Pokémon that exist only to represent a battle roster and makes them
 * uncatchable.
 */
public final class TemporaryBattlePokemon {
    private static final String TEMPORARY = "brecher_trainers:temporary_battle";
    private static final String LEGACY_NO_LOOT = "brecher_trainers:no_loot";
    private static final String PLAYER_OWNER = "brecher_trainers:clone_owner";

    private TemporaryBattlePokemon() {}

    /** Marks both the original and the effected Pokémon. */
    public static void markTrainer(BattlePokemon battlePokemon) {
        // Both copies are marked, so the marker holds whichever one is inspected later.
        mark(battlePokemon.getOriginalPokemon());
        mark(battlePokemon.getEffectedPokemon());
    }

    /** Marks a disposable player copy and records its real owner. */
    public static void markPlayerCopy(Pokemon pokemon, @Nullable UUID playerUUID) {
        mark(pokemon);
        // Without a UUID no owner is stored, and playerOwner falls back to the Pokémon's own owner
        // field.
        if (playerUUID != null) {
            pokemon.getPersistentData().putUUID(PLAYER_OWNER, playerUUID);
        }
    }

    private static void mark(Pokemon pokemon) {
        pokemon.getPersistentData().putBoolean(TEMPORARY, true);
        UncatchableProperty.INSTANCE.uncatchable().apply(pokemon);
    }

    public static boolean isTemporary(Pokemon pokemon) {
        // Pokémon tagged with the older key are still treated as temporary.
        return pokemon.getPersistentData().getBoolean(TEMPORARY)
            // Legacy marker.
            || pokemon.getPersistentData().getBoolean(LEGACY_NO_LOOT);
    }

    /** Resolves a disposable clone's real owner before using its copied owner field. */
    @Nullable
    public static UUID playerOwner(Pokemon pokemon) {
        // The stored owner is read only on temporary Pokémon that carry it; any other Pokémon
        // reports its own owner field.
        if (isTemporary(pokemon) && pokemon.getPersistentData().hasUUID(PLAYER_OWNER)) {
            return pokemon.getPersistentData().getUUID(PLAYER_OWNER);
        }
        return pokemon.getOwnerUUID();
    }
}
