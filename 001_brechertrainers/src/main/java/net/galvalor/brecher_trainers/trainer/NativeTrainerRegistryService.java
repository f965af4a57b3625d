/*
 * Keeps trainer rosters in memory, keyed by trainer id, and builds them from two sources: a
 * spawner's saved party, or legacy team and bag-item JSON read from saved block data. Both
 * builders go through register, so a later registration under the same id replaces the earlier
 * roster. Lookups, removal and clear accept a null id without failing, while registration rejects
 * a null or blank one. The map is concurrent, so reads and writes from different threads need no
 * extra locking.
 */
package net.galvalor.brecher_trainers.trainer;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerRegistryService;
import net.galvalor.brecher_trainers.api.trainer.TrainerRoster;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.BagItemMode;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.util.ModGson;

import org.jetbrains.annotations.Nullable;

/** Mod-owned implementation of custom-stack trainer rosters. */
public final class NativeTrainerRegistryService implements TrainerRegistryService {

    /**
     * Gson type token for turning the bag-item array into a typed list, needed because generic
     * types are erased at runtime.
     */
    private static final Type BAG_ITEM_LIST = new TypeToken<List<BagItemEntry>>() {}.getType();
    /**
     * Upper bound on the raw bag-item JSON length, checked before parsing so an oversized string
     * is rejected without being parsed.
     */
    private static final int MAX_LEGACY_BAG_ITEMS_JSON_LENGTH = 65_536;

    private final Map<String, TrainerRoster> rosters = new ConcurrentHashMap<>();

    @Override
    public void register(String trainerId, TrainerRoster roster) {
        if (trainerId == null || trainerId.isBlank()) {
            throw new IllegalArgumentException("trainerId is required");
        }
        rosters.put(trainerId, Objects.requireNonNull(roster, "roster"));
    }

    @Override
    public void unregister(String trainerId) {
        if (trainerId != null) {
            rosters.remove(trainerId);
        }
    }

    @Override public boolean isRegistered(String trainerId) {
        return trainerId != null && rosters.containsKey(trainerId);
    }

    @Override @Nullable public TrainerRoster get(String trainerId) {
        return trainerId == null ? null : rosters.get(trainerId);
    }

    @Override public void clear() { rosters.clear(); }

    @Override
    public boolean registerFromSpawner(String trainerId, String displayName, GymTrainerSpawnerBlockEntity spawner) {
        // Without a saved party nothing is registered, and any roster already under this id stays
        // in place; otherwise the roster takes the spawner's battle config unchanged and no
        // dialogue.
        if (!spawner.hasSavedParty()) return false;
        register(trainerId, new NativeTrainerRoster(
                Component.literal(displayName),
                spawner.getBattleConfig(),
                spawner.getSavedParty(),
                Map.of()));
        return true;
    }

    @Override
    public boolean reregisterFromNbt(String trainerId, String teamJson, @Nullable String bagItemsJson,
                                     GymBattleConfig battleConfig, @Nullable String displayName) {
        // Every validation failure below, including roster parsing and the roster's own one-to-six
        // Pokemon check, is a RuntimeException caught at the end. A bad entry is therefore logged
        // and reported as false rather than thrown, and nothing is registered for it.
        try {
            List<TrainerPokemon> pokemon = LegacyTrainerDataReader.readRoster(teamJson);
            if (displayName != null && displayName.length() > 128) {
                throw new IllegalArgumentException("Trainer display name exceeds 128 characters");
            }
            List<BagItemEntry> bagItems = List.of();
            if (bagItemsJson != null && !bagItemsJson.isBlank()) {
                if (bagItemsJson.length() > MAX_LEGACY_BAG_ITEMS_JSON_LENGTH)
                    throw new IllegalArgumentException("Legacy bag-items JSON exceeds " + MAX_LEGACY_BAG_ITEMS_JSON_LENGTH + " characters");
                JsonElement parsedItems = TrainerJsonReader.parse(bagItemsJson, "Legacy bag-items JSON");
                if (!parsedItems.isJsonArray() || parsedItems.getAsJsonArray().size() > GymBattleConfig.MAX_BAG_ITEMS)
                    throw new IllegalArgumentException("Legacy bag-items JSON must contain at most 10 entries");
                bagItems = ModGson.PLAIN.fromJson(parsedItems, BAG_ITEM_LIST);
            }
            if (bagItems == null) bagItems = List.of();
            // A blank field means an empty bag; only valid entries are kept.
            bagItems = bagItems.stream().filter(BagItemEntry::isValid).toList();
            GymBattleConfig config = battleConfig == null ? GymBattleConfig.defaults() : battleConfig;
            // A non-empty bag rebuilds the config with these items and unlimited mode, copying
            // every other setting; an empty bag keeps the config's own mode and items. The
            // roster's item-use limit is later taken from whichever mode ends up here.
            if (!bagItems.isEmpty()) {
                config = new GymBattleConfig(
                        config.format(), config.teamSize(), config.typeRestriction(),
                        config.levelCap(), config.levelCapEnabled(), config.minLevel(), config.minLevelEnabled(),
                        BagItemMode.UNLIMITED, config.aiDifficulty(),
                        config.teamPreview(), config.enabledClauses(), bagItems);
            }
            // A null or blank name falls back to a fixed default label.
            register(trainerId, new NativeTrainerRoster(
                    Component.literal(displayName == null || displayName.isBlank() ? "Gym Trainer" : displayName),
                    config, pokemon, Map.of()));
            return true;
        } catch (RuntimeException invalid) {
            Constants.LOG.warn("Could not migrate legacy trainer roster {}: {}", trainerId, invalid.getMessage());
            return false;
        }
    }
}
