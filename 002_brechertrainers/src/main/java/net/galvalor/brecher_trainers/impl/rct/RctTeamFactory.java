package net.galvalor.brecher_trainers.impl.rct;

import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.models.BagItemModel;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerTeam;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.config.GymBattleFormat;
import net.galvalor.brecher_trainers.trainer.TrainerSpawnHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Internal RCT team builders shared by {@link RctTrainerRoster}, {@link RctTrainerRegistryService}
 * and {@link RctTrainerBattleService}.
 */
final class RctTeamFactory {

    private RctTeamFactory() {}

    /**
     * Builds an RCT {@code TrainerTeam} from the domain config and an already-materialized roster.
     */
    static TrainerTeam buildFromConfig(String trainerId, String displayName,
                                       TrainerSpawnHelper.TrainerTeamConfig config, List<PokemonModel> team) {
        // The AI is configured from the config's difficulty, whereas buildFromNbt always uses the
        // default descriptor.
        return new TrainerTeam(
            trainerId,
            displayName,
            config.format(),
            config.rules(),
            RctBattleAiPolicy.descriptor(config.aiDifficulty()),
            config.bagItems(),
            team);
    }

    /**
     * Builds an RCT {@code TrainerTeam} from a gym-trainer spawner: saved party (level-scaled when
     * enabled), domain config, RCT AI. Returns null when the spawner has no saved party.
     */
    @Nullable
    static TrainerTeam buildFromSpawner(String trainerId, String displayName, GymTrainerSpawnerBlockEntity spawner) {
        // Checked first, so no config or scaling work is done for a spawner without a party.
        // Callers treat null as nothing to register.
        if (!spawner.hasSavedParty()) {
            return null;
        }
        GymBattleConfig config = spawner.getBattleConfig();
        TrainerSpawnHelper.TrainerTeamConfig teamConfig = TrainerSpawnHelper.buildTeamConfig(config);
        List<PokemonModel> team = spawner.getSavedParty();
        // When the cap is disabled, the party is used exactly as the spawner returns it.
        if (config.levelCapEnabled()) {
            team = TrainerSpawnHelper.applyLevelScaling(team, config.levelCap());
        }
        // Format, rules and bag items come from teamConfig, but the AI difficulty is read from the
        // spawner's raw config.
        return new TrainerTeam(
            trainerId,
            displayName,
            teamConfig.format(),
            teamConfig.rules(),
            RctBattleAiPolicy.descriptor(config.aiDifficulty()),
            teamConfig.bagItems(),
            team);
    }

    /**
     * Rebuilds an RCT {@code TrainerTeam} from an NBT-persisted team JSON (+ optional bag-items
     * JSON). Returns null when the team JSON parses to nothing.
     *
     * @param displayName the NBT trainer name, or null/empty for the "Gym Trainer" default
     */
    @Nullable
    static TrainerTeam buildFromNbt(String trainerId, String teamJson, @Nullable String bagItemsJson,
                                    GymBattleFormat format, @Nullable String displayName) {
        // The TypeToken keeps the generic element type, so gson builds PokemonModel entries rather
        // than untyped maps.
        java.lang.reflect.Type listType = new TypeToken<List<PokemonModel>>() {}.getType();
        // Not wrapped in a try, so malformed team JSON throws JsonSyntaxException to the caller,
        // unlike the bag-items parse below.
        List<PokemonModel> teamPokemon = RctGson.get().fromJson(teamJson, listType);
        // Gson returns null for empty input. Both null and an empty array count as no team.
        if (teamPokemon == null || teamPokemon.isEmpty()) {
            Constants.LOG.warn("Parsed empty team from trainer NBT for {}", trainerId);
            return null;
        }

        // Bag items are optional. Missing, empty or malformed bag JSON keeps this empty list
        // instead of failing the rebuild.
        List<BagItemModel> bagModels = List.of();
        if (bagItemsJson != null && !bagItemsJson.isEmpty()) {
            try {
                var bagType = new TypeToken<List<BagItemModel>>() {}.getType();
                List<BagItemModel> parsed = RctGson.get().fromJson(bagItemsJson, bagType);
                if (parsed != null && !parsed.isEmpty()) {
                    bagModels = new ArrayList<>(parsed);
                }
            } catch (JsonSyntaxException e) {
                Constants.LOG.warn("Failed to parse bag items JSON for trainer {}: {}", trainerId, e.getMessage());
            }
        }
        Constants.LOG.debug("Re-registering trainer {} with {} bag items", trainerId, bagModels.size());

        // Exhaustive switch over GymBattleFormat. A new constant there will not compile until it
        // is mapped here.
        BattleFormat effectiveFormat = switch (format) {
            case SINGLES -> BattleFormat.GEN_9_SINGLES;
            case DOUBLES -> BattleFormat.GEN_9_DOUBLES;
        };

        // A null or empty name falls back to "Gym Trainer". Rules and AI are always the defaults,
        // because only team, bag items and format are passed in.
        return new TrainerTeam(
            trainerId,
            (displayName != null && !displayName.isEmpty()) ? displayName : "Gym Trainer",
            effectiveFormat,
            new BattleRules(),
            RctBattleAiPolicy.descriptor(),
            bagModels,
            teamPokemon);
    }
}
