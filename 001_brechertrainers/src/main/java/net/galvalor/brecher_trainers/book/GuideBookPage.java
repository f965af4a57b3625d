package net.galvalor.brecher_trainers.book;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.Map;

/**
 * Base structure for guide book pages.
 * <p>
 * Pages define the content shown in the guide book. Each page has a type
 * ({@code text}, {@code image}, {@code item_showcase}, {@code table_of_contents},
 * or {@code crafting_hint}) that the codec dispatches on. Titles and body text
 * reference Minecraft translation keys so content can be localized.
 *
 * <p>The dispatch works off a mutable {@link #TYPE_CODECS} registry, and
 * {@link #CODEC} consults that registry at decode/encode time, so new page
 * types can be added through {@link #registerPageType} without editing this
 * class. Register the codec before the referencing JSON is decoded.
 */
public interface GuideBookPage {

    /**
     * Gets the type identifier for this page.
     */
    String getType();

    /**
     * Base codec for all pages.
     * Uses the "type" field to determine which page type to parse into.
     */
    Codec<GuideBookPage> CODEC = new Codec<GuideBookPage>() {
        @Override
        public <T> DataResult<Pair<GuideBookPage, T>> decode(
                DynamicOps<T> ops, T input) {

            return ops.getMap(input).flatMap(map -> {
                // A null lookup means the map has no "type" key.
                T typeValue = map.get("type");
                if (typeValue == null) {
                    return DataResult.error(() -> "Missing 'type' field in page");
                }

                // A "type" that is not a string fails the decode here.
                return ops.getStringValue(typeValue).flatMap(type -> {
                    Codec<? extends GuideBookPage> codec = TYPE_CODECS.get(type);
                    if (codec == null) {
                        // Keep the unsupported type so it can be reported.
                        return DataResult.success(Pair.of(new UnknownPage(type), input));
                    }
                    // The whole map, including "type", goes to the type codec; record codecs
                    // ignore keys they do not read.
                    return codec.decode(ops, input).map(pair ->
                            Pair.of(pair.getFirst(), pair.getSecond()));
                });
            });
        }

        @Override
        public <T> DataResult<T> encode(GuideBookPage input, DynamicOps<T> ops, T prefix) {
            String type = input.getType();
            // The cast holds only if each page's getType returns the key its own codec was
            // registered under.
            @SuppressWarnings("unchecked")
            Codec<GuideBookPage> codec = (Codec<GuideBookPage>) TYPE_CODECS.get(type);
            if (codec == null) {
                // This also applies to UnknownPage, whose type has no codec.
                return DataResult.error(() -> "No codec for type: " + type);
            }
            return codec.encode(input, ops, prefix).flatMap(encoded ->
                    ops.mergeToMap(encoded, ops.createString("type"), ops.createString(type)));
        }
    };

    // Registry of page type codecs
    Map<String, Codec<? extends GuideBookPage>> TYPE_CODECS = new HashMap<>();

    /**
     * Register a page type codec.
     */
    static void registerPageType(String type, Codec<? extends GuideBookPage> codec) {
        // Replaces any codec already registered under the same type.
        TYPE_CODECS.put(type, codec);
    }

    /**
     * Register all built-in page types.
     * Called when the guide book loader is constructed.
     */
    static void registerBuiltInTypes() {
        TextPageData.register();
        ItemShowcasePageData.register();
        CraftingHintPageData.register();
        TableOfContentsPageData.register();
        ImagePageData.register();
    }

    /**
     * Checks if a page type is registered.
     */
    static boolean isTypeRegistered(String type) {
        return TYPE_CODECS.containsKey(type);
    }

    /**
     * Placeholder for unknown page types.
     */
    record UnknownPage(String type) implements GuideBookPage {
        @Override
        public String getType() {
            return type;
        }
    }
}
