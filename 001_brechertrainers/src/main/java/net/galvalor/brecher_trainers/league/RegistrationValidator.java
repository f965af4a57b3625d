/*
 * Checks whether a gym controller's linked blocks make up a gym that may register. validate walks
 * the linked blocks and counts regular trainer spawners. It records whether any leader spawner is
 * present. For every combat spawner it adds up party size, levels and species, reading each
 * spawner through SpawnerDataReader when a level is available and adding fixed estimates
 * otherwise. Thresholds come from the loaded LeagueConfig or fall back to the defaults below. The
 * checks run in a fixed order and the first rule that fails becomes the returned message.
 */
package net.galvalor.brecher_trainers.league;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;

/**
 * Validates that a gym meets league registration requirements.
 * Spawner stats are read from the level; without a level, estimates are used instead.
 */
public class RegistrationValidator {

    /**
     * passed is the verdict; for fail() the message is the reason shown to the caller, and for
     * ok() it is a fixed success text.
     */
    public static record ValidationResult(boolean passed, String message) {
        public static ValidationResult ok() { return new ValidationResult(true, "Validation passed"); }
        public static ValidationResult fail(String reason) { return new ValidationResult(false, reason); }
    }

    /**
     * Used only when LeagueConfig is not loaded; each threshold falls back on its own default.
     */
    private static final int DEFAULT_MIN_TRAINERS = 2;
    private static final int DEFAULT_MIN_POKEMON = 12;
    private static final int DEFAULT_MIN_AVERAGE_LEVEL = 30;
    private static final int DEFAULT_MIN_UNIQUE_SPECIES = 8;
    private static final boolean DEFAULT_REQUIRE_LEADER = true;

    /**
     * Estimated Pokemon for trainers when no level is available.
     * Regular trainers are assumed to have 3 Pokemon at level 35.
     */
    private static final int TRAINER_ESTIMATED_POKEMON = 3;
    private static final int TRAINER_ESTIMATED_LEVEL = 35;

    /**
     * Estimated Pokemon for leaders when no level is available.
     * Leaders are assumed to have 6 Pokemon at level 50.
     */
    private static final int LEADER_ESTIMATED_POKEMON = 6;
    private static final int LEADER_ESTIMATED_LEVEL = 50;

    /**
     * Uses the gym's own level, so a gym with no level is validated from estimates and skips the
     * species rule.
     */
    public static ValidationResult validate(GymControllerBlockEntity gym) {
        return validate(gym, gym.getLevel());
    }

    /**
     * Validates gym requirements by reading each combat spawner's saved party from the level.
     * If the level is null, estimated party sizes and levels are used and the species check is skipped.
     */
    public static ValidationResult validate(GymControllerBlockEntity gym, Level level) {
        Set<GymControllerBlockEntity.LinkedBlock> linkedBlocks = gym.getLinkedBlocks();

        // Get league config if available (null if not loaded)
        LeagueConfigSnapshot config =
            LeagueConfig.isLoaded() ?
            LeagueConfig.get() : null;

        // Use config values or fall back to defaults
        int minTrainers = config == null ? DEFAULT_MIN_TRAINERS : config.minTrainers;
        int minPokemon = config == null ? DEFAULT_MIN_POKEMON : config.minPokemon;
        int minAverageLevel = config == null ? DEFAULT_MIN_AVERAGE_LEVEL : config.minAverageLevel;
        int minUniqueSpecies = config == null ? DEFAULT_MIN_UNIQUE_SPECIES : config.minUniqueSpecies;
        boolean requireLeader = config == null ? DEFAULT_REQUIRE_LEADER : config.requireLeader;

        int trainerCount = 0;
        boolean hasLeader = false;
        Set<String> uniqueSpecies = new HashSet<>();
        int totalPokemon = 0;
        int totalLevels = 0;

        // Linked blocks that are not trainer, locked trainer or leader spawners are skipped
        // entirely and add nothing to any total.
        for (GymControllerBlockEntity.LinkedBlock lb : linkedBlocks) {
            if (isCombatSpawner(lb.type)) {
                // A leader spawner sets hasLeader but never raises trainerCount, so it cannot
                // stand in for a regular trainer.
                if (countsTowardTrainerMinimum(lb.type)) {
                    trainerCount++;
                }
                if (lb.type == GymLinkedBlock.BlockType.LEADER_SPAWNER) {
                    hasLeader = true;
                }

                if (level != null) {
                    SpawnerDataReader.SpawnerStats stats = SpawnerDataReader.readStats(level, lb.pos);
                    // readStats returns null when the chunk is unloaded or the level is
                    // client-side. Validation stops at the first such spawner so a gym never
                    // passes on partial data.
                    if (stats == null) {
                        return ValidationResult.fail("Cannot validate: chunk at " + lb.pos.toShortString() + " not loaded. Please visit all trainer locations first.");
                    }
                    // readStats also reports no saved party when the block at the position is not
                    // a spawner at all.
                    if (!stats.hasSavedParty()) {
                        return ValidationResult.fail("Spawner at " + lb.pos.toShortString() + " has no saved party. Configure the trainer's team first.");
                    }

                    totalPokemon += stats.pokemonCount();
                    totalLevels += stats.totalLevels();
                    // Species arrive lowercased, and the set merges names repeated across
                    // spawners, so only distinct species count.
                    uniqueSpecies.addAll(stats.species());
                } else {
                    Constants.LOG.warn("[RegistrationValidator] Level is null, using estimates for {}", lb.pos.toShortString());
                    // Worked estimate with two trainers and one leader: 3+3+6 = 12 Pokemon and
                    // 105+105+300 = 510 levels, an average of 42, which meets the default minimums
                    // of 12 and 30.
                    boolean leader = lb.type == GymLinkedBlock.BlockType.LEADER_SPAWNER;
                    int est = leader ? LEADER_ESTIMATED_POKEMON : TRAINER_ESTIMATED_POKEMON;
                    int estLevel = leader ? LEADER_ESTIMATED_LEVEL : TRAINER_ESTIMATED_LEVEL;
                    totalPokemon += est;
                    totalLevels += (est * estLevel);
                }
            }
        }

        // The rules run as trainers, leader, total Pokemon, average level, then species, and only
        // the first failure is reported.
        if (trainerCount < minTrainers) {
            return ValidationResult.fail("Need at least " + minTrainers + " regular trainers (have " + trainerCount + ")");
        }
        if (requireLeader && !hasLeader) {
            return ValidationResult.fail("Need at least one leader spawner");
        }
        if (totalPokemon < minPokemon) {
            return ValidationResult.fail("Need at least " + minPokemon + " total Pokemon (have " + totalPokemon + ")");
        }

        // Integer division truncates. For example, 12 Pokemon totalling 359 levels average 29 and
        // fail a minimum of 30. With zero Pokemon the average is 0 instead of a division error.
        int avgLevel = totalPokemon > 0 ? totalLevels / totalPokemon : 0;
        if (avgLevel < minAverageLevel) {
            return ValidationResult.fail("Average Pokemon level must be " + minAverageLevel + "+ (have " + avgLevel + ")");
        }
        // Estimates collect no species, so without the level check this rule would always fail in
        // estimate mode.
        if (level != null && uniqueSpecies.size() < minUniqueSpecies) {
            return ValidationResult.fail("Need at least " + minUniqueSpecies + " unique species (have " + uniqueSpecies.size() + ")");
        }

        return ValidationResult.ok();
    }


    // Trainer spawners include always-active TRAINER_SPAWNER and conditional LOCKED_TRAINER_SPAWNER
    static boolean countsTowardTrainerMinimum(GymLinkedBlock.BlockType type) {
        return type == GymLinkedBlock.BlockType.TRAINER_SPAWNER || type == GymLinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER;
    }

    /**
     * The trainer, locked trainer and leader spawner types are the combat spawners; only these
     * contribute party data.
     */
    private static boolean isCombatSpawner(GymLinkedBlock.BlockType type) {
        return countsTowardTrainerMinimum(type) || type == GymLinkedBlock.BlockType.LEADER_SPAWNER;
    }
}
