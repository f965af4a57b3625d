/*
 * Immutable trainer roster record that validates and defensively copies its parts on construction:
 * a copied display name, an unmodifiable list of one to six Pokemon, and dialogue stored as an
 * unmodifiable map sorted by key.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.galvalor.brecher_trainers.api.trainer.TrainerRoster;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.config.GymBattleFormat;

/**
 * A custom-stack trainer roster owned by Brecher Trainers, built directly from
 * {@link TrainerPokemon} entries.
 */
public record NativeTrainerRoster(
        Component displayName,
        GymBattleConfig battleConfig,
        List<TrainerPokemon> pokemon,
        Map<String, String> dialogue,
        int maxItemUses
) implements TrainerRoster {

    public NativeTrainerRoster {
        displayName = Objects.requireNonNull(displayName, "displayName").copy();
        battleConfig = Objects.requireNonNull(battleConfig, "battleConfig");
        pokemon = List.copyOf(Objects.requireNonNull(pokemon, "pokemon"));
        dialogue = Collections.unmodifiableMap(new TreeMap<>(Objects.requireNonNull(dialogue, "dialogue")));
        // The size check runs on the copied list; a null element already fails earlier, inside
        // List.copyOf.
        if (pokemon.isEmpty() || pokemon.size() > 6) {
            throw new IllegalArgumentException("Native trainer roster must contain 1-6 Pokemon");
        }
        if (maxItemUses < -1) {
            throw new IllegalArgumentException("Native trainer roster max item uses must be -1 or more");
        }
    }

    /**
     * Convenience constructor that takes the item-use limit from the config's bag-item mode. The
     * null check is repeated here because the mode is read before the canonical constructor's own
     * checks run.
     */
    public NativeTrainerRoster(Component displayName, GymBattleConfig battleConfig,
                               List<TrainerPokemon> pokemon, Map<String, String> dialogue) {
        this(displayName, battleConfig, pokemon, dialogue,
                Objects.requireNonNull(battleConfig, "battleConfig").bagItemMode().getMaxUses());
    }

    @Override public GymBattleFormat getBattleFormat() { return battleConfig.format(); }
    @Override public Component getDisplayName() { return displayName; }
}
