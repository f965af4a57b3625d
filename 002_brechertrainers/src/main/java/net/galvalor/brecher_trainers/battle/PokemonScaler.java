package net.galvalor.brecher_trainers.battle;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.properties.BattleCloneProperty;

import java.util.Arrays;

import net.minecraft.class_5455;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.trainer.TemporaryBattlePokemon;

/**
 * Handles Pokemon level scaling for gym battles.
 * Uses Cobblemon's clone() method to create temporary copies that are scaled down
 * to the gym's level cap, leaving the player's original Pokemon untouched.
 */
public final class PokemonScaler {
    private PokemonScaler() {
        // Utility class - no instantiation
    }

    /**
     * Scale a Pokemon down to a target level if it exceeds that level.
     * Creates a temporary clone - the player's original Pokemon is NOT modified.
     *
     * <p>The clone is marked as a battle clone via Cobblemon's BattleCloneProperty
     * and as a player battle copy.
     *
     * <h3>Reference Comparison Pattern</h3>
     * When scaling with this method, use reference comparison to determine
     * whether scaling occurred:
     *
     * <pre>{@code
     * Pokemon scaled = PokemonScaler.scaleToLevel(original, levelCap, registryAccess);
     * boolean wasScaled = (scaled != original);
     * }</pre>
     *
     * @param original The Pokemon to potentially scale
     * @param targetLevel The maximum allowed level
     * @param registryAccess The registry access for cloning
     * @return The original Pokemon if no scaling needed, or a clone at the target level
     */
    public static Pokemon scaleToLevel(Pokemon original, int targetLevel, class_5455 registryAccess) {
        // Null in gives null out, so callers must still handle null.
        if (original == null) {
            return null;
        }

        int currentLevel = original.getLevel();
        // Returns the same reference when no scaling is needed; callers and scaleTeam rely on
        // identity (scaled != original) to tell whether a clone was made.
        if (currentLevel <= targetLevel) {
            Constants.LOG.debug("[PokemonScaler] {} is Lv{}, at or below cap Lv{} - no scaling needed",
                    original.getSpecies().getName(), currentLevel, targetLevel);
            return original;
        }

        // Clone the Pokemon
        Pokemon clone = original.clone(true, registryAccess);

        // Set the level on the clone
        clone.setLevel(targetLevel);

        // Heal the clone to full health
        clone.heal();

        // Mark the clone as a battle clone through Cobblemon's property system
        BattleCloneProperty.INSTANCE.isBattleClone().apply(clone);

        // Mark this as a player battle copy, keeping the original owner
        TemporaryBattlePokemon.markPlayerCopy(clone, original.getOwnerUUID());

        Constants.LOG.info("[PokemonScaler] Scaled {} from Lv{} to Lv{} (clone UUID: {})",
                original.getSpecies().getName(), currentLevel, targetLevel, clone.getUuid());

        return clone;
    }

    /**
     * Scale an entire team down to a level cap.
     * Creates temporary clones - the player's original Pokemon are NOT modified.
     *
     * Pokemon already at or below the level cap are preserved.
     * Pokemon above the cap are cloned and scaled down.
     * Empty slots are dropped from the result.
     *
     * @param team The team to scale (array of Pokemon)
     * @param levelCap The level cap
     * @param registryAccess The registry access for cloning
     * @return Array of Pokemon (originals or clones)
     */
    public static Pokemon[] scaleTeam(Pokemon[] team, int levelCap, class_5455 registryAccess) {
        // Nothing to scale for an empty or missing team
        if (team == null || team.length == 0) {
            Constants.LOG.debug("[PokemonScaler] Empty or null team - nothing to scale");
            // The same null or empty array is returned, not a copy.
            return team;
        }

        Constants.LOG.debug("[PokemonScaler] Scaling team of {} Pokemon to level cap {}",
                team.length, levelCap);

        int scaledCount = 0;
        int preservedCount = 0;

        // Null slots are removed, so the result can be shorter than team and its indices need not
        // match the input slots.
        Pokemon[] result = Arrays.stream(team)
                .filter(pokemon -> pokemon != null)
                .map(pokemon -> scaleToLevel(pokemon, levelCap, registryAccess))
                .toArray(Pokemon[]::new);

        // Count stats after processing - use reference comparison to detect clones.
        // The result has no empty slots, so it is walked alongside the non-null team entries.
        int resultIndex = 0;
        // The result is walked with its own index, which works because the filter keeps non-null
        // entries in their original order.
        for (Pokemon original : team) {
            if (original != null) {
                if (result[resultIndex++] != original) {
                    scaledCount++;
                } else {
                    preservedCount++;
                }
            }
        }

        Constants.LOG.info("[PokemonScaler] Team scaling complete: {} scaled down, {} preserved at original level",
                scaledCount, preservedCount);

        return result;
    }

    /**
     * Check if a team would need any scaling with the given level cap.
     *
     * @param team The team to check
     * @param levelCap The level cap
     * @return true if at least one Pokemon would be scaled down
     */
    public static boolean wouldScaleTeam(Pokemon[] team, int levelCap) {
        // Uses the same strict "level > cap" rule as scaleToLevel, so this is true exactly when
        // scaleTeam would create at least one clone.
        if (team == null || team.length == 0) {
            return false;
        }
        return Arrays.stream(team)
                .filter(pokemon -> pokemon != null)
                .anyMatch(pokemon -> pokemon.getLevel() > levelCap);
    }

    /**
     * Count how many Pokemon in a team would be scaled.
     *
     * @param team The team to check
     * @param levelCap The level cap
     * @return Number of Pokemon above the level cap
     */
    public static int countScalablePokemon(Pokemon[] team, int levelCap) {
        // Equals the number of clones scaleTeam would create: Pokemon exactly at the cap are not
        // counted.
        if (team == null || team.length == 0) {
            return 0;
        }
        return (int) Arrays.stream(team)
                .filter(pokemon -> pokemon != null)
                .filter(pokemon -> pokemon.getLevel() > levelCap)
                .count();
    }
}
