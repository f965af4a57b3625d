/*
 * Describes a table of contents page that names categories to list, registered under its type
 * string for the shared page codec.
 */
package net.galvalor.brecher_trainers.book;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * Table of contents page.
 * <p>
 * Lists the referenced categories; an empty list stands for all categories.
 */
public record TableOfContentsPageData(
        String titleKey,
        List<String> categoryIds
) implements GuideBookPage {

    public static final String TYPE = "table_of_contents";

    /**
     * Both fields are optional: the title falls back to a translation key, and a missing
     * categories list becomes empty, which resolveCategories treats as every category.
     */
    public static final Codec<TableOfContentsPageData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("title", "book.brecher_trainers.toc.title")
                    .forGetter(TableOfContentsPageData::titleKey),
            Codec.STRING.listOf().optionalFieldOf("categories", List.of())
                    .forGetter(TableOfContentsPageData::categoryIds)
    ).apply(instance, TableOfContentsPageData::new));

    @Override
    public String getType() {
        return TYPE;
    }

    public static void register() {
        GuideBookPage.registerPageType(TYPE, CODEC);
    }
}
