/*
 * Describes the plain page type: a translation key for the body and an optional title key.
 */
package net.galvalor.brecher_trainers.book;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Text page.
 * <p>
 * Shows a title and body text.
 */
public record TextPageData(
        String titleKey,
        String bodyKey
) implements GuideBookPage {

    public static final String TYPE = "text";

    /**
     * Body is required; a missing title decodes as an empty string.
     */
    public static final Codec<TextPageData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("title", "")
                    .forGetter(TextPageData::titleKey),
            Codec.STRING.fieldOf("body")
                    .forGetter(TextPageData::bodyKey)
    ).apply(instance, TextPageData::new));

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Adds the codec to the shared registry under "text"; a later registration of the same type
     * replaces it.
     */
    public static void register() {
        GuideBookPage.registerPageType(TYPE, CODEC);
    }
}
