/*
 * Builds one shared Gson lazily, on the first call to get, and returns that same instance on every
 * later call. It starts from the RCT gson builder and adds serializers for held items and text.
 * Because both adapters are registered only as JsonSerializer, reading JSON, such as fromJson in
 * RctTeamFactory, still uses the builder's own handling for these types.
 */
package net.galvalor.brecher_trainers.impl.rct;

import com.gitlab.srcmc.rctapi.api.models.HeldItemsModel;
import com.gitlab.srcmc.rctapi.api.util.Text;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Shared gson for RCT models: the RCT gson builder plus serializers for {@code HeldItemsModel}
 * (null, single id or array) and {@code Text} (literal or translatable string).
 */
public final class RctGson {

    // Built lazily once and reused.
    private static volatile Gson rctGson;

    private RctGson() {}

    /**
     * Double-checked locking: the volatile field is copied into a local so the fast path reads it
     * only once after creation.
     */
    public static Gson get() {
        var result = rctGson;
        if (result == null) {
            synchronized (RctGson.class) {
                // Re-read under the lock, because another thread may have built the instance while
                // this one waited.
                if ((result = rctGson) == null) {
                    rctGson = result = ModCommon.RCT.gsonBuilder()
                        .registerTypeAdapter(HeldItemsModel.class, (JsonSerializer<HeldItemsModel>) RctGson::serializeHeldItems)
                        .registerTypeAdapter(Text.class, (JsonSerializer<Text>) RctGson::serializeText)
                        .create();
                }
            }
        }

        return result;
    }

    /**
     * The output shape follows the id count: zero ids give JSON null, one id gives a bare string,
     * and two or more give an array in the original order.
     */
    private static JsonElement serializeHeldItems(HeldItemsModel src, Type type,
                                                   JsonSerializationContext ctx) {
        final var ids = src.getItemIds();

        if (ids.length == 0) {
            return JsonNull.INSTANCE;
        }

        if (ids.length == 1) {
            return new JsonPrimitive(ids[0]);
        }

        final var array = new JsonArray();
        for (final var id : ids) array.add(id);
        return array;
    }

    /**
     * A literal takes precedence over a translatable key when both are set; if neither is set, the
     * result is JSON null.
     */
    private static JsonElement serializeText(Text src, Type type, JsonSerializationContext ctx) {
        if (src.getLiteral() != null) {
            return new JsonPrimitive(src.getLiteral());
        }
        if (src.getTranslatable() != null) {
            return new JsonPrimitive(src.getTranslatable());
        }
        return JsonNull.INSTANCE;
    }
}
