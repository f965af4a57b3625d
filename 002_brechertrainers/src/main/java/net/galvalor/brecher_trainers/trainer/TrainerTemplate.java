/*
 * Immutable trainer definition whose compact constructor validates every field and fills defaults
 * before the record is built. Checks run in a fixed order: schema version, id, display name,
 * presence of roster and dialogue, then size and content checks on defensive copies. Null battle
 * rules become the defaults, and the AI difficulty is merged back into them, so both fields always
 * agree. The shorter constructor derives the item-use limit from the bag item mode of the rules.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_2960;
import net.galvalor.brecher_trainers.config.AIDifficulty;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.skin.SkinSpec;

/**
 * Complete trainer definition. Dialogue maps events to translation keys.
 */
public record TrainerTemplate(int schemaVersion, class_2960 id, String displayName,
                              List<TrainerPokemon> roster,
                              Map<String, String> dialogue,
                              GymBattleConfig battleRules,
                              AIDifficulty aiDifficulty,
                              SkinSpec appearance,
                              Behavior behavior,
                              int maxItemUses) {
    public static final int MAX_ITEM_USES = 100;
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int MAX_DIALOGUE_LINES = 64;
    public static final int MAX_DIALOGUE_KEY_LENGTH = 128;

    /** Takes the item limit from the battle rules' bag item mode. */
    public TrainerTemplate(int schemaVersion, class_2960 id, String displayName,
                           List<TrainerPokemon> roster, Map<String, String> dialogue,
                           GymBattleConfig battleRules, AIDifficulty aiDifficulty,
                           SkinSpec appearance, Behavior behavior) {
        // Null rules fall back to the defaults only to read the limit here; the compact
        // constructor substitutes the same defaults for the stored field.
        this(schemaVersion, id, displayName, roster, dialogue, battleRules, aiDifficulty,
                appearance, behavior,
                (battleRules == null ? GymBattleConfig.defaults() : battleRules)
                        .bagItemMode().getMaxUses());
    }

    public TrainerTemplate {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported trainer template schema: " + schemaVersion);
        }
        if (id == null) {
            throw new IllegalArgumentException("Trainer template id is required");
        }
        // Length counts chars, so a 129-character name fails even though it is not blank.
        if (displayName == null || displayName.isBlank() || displayName.length() > 128) {
            throw new IllegalArgumentException("Trainer display name must be 1-128 characters");
        }
        if (roster == null) {
            throw new IllegalArgumentException("Trainer roster is required");
        }
        if (dialogue == null) {
            throw new IllegalArgumentException("Trainer dialogue is required");
        }
        // Snapshot the collections so later changes by the caller cannot bypass validation;
        // the TreeMap keeps dialogue keys sorted.
        roster = List.copyOf(roster);
        dialogue = Collections.unmodifiableMap(new TreeMap<>(dialogue));
        // The size check runs on the copy, so it sees exactly the list that gets stored.
        if (roster.isEmpty() || roster.size() > 6) {
            throw new IllegalArgumentException("Trainer roster must contain 1-6 Pokemon");
        }
        if (dialogue.size() > MAX_DIALOGUE_LINES) {
            throw new IllegalArgumentException("Trainer dialogue may contain at most "
                    + MAX_DIALOGUE_LINES + " lines");
        }
        // Entries are visited in sorted key order, so the first bad entry in that order is the one
        // that throws.
        dialogue.forEach((event, translationKey) -> {
            if (event == null || event.isBlank() || event.length() > MAX_DIALOGUE_KEY_LENGTH
                    || translationKey == null || translationKey.isBlank()
                    || translationKey.length() > MAX_DIALOGUE_KEY_LENGTH) {
                throw new IllegalArgumentException(
                        "Trainer dialogue events and translation keys must be 1-"
                                + MAX_DIALOGUE_KEY_LENGTH + " characters");
            }
        });
        if (battleRules == null) {
            battleRules = GymBattleConfig.defaults();
        }
        // The check needs the defaulted rules, which is why it follows the null substitution; a
        // format with two active Pokemon per side rejects a one-Pokemon roster.
        if (roster.size() < battleRules.format().getActivePokemonPerSide()) {
            throw new IllegalArgumentException(
                    "Trainer roster needs at least " + battleRules.format().getActivePokemonPerSide()
                            + " Pokemon for " + battleRules.format().name()
                            .toLowerCase(Locale.ROOT));
        }
        // A null difficulty takes the one already in the rules, and either way the stored rules
        // are rebuilt to carry the stored difficulty.
        if (aiDifficulty == null) {
            aiDifficulty = battleRules.aiDifficulty();
        }
        battleRules = battleRules.withAIDifficulty(aiDifficulty);
        if (behavior == null) {
            behavior = Behavior.DEFAULT;
        }
        // Here -1 stands for unlimited, and any lower value is rejected; values above -1 pass
        // unchanged.
        if (maxItemUses < -1) {
            throw new IllegalArgumentException("max_item_uses must be -1 (unlimited) or more");
        }
    }

    /**
     * Null behavior is stored as DEFAULT.
     */
    public enum Behavior {
        DEFAULT,
        STATIONARY
    }
}
