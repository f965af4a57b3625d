package net.galvalor.brecher_trainers.battle;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.properties.BattleCloneProperty;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.galvalor.brecher_trainers.Constants;

/**
 * Utility class for scaling Pokemon levels during gym battles.
 *
 * Pokemon above the level cap are replaced by scaled clones at the level cap.
 * The original Pokemon is never modified - we clone it, set the clone to the
 * capped level, heal it, and flag the clone as a battle clone.
 *
 * Thread Safety: All methods are stateless.
 */
public final class PokemonScaler {

    private PokemonScaler() {
        // Utility class - prevent instantiation
    }

    /**
     * Create a scaled clone of a player's Pokemon at the specified level.
     *
     * If the player's Pokemon is already at or below the level cap, returns
     * the original Pokemon unchanged (no cloning needed).
     *
     * The clone is configured for battle use:
     * - Level set to the specified level cap
     * - HP fully restored
     * - Battle clone property added
     *
     * @param original The player's original Pokemon (not modified)
     * @param levelCap Maximum level for the battle
     * @param registryAccess MinecraftServer's registry access
     * @return Scaled Pokemon, or original if scaling not needed
     */
    public static Pokemon scaleToLevel(Pokemon original, int levelCap, RegistryAccess registryAccess) {
        // A null input gives a null output with no logging.
        if (original == null) {
            return null;
        }

        int originalLevel = original.getLevel();

        // Only scale DOWN - higher level Pokemon get capped to level cap
        // Lower level Pokemon keep their natural level
        if (originalLevel <= levelCap) {
            Constants.LOG.debug(
                    "[PokemonScaler] {} is Lv{}, at or below cap Lv{} - no scaling needed",
                    original.getSpecies().getName(), originalLevel, levelCap
            );
            // A Pokemon at or below the cap comes back as the same instance. scaleTeam relies on
            // this identity to count scaled versus preserved Pokemon.
            return original;
        }

        // Clone the Pokemon
        Pokemon scaled = original.clone(true, registryAccess);

        // Set the cloned Pokemon to the scaled level first.
        scaled.setLevel(levelCap);
        // Heals after the level change so the restored HP matches the capped level's stats, not
        // the original level's.
        scaled.heal();

        // The clone is flagged so it can be told apart from the player's real Pokemon.
        BattleCloneProperty.INSTANCE.isBattleClone().apply(scaled);

        Constants.LOG.info(
                "[PokemonScaler] Scaled {} from Lv{} to Lv{} (clone UUID: {})",
                original.getSpecies().getName(),
                originalLevel,
                levelCap,
                scaled.getUuid()
        );

        return scaled;
    }

    /**
     * Scale all Pokemon in a team to the level cap.
     *
     * This is a convenience method for scaling an entire party at once.
     * Each Pokemon is scaled independently according to the same rules
     * as {@link #scaleToLevel(Pokemon, int, RegistryAccess)}.
     *
     * @param team The player's Pokemon team
     * @param levelCap Maximum level for the battle
     * @param registryAccess MinecraftServer's registry access
     * @return Array of scaled Pokemon (may include unchanged Pokemon)
     */
    public static Pokemon[] scaleTeam(Pokemon[] team, int levelCap, RegistryAccess registryAccess) {
        if (team == null || team.length == 0) {
            Constants.LOG.debug("[PokemonScaler] Empty or null team - nothing to scale");
            // Returns the argument itself, null or the same empty array, not a copy.
            return team;
        }

        Constants.LOG.debug(
                "[PokemonScaler] Scaling team of {} Pokemon to level cap {}",
                team.length, levelCap
        );

        int scaledCount = 0;
        int preservedCount = 0;

        // Null slots are dropped, so the result can be shorter than team and indices shift. For
        // example, [A, null, B] becomes [A', B].
        Pokemon[] result = Arrays.stream(team)
                .filter(Objects::nonNull)
                .map(pokemon -> scaleToLevel(pokemon, levelCap, registryAccess))
                .toArray(Pokemon[]::new);

        // Count scaled vs preserved Pokemon for logging (result skips null slots)
        int resultIndex = 0;
        // Walks team in the same non-null order as the stream, so resultIndex stays aligned with
        // result. The comparison is by identity.
        for (Pokemon pokemon : team) {
            if (pokemon == null) {
                continue;
            }
            if (result[resultIndex++] != pokemon) {
                scaledCount++;
            } else {
                preservedCount++;
            }
        }

        Constants.LOG.info(
                "[PokemonScaler] Team scaling complete: {} scaled down, {} preserved at original level",
                scaledCount,
                preservedCount
        );

        return result;
    }

    /**
     * Check if a team contains any Pokemon that would be scaled down.
     *
     * @param team The player's Pokemon team
     * @param levelCap Maximum level for the battle
     * @return true if any Pokemon exceeds the level cap
     */
    public static boolean wouldScaleTeam(Pokemon[] team, int levelCap) {
        if (team == null || team.length == 0) {
            return false;
        }

        // Uses > to match scaleToLevel, which leaves Pokemon exactly at the cap unscaled.
        return Arrays.stream(team)
                .filter(Objects::nonNull)
                .anyMatch(pokemon -> pokemon.getLevel() > levelCap);
    }

    /**
     * Count how many Pokemon in a team would be scaled.
     *
     * @param team The player's Pokemon team
     * @param levelCap Maximum level for the battle
     * @return Number of Pokemon that would be scaled down
     */
    public static int countScalablePokemon(Pokemon[] team, int levelCap) {
        if (team == null || team.length == 0) {
            return 0;
        }

        // Counts with the same rule as scaleToLevel, skipping null slots.
        return (int) Arrays.stream(team)
                .filter(Objects::nonNull)
                .filter(pokemon -> pokemon.getLevel() > levelCap)
                .count();
    }
}
