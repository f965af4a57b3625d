package net.galvalor.brecher_trainers.util;

import com.gitlab.srcmc.rctapi.api.models.PokemonModel;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Utility for formatted debug output to players.
 */
@Deprecated
public class DebugOutput {

    /**
     * Output comprehensive trainer spawn information to the player's chat.
     * Shows team composition and spawn location with color coding.
     *
     * @param player   The player viewing the info
     * @param trainerId The trainer's identifier
     * @param team      The trainer's Pokemon team
     * @param spawnPos  The spawn location
     */
    @Deprecated
    public static void outputTrainerInfo(class_3222 player, String trainerId,
                                          List<PokemonModel> team, class_2338 spawnPos) {
        // Header
        player.method_43496(class_2561.method_43470("=== TRAINER SPAWNED ===")
                .method_27695(class_124.field_1060, class_124.field_1067));

        // Team size and location line
        player.method_43496(class_2561.method_43470("Team: ")
                .method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(team.size() + " Pokemon ")
                        .method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("@ " + formatPosition(spawnPos))
                        .method_27692(class_124.field_1080)));

        // Pokemon list
        for (int i = 0; i < team.size(); i++) {
            // Slots are shown 1-based, so index 0 prints as "#1".
            PokemonModel pokemon = team.get(i);
            outputPokemonInfo(player, i + 1, pokemon);
        }

        // Footer
        player.method_43496(class_2561.method_43470("==================")
                .method_27695(class_124.field_1060, class_124.field_1067));
    }

    /**
     * Output formatted Pokemon information with color coding.
     */
    private static void outputPokemonInfo(class_3222 player, int slotNumber, PokemonModel pokemon) {
        // #1 Tyranitar Lv55 Adamant | Sand Stream
        player.method_43496(class_2561.method_43470("#" + slotNumber + " ")
                .method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(capitalize(pokemon.getSpecies()) + " ")
                        .method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("Lv" + pokemon.getLevel() + " ")
                        .method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(capitalize(pokemon.getNature()) + " ")
                        .method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470("| ")
                        .method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(capitalize(pokemon.getAbility()))
                        .method_27692(class_124.field_1075)));
    }

    /**
     * Format block position as a readable string.
     */
    private static String formatPosition(class_2338 pos) {
        // The three coordinates print in the order they are read. For example, 10, 64 and -5 give
        // "[10, 64, -5]".
        return String.format("[%d, %d, %d]", pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    /**
     * Capitalize first letter of a string and replace underscores with spaces.
     */
    private static String capitalize(String str) {
        // Null and empty input come back unchanged. Where the result is concatenated, a null
        // prints as "null".
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Only the first character is uppercased. The rest keeps its case and only underscores
        // change, so "sand_stream" becomes "Sand stream" and "ADAMANT" stays "ADAMANT".
        return str.substring(0, 1).toUpperCase() + str.substring(1).replace("_", " ");
    }
}
