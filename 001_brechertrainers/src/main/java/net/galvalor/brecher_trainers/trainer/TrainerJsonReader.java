package net.galvalor.brecher_trainers.trainer;

import com.google.gson.JsonElement;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

import net.galvalor.brecher_trainers.util.ModGson;

/**
 * Parses stored trainer JSON text into a Gson tree. Every error names the caller's label, so a
 * log line says which stored value was bad.
 */
public final class TrainerJsonReader {

    private TrainerJsonReader() {}

    /**
     * Strict JSON only: exactly one value, with nothing but whitespace after it. Comments, single
     * quotes and unquoted names are rejected.
     *
     * @param json  the stored text
     * @param label what the text is, for example "Legacy bag-items JSON"
     * @return the parsed value, never null (the text "null" gives JsonNull)
     * @throws IllegalArgumentException naming the label when the text is null, blank or not valid JSON
     */
    public static JsonElement parse(String json, String label) {
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException(label + " is empty");
        }
        JsonElement parsed;
        boolean trailingData;
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setStrictness(Strictness.STRICT);
            parsed = ModGson.PLAIN.getAdapter(JsonElement.class).read(reader);
            // In strict mode a second value makes peek throw, so this only sees the clean end or
            // that error.
            trailingData = reader.peek() != JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException malformed) {
            throw new IllegalArgumentException(label + " is not valid JSON: " + firstLine(malformed), malformed);
        }
        if (trailingData) {
            throw new IllegalArgumentException(label + " has data after its JSON value");
        }
        return parsed;
    }

    /**
     * Gson appends a troubleshooting link on a second line. Only the first line, which holds the
     * position, goes into the message.
     */
    private static String firstLine(Throwable failure) {
        String message = failure.getMessage();
        if (message == null || message.isBlank()) {
            return failure.getClass().getSimpleName();
        }
        int newline = message.indexOf('\n');
        return newline < 0 ? message : message.substring(0, newline);
    }
}
