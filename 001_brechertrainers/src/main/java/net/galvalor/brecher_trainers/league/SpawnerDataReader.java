package net.galvalor.brecher_trainers.league;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.trainer.TrainerPokemon;

/**
 * Safely reads Pokemon data from spawner block entities.
 * Requires a loaded server-side level.
 */
public class SpawnerDataReader {

    /**
     * Pokemon statistics from reading a spawner.
     */
    public static record SpawnerStats(
        int pokemonCount,
        int totalLevels,
        Set<String> species,
        boolean hasSavedParty
    ) {
        /** Average Pokemon level, or 0 if no Pokemon */
        public int averageLevel() {
            // Integer division truncates, so levels 10 and 11 average to 10.
            return pokemonCount > 0 ? totalLevels / pokemonCount : 0;
        }

        /** Returns empty stats */
        public static SpawnerStats empty(boolean hasSavedParty) {
            // hasSavedParty tells "no team configured" apart from "team saved but empty", since
            // both have zero Pokemon.
            return new SpawnerStats(0, 0, Set.of(), hasSavedParty);
        }
    }

    /**
     * Read Pokemon statistics from a spawner block entity at the given position.
     * Returns null if chunk is not loaded (API consumer should handle this).
     *
     * @param level Server level
     * @param pos Position of the spawner
     * @return SpawnerStats with extracted data, or null if chunk not loaded
     */
    public static SpawnerStats readStats(Level level, BlockPos pos) {
        // A null result means the position could not be checked, and the validator reports it as
        // an unloaded chunk.
        if (level == null || level.isClientSide()) {
            return null; // Client-side or no level - can't read
        }

        // Check if chunk is loaded before calling getBlockEntity
        if (!level.isLoaded(pos)) {
            return null; // Chunk not loaded - return null to indicate "couldn't check"
        }

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
            if (!spawner.hasSavedParty()) {
                return SpawnerStats.empty(false);
            }
            List<TrainerPokemon> party = spawner.getSavedParty();
            return extractStats(party);
        }

        // Block is not a spawner or doesn't exist
        return SpawnerStats.empty(false);
    }

    /**
     * Extract statistics from a Pokemon list.
     */
    private static SpawnerStats extractStats(List<TrainerPokemon> party) {
        if (party == null || party.isEmpty()) {
            // A saved but empty party still counts as saved, with 0 Pokemon.
            return SpawnerStats.empty(true);
        }

        int count = party.size();
        int totalLevels = 0;
        Set<String> species = new HashSet<>();

        for (TrainerPokemon pokemon : party) {
            // Pokemon with null or empty species names still add to the count and levels but not
            // to the species set.
            totalLevels += pokemon.level();
            String speciesName = pokemon.species();
            if (speciesName != null && !speciesName.isEmpty()) {
                // Names are lowercased so that case variants count as one species.
                species.add(speciesName.toLowerCase());
            }
        }

        return new SpawnerStats(count, totalLevels, species, true);
    }

    /**
     * Read stats directly from a GymTrainerSpawnerBlockEntity.
     * Useful when you already have the block entity.
     *
     * @param spawner The spawner block entity
     * @return Stats or null
     */
    public static SpawnerStats readStats(GymTrainerSpawnerBlockEntity spawner) {
        // This overload skips the client-side and chunk-loaded checks; it returns null only for a
        // null spawner.
        if (spawner == null) {
            return null;
        }

        // Check if spawner has a saved party
        if (!spawner.hasSavedParty()) {
            return SpawnerStats.empty(false);
        }

        // Get the saved party from the spawner
        List<TrainerPokemon> party = spawner.getSavedParty();
        return extractStats(party);
    }

}
