/*
 * Simplifies serialized item predicate JSON: an object whose only member is a string "items"
 * becomes that bare string, while any other input, null included, is returned as is.
 */
package net.galvalor.brecher_trainers.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class CobblemonItemPredicateJsonCompat {
	private CobblemonItemPredicateJsonCompat() {
	}

	public static JsonElement normalizeSerializedPredicate(JsonElement encoded) {
		if (encoded == null || !encoded.isJsonObject()) {
			return encoded;
		}

		JsonObject object = encoded.getAsJsonObject();
		JsonElement items = object.get("items");
		// For example, {"items":"x"} becomes "x", but {"items":"x","count":1} stays whole.
		if (object.size() == 1 && items != null && items.isJsonPrimitive() && items.getAsJsonPrimitive().isString()) {
			return items.deepCopy();
		}

		return encoded;
	}
}
