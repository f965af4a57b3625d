/*
 * Immutable trainer roster. The compact constructor copies and checks every component, and the
 * four-argument constructor derives the item-use limit from the battle config's bag item mode.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.class_2561;
import net.galvalor.brecher_trainers.api.trainer.TrainerRoster;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.config.GymBattleFormat;

/**
 * Native internal representation of a trainer roster.
 */
public record NativeTrainerRoster(
    class_2561 displayName,
    GymBattleConfig battleConfig,
    List<TrainerPokemon> pokemon,
    Map<String, String> dialogue,
    int maxItemUses
) implements TrainerRoster {
    /**
     * Rejects null components. The display name is copied with method_27661, the party becomes an
     * immutable list, and dialogue becomes an unmodifiable key-sorted copy. Parties outside one to
     * six entries and limits below -1 throw.
     */
    public NativeTrainerRoster {
        displayName = Objects.requireNonNull(displayName, "displayName").method_27661();
        battleConfig = Objects.requireNonNull(battleConfig, "battleConfig");
        pokemon = List.copyOf(Objects.requireNonNull(pokemon, "pokemon"));
        dialogue = Collections.unmodifiableMap(
            new TreeMap<>(Objects.requireNonNull(dialogue, "dialogue")));
        if (pokemon.isEmpty() || pokemon.size() > 6) {
            throw new IllegalArgumentException(
                "Native trainer roster must contain 1-6 Pokemon");
        }
        if (maxItemUses < -1) {
            throw new IllegalArgumentException(
                "Native trainer roster max item uses must be -1 or more");
        }
    }

    public NativeTrainerRoster(class_2561 displayName, GymBattleConfig battleConfig,
                               List<TrainerPokemon> pokemon, Map<String, String> dialogue) {
        // The config is null-checked here because getMaxUses is read before the canonical
        // constructor's own check runs.
        this(displayName, battleConfig, pokemon, dialogue,
            Objects.requireNonNull(battleConfig, "battleConfig").bagItemMode().getMaxUses());
    }

    @Override
    public GymBattleFormat getBattleFormat() {
        return battleConfig.format();
    }

    @Override
    public class_2561 getDisplayName() {
        return displayName;
    }
}
