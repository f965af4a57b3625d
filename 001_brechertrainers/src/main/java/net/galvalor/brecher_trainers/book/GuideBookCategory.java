package net.galvalor.brecher_trainers.book;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * A category containing multiple pages.
 * <p>
 * Example JSON:
 * <pre>
 * {
 *   "id": "getting_started",
 *   "name": "book.brecher_trainers.category.getting_started",
 *   "icon": "minecraft:grass_block",
 *   "pages": [...]
 * }
 * </pre>
 */
public record GuideBookCategory(
        String id,
        String nameKey,
        String iconItem,
        List<GuideBookPage> pages
) {

    /**
     * The copy makes pages unmodifiable. List.copyOf throws on a null list or null elements.
     */
    public GuideBookCategory {
        pages = List.copyOf(pages);
    }

    /**
     * Categories without an icon get "minecraft:book". A failed page decode can still leave a
     * partial list, which the loader keeps.
     */
    public static final Codec<GuideBookCategory> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id")
                    .forGetter(GuideBookCategory::id),
            Codec.STRING.fieldOf("name")
                    .forGetter(GuideBookCategory::nameKey),
            Codec.STRING.optionalFieldOf("icon", "minecraft:book")
                    .forGetter(GuideBookCategory::iconItem),
            GuideBookPage.CODEC.listOf().fieldOf("pages")
                    .forGetter(GuideBookCategory::pages)
    ).apply(instance, GuideBookCategory::new));

    /**
     * Gets the number of pages in this category.
     */
    public int pageCount() {
        return pages.size();
    }
}
