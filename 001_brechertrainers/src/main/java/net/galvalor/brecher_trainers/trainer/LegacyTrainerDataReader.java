package net.galvalor.brecher_trainers.trainer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.util.ModGson;

/**
 * Reads a stored trainer roster, whatever wrote it, into validated {@link TrainerPokemon}.
 *
 * <p>Current rosters are Gson arrays of TrainerPokemon and come back unchanged. Rosters saved
 * before schema versioning use the TPL-style JSON of {@link PokemonJsonConverter}, which names
 * species, moves, abilities, natures and items by display name ("Pikachu", "Iron Tail",
 * "Light Ball") and gender by letter ("M"). Those values are turned into ids before the entry is
 * validated.</p>
 */
public final class LegacyTrainerDataReader {

    private static final String LABEL = "Trainer roster JSON";
    /** Same limit as spawners, templates and native rosters. */
    private static final int MAX_ROSTER_SIZE = 6;

    private LegacyTrainerDataReader() {}

    /**
     * Reads a JSON array of 1-6 Pokemon objects.
     *
     * @param json stored roster text
     * @return an unmodifiable list in stored order, never null
     * @throws IllegalArgumentException when the text is not valid JSON, not an array, has no or
     *     more than six entries, or an entry is invalid (the message names the entry index)
     */
    public static List<TrainerPokemon> readRoster(String json) {
        JsonElement parsed = TrainerJsonReader.parse(json, LABEL);
        if (!parsed.isJsonArray()) {
            throw new IllegalArgumentException(LABEL + " must be an array of Pokemon");
        }
        JsonArray entries = parsed.getAsJsonArray();
        // The size is checked before any entry is read, so an oversized roster is rejected
        // without validating its entries.
        if (entries.isEmpty() || entries.size() > MAX_ROSTER_SIZE) {
            throw new IllegalArgumentException("Trainer roster must contain 1-" + MAX_ROSTER_SIZE
                    + " Pokemon, got " + entries.size());
        }
        List<TrainerPokemon> roster = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            JsonElement entry = entries.get(i);
            if (!entry.isJsonObject()) {
                throw new IllegalArgumentException("Roster entry " + i + " is not a JSON object");
            }
            try {
                roster.add(readEntry(entry.getAsJsonObject()));
            } catch (RuntimeException invalid) {
                throw new IllegalArgumentException("Roster entry " + i + ": " + rootMessage(invalid), invalid);
            }
        }
        return List.copyOf(roster);
    }

    /**
     * Works on a copy, so the parsed tree is never changed. Gson fills the record through its
     * canonical constructor, which does all the range and identifier checks.
     */
    private static TrainerPokemon readEntry(JsonObject stored) {
        JsonObject entry = stored.deepCopy();
        rewriteString(entry, "species", LegacyTrainerDataReader::showdownStyleId);
        rewriteString(entry, "ability", LegacyTrainerDataReader::showdownStyleId);
        rewriteString(entry, "nature", LegacyTrainerDataReader::showdownStyleId);
        rewriteString(entry, "gender", LegacyTrainerDataReader::genderName);
        rewriteString(entry, "tera_type", LegacyTrainerDataReader::itemStyleId);
        rewriteString(entry, "pokeball", LegacyTrainerDataReader::itemStyleId);
        // Both spellings are read by TrainerPokemon, so both are rewritten.
        rewriteStrings(entry, "moveset", LegacyTrainerDataReader::showdownStyleId);
        rewriteStrings(entry, "moves", LegacyTrainerDataReader::showdownStyleId);
        rewriteStrings(entry, "heldItem", LegacyTrainerDataReader::itemStyleId);
        rewriteStrings(entry, "held_item", LegacyTrainerDataReader::itemStyleId);
        return ModGson.PLAIN.fromJson(entry, TrainerPokemon.class);
    }

    /** Rewrites a string value; values of other JSON types are left for validation to reject. */
    private static void rewriteString(JsonObject entry, String key, UnaryOperator<String> rewrite) {
        JsonElement value = entry.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            entry.addProperty(key, rewrite.apply(value.getAsString()));
        }
    }

    /** Rewrites a single string or each string of an array, as moves and held items may be either. */
    private static void rewriteStrings(JsonObject entry, String key, UnaryOperator<String> rewrite) {
        JsonElement value = entry.get(key);
        if (value == null || !value.isJsonArray()) {
            rewriteString(entry, key, rewrite);
            return;
        }
        JsonArray rewritten = new JsonArray();
        for (JsonElement element : value.getAsJsonArray()) {
            rewritten.add(element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                    ? new JsonPrimitive(rewrite.apply(element.getAsString()))
                    : element);
        }
        entry.add(key, rewritten);
    }

    /**
     * Species, moves, abilities and natures: a valid id is kept as written, so current data is
     * never altered. A display name becomes the Showdown id Cobblemon uses, for example
     * "Mr. Mime" becomes "mrmime" and "Iron Tail" becomes "irontail".
     */
    private static String showdownStyleId(String value) {
        return ResourceLocation.tryParse(value) != null ? value : TrainerPokemon.showdownId(value);
    }

    /**
     * Items, tera types and Poke Balls: a valid id is kept as written. A display name becomes a
     * lowercase id with underscores, for example "Light Ball" becomes "light_ball" and
     * "King's Rock" becomes "kings_rock". A namespace before the first colon is kept.
     */
    private static String itemStyleId(String value) {
        if (ResourceLocation.tryParse(value) != null) {
            return value;
        }
        int colon = value.indexOf(':');
        return colon < 0 ? itemPath(value)
                : itemPath(value.substring(0, colon)) + ":" + itemPath(value.substring(colon + 1));
    }

    private static String itemPath(String name) {
        return name.toLowerCase(Locale.ROOT)
                .replace("'", "")
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
    }

    /** "M", "F" and "N" become Cobblemon gender names; anything else is kept for validation. */
    private static String genderName(String value) {
        return switch (value.strip().toUpperCase(Locale.ROOT)) {
            case "M" -> "male";
            case "F" -> "female";
            case "N" -> "genderless";
            default -> value;
        };
    }

    /**
     * Gson wraps a constructor's IllegalArgumentException in its own exception, whose message
     * lists every argument. The innermost cause carries the useful text.
     */
    private static String rootMessage(Throwable failure) {
        String message = null;
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null && !cause.getMessage().isBlank()) {
                message = cause.getMessage();
            }
        }
        return message != null ? message : failure.getClass().getSimpleName();
    }
}
