/*
 * Describes a page that shows a list of items with optional title and description keys, registered
 * under its type string for the shared page codec.
 */
package net.galvalor.brecher_trainers.book;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * Item showcase page.
 * <p>
 * Shows one or more items with an optional description.
 */
public record ItemShowcasePageData(
        String titleKey,
        List<String> items,
        String descriptionKey
) implements GuideBookPage {

    public static final String TYPE = "item_showcase";

    /**
     * The items list is required; title and description default to an empty string when missing.
     */
    public static final Codec<ItemShowcasePageData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("title", "")
                    .forGetter(ItemShowcasePageData::titleKey),
            Codec.STRING.listOf().fieldOf("items")
                    .forGetter(ItemShowcasePageData::items),
            Codec.STRING.optionalFieldOf("description", "")
                    .forGetter(ItemShowcasePageData::descriptionKey)
    ).apply(instance, ItemShowcasePageData::new));

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Must run before page JSON using this type is decoded, otherwise such pages decode as
     * unknown.
     */
    public static void register() {
        GuideBookPage.registerPageType(TYPE, CODEC);
    }
}
