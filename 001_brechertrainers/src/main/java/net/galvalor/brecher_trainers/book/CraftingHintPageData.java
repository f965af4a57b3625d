/*
 * Describes a page showing one result item and its ingredient list, decoded from JSON and
 * registered under its type string for the shared page codec's dispatch.
 */
package net.galvalor.brecher_trainers.book;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * Crafting hint page.
 * <p>
 * Shows a crafting result together with the ingredients needed for it.
 */
public record CraftingHintPageData(
        String titleKey,
        String resultItem,
        List<String> ingredients,
        String descriptionKey
) implements GuideBookPage {

    /**
     * Key in the page type registry and value returned by getType; the shared page codec writes it
     * back as the "type" field when encoding.
     */
    public static final String TYPE = "crafting_hint";

    /**
     * Result and ingredients are required; title and description fall back to an empty string when
     * absent.
     */
    public static final Codec<CraftingHintPageData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("title", "")
                    .forGetter(CraftingHintPageData::titleKey),
            Codec.STRING.fieldOf("result")
                    .forGetter(CraftingHintPageData::resultItem),
            Codec.STRING.listOf().fieldOf("ingredients")
                    .forGetter(CraftingHintPageData::ingredients),
            Codec.STRING.optionalFieldOf("description", "")
                    .forGetter(CraftingHintPageData::descriptionKey)
    ).apply(instance, CraftingHintPageData::new));

    @Override
    public String getType() {
        return TYPE;
    }

    public static void register() {
        GuideBookPage.registerPageType(TYPE, CODEC);
    }
}
