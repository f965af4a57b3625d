/*
 * Immutable trainer definition whose compact constructor validates every field and fills in
 * defaults before the record is stored. The nine-argument constructor derives maxItemUses from the
 * bag item mode of the battle rules, or of the default rules when none are given. The roster and
 * dialogue are defensively copied, the dialogue into a sorted map. The battle rules are rewritten
 * so that their AI difficulty matches the template's.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.config.AIDifficulty;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.skin.SkinSpec;

/**
 * Versioned, immutable native trainer content object.
 *
 * <p>A template describes the trainer's identity, team, dialogue, battle rules,
 * AI profile, optional appearance, and server-side behavior.</p>
 */
public record TrainerTemplate(
        int schemaVersion,
        ResourceLocation id,
        String displayName,
        List<TrainerPokemon> roster,
        Map<String, String> dialogue,
        GymBattleConfig battleRules,
        AIDifficulty aiDifficulty,
        SkinSpec appearance,
        Behavior behavior,
        int maxItemUses
) {

    public TrainerTemplate(int schemaVersion, ResourceLocation id, String displayName,
                           List<TrainerPokemon> roster, Map<String, String> dialogue,
                           GymBattleConfig battleRules, AIDifficulty aiDifficulty,
                           SkinSpec appearance, Behavior behavior) {
        // battleRules is checked for null here because this argument is computed before the
        // compact constructor substitutes the default rules.
        this(schemaVersion, id, displayName, roster, dialogue, battleRules, aiDifficulty,
                appearance, behavior,
                (battleRules == null ? GymBattleConfig.defaults() : battleRules)
                        .bagItemMode().getMaxUses());
    }

    /** The only supported template schema version. */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Upper bound on the number of dialogue map entries, checked after the map has been copied.
     */
    public static final int MAX_DIALOGUE_LINES = 64;

    /** Maximum length of a dialogue event or translation key. */
    public static final int MAX_DIALOGUE_KEY_LENGTH = 128;

    public static final int MAX_ITEM_USES = 100;

    public TrainerTemplate {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported trainer template schema: " + schemaVersion);
        }
        if (id == null) {
            throw new IllegalArgumentException("Trainer template id is required");
        }
        if (displayName == null || displayName.isBlank() || displayName.length() > 128) {
            throw new IllegalArgumentException("Trainer display name must be 1-128 characters");
        }
        if (roster == null) {
            throw new IllegalArgumentException("Trainer roster is required");
        }
        if (dialogue == null) {
            throw new IllegalArgumentException("Trainer dialogue is required");
        }
        // The copies are taken before the size checks, so later changes to the caller's
        // collections cannot affect the validated record; the TreeMap also orders dialogue events
        // by key.
        roster = List.copyOf(roster);
        dialogue = Collections.unmodifiableMap(new TreeMap<>(dialogue));
        if (roster.isEmpty() || roster.size() > 6) {
            throw new IllegalArgumentException("Trainer roster must contain 1-6 Pokemon");
        }
        if (dialogue.size() > MAX_DIALOGUE_LINES) {
            throw new IllegalArgumentException(
                    "Trainer dialogue may contain at most " + MAX_DIALOGUE_LINES + " lines");
        }
        dialogue.forEach((event, translationKey) -> {
            if (event == null || event.isBlank() || event.length() > MAX_DIALOGUE_KEY_LENGTH
                    || translationKey == null || translationKey.isBlank()
                    || translationKey.length() > MAX_DIALOGUE_KEY_LENGTH) {
                throw new IllegalArgumentException(
                        "Trainer dialogue events and translation keys must be 1-128 characters");
            }
        });
        if (battleRules == null) {
            battleRules = GymBattleConfig.defaults();
        }
        // For example, a format with two active Pokemon per side rejects a one-Pokemon roster,
        // even though the 1-6 bound allows it.
        if (roster.size() < battleRules.format().getActivePokemonPerSide()) {
            throw new IllegalArgumentException("Trainer roster needs at least "
                    + battleRules.format().getActivePokemonPerSide() + " Pokemon for "
                    + battleRules.format().name().toLowerCase(Locale.ROOT));
        }
        if (aiDifficulty == null) {
            // A null difficulty inherits the one from the rules; either way, withAIDifficulty
            // makes battleRules carry the template's difficulty so the two fields never disagree.
            aiDifficulty = battleRules.aiDifficulty();
        }
        battleRules = battleRules.withAIDifficulty(aiDifficulty);
        if (behavior == null) {
            behavior = Behavior.DEFAULT;
        }
        // Only a lower bound is checked here: -1 means unlimited, and zero is accepted.
        if (maxItemUses < -1) {
            throw new IllegalArgumentException("max_item_uses must be -1 (unlimited) or more");
        }
    }

    /** Server-side behavior profile selected by the template. */
    public enum Behavior {
        DEFAULT,
        STATIONARY
    }
}
