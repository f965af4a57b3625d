package net.galvalor.brecher_trainers.book;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Image page.
 * <p>
 * Shows an image resource with an optional caption.
 */
public record ImagePageData(
        String titleKey,
        String imageResource,
        String captionKey
) implements GuideBookPage {

    public static final String TYPE = "image";

    /**
     * Image is required and must be accepted by tryParse in the loader. Title and caption
     * default to "".
     */
    public static final Codec<ImagePageData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("title", "")
                    .forGetter(ImagePageData::titleKey),
            Codec.STRING.fieldOf("image")
                    .forGetter(ImagePageData::imageResource),
            Codec.STRING.optionalFieldOf("caption", "")
                    .forGetter(ImagePageData::captionKey)
    ).apply(instance, ImagePageData::new));

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Registering again under "image" replaces the earlier codec.
     */
    public static void register() {
        GuideBookPage.registerPageType(TYPE, CODEC);
    }
}
