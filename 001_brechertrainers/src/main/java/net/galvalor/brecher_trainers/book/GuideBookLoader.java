/*
 * Loads guide book categories from the JSON files a resource reload finds under "books", decodes
 * each one with the category codec, checks it, and publishes the accepted set to the shared
 * GuideBookContent. apply walks the files in sorted key order and drops any category that fails to
 * parse, fails validation or reuses an ID already taken. It then sorts the survivors by category
 * ID and checks table-of-contents references across them. validateCategory and validatePage stop
 * at the first problem, so each rejected category logs exactly one reason.
 */
package net.galvalor.brecher_trainers.book;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public class GuideBookLoader extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().create();

    public GuideBookLoader() {
        super(GSON, "books");
        // Register built-in page types
        GuideBookPage.registerBuiltInTypes();
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager resourceManager, ProfilerFiller profiler) {
        List<GuideBookCategory> categories = new ArrayList<>();
        Set<String> categoryIds = new HashSet<>();
        int errorCount = 0;

        // Sorting by resource key makes duplicate handling deterministic: if a:x and b:y both
        // declare ID "intro", a:x is kept and b:y is dropped, whatever order the map gave them in.
        List<Map.Entry<ResourceLocation, JsonElement>> entries =
            resources.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList();
        for (Map.Entry<ResourceLocation, JsonElement> entry : entries) {
            ResourceLocation id = entry.getKey();

            try {
                DataResult<GuideBookCategory> result = GuideBookCategory.CODEC.parse(JsonOps.INSTANCE, entry.getValue());

                // resultOrPartial still yields a value when the codec reports an error but could
                // build a partial result. Such a category counts as an error below and can still
                // be accepted if it passes validation.
                Optional<GuideBookCategory> category = result.resultOrPartial(e -> {
                    LOGGER.warn("Failed to parse book category {}: {}", id, e);
                });

                if (result.error().isPresent()) {
                    errorCount++;
                }

                if (category.isPresent()) {
                    GuideBookCategory categoryValue = category.get();
                    Optional<String> validationError = validateCategory(categoryValue);
                    if (validationError.isPresent()) {
                        LOGGER.warn("Ignoring invalid book category {}: {}", id, validationError.get());
                        errorCount++;
                        continue;
                    }

                    // Set.add returns false when the ID is already present, so only the first
                    // category with a given ID gets through.
                    if (!categoryIds.add(categoryValue.id())) {
                        LOGGER.warn("Ignoring duplicate book category ID '{}' from {}", categoryValue.id(), id);
                        errorCount++;
                        continue;
                    }

                    // Warn about page types that are not registered
                    for (GuideBookPage page : categoryValue.pages()) {
                        // Pages of an unregistered type do not reject the category; they are only
                        // warned about here.
                        if (page instanceof GuideBookPage.UnknownPage unknownPage) {
                            LOGGER.warn("Unknown page type '{}' in category '{}', page will display as error",
                                unknownPage.type(), categoryValue.id());
                        }
                    }

                    categories.add(categoryValue);
                    LOGGER.debug("Loaded book category: {} with {} pages", categoryValue.id(), categoryValue.pageCount());
                }
            } catch (Exception e) {
                LOGGER.error("Exception loading book category {}: {}", id, e.getMessage());
                errorCount++;
            }
        }

        // Display order follows category IDs, not file names.
        categories.sort(Comparator.comparing(GuideBookCategory::id));
        warnAboutInvalidTableOfContentsReferences(categories);

        // The old content is kept only when there were files, none were accepted and at least one
        // error was counted. For example, 3 files that all fail give errorCount 3 and an empty
        // list, so apply returns. A reload that finds no files at all publishes an empty list.
        if (!resources.isEmpty() && categories.isEmpty() && errorCount > 0) {
            LOGGER.error("Guide book reload produced no valid categories; retaining previous content");
            return;
        }

        GuideBookContent.get().setCategories(categories);
        int totalPages = categories.stream().mapToInt(GuideBookCategory::pageCount).sum();
        LOGGER.info("Loaded {} book categories with {} total pages ({} errors)",
            categories.size(), totalPages, errorCount);
    }

    /**
     * Checks run in a fixed order and return the first failure. A page failure is prefixed with
     * its zero-based index, so a bad third page reads "page 2: ...".
     */
    private static Optional<String> validateCategory(GuideBookCategory category) {
        if (category.id().isBlank()) return Optional.of("category ID is blank");
        if (category.nameKey().isBlank()) return Optional.of("category name translation key is blank");
        // tryParse returns null only for malformed IDs; the check is syntax only, not whether such
        // an item exists.
        if (ResourceLocation.tryParse(category.iconItem()) == null) {
            return Optional.of("invalid category icon item ID '" + category.iconItem() + "'");
        }
        if (category.pages().isEmpty()) return Optional.of("category has no pages");
        for (int i = 0; i < category.pages().size(); i++) {
            Optional<String> pageError = validatePage(category.pages().get(i));
            if (pageError.isPresent()) return Optional.of("page " + i + ": " + pageError.get());
        }
        return Optional.empty();
    }

    /**
     * Only the page types listed here are checked; every other page type, including unknown pages,
     * passes.
     */
    private static Optional<String> validatePage(GuideBookPage page) {
        if (page instanceof TextPageData text && text.bodyKey().isBlank()) {
            return Optional.of("text body translation key is blank");
        }
        if (page instanceof ImagePageData image && ResourceLocation.tryParse(image.imageResource()) == null) {
            return Optional.of("invalid image resource '" + image.imageResource() + "'");
        }
        if (page instanceof ItemShowcasePageData showcase) {
            if (showcase.items().isEmpty()) return Optional.of("item showcase is empty");
            return firstInvalidResourceLocation(showcase.items(), "item");
        }
        if (page instanceof CraftingHintPageData crafting) {
            if (ResourceLocation.tryParse(crafting.resultItem()) == null) {
                return Optional.of("invalid crafting result item ID '" + crafting.resultItem() + "'");
            }
            if (crafting.ingredients().isEmpty()) return Optional.of("crafting hint has no ingredients");
            return firstInvalidResourceLocation(crafting.ingredients(), "ingredient");
        }
        // A blank ID rejects the category here. Missing or repeated IDs are only warned about
        // later, once all categories are known.
        if (page instanceof TableOfContentsPageData contents
            && contents.categoryIds().stream().anyMatch(String::isBlank)) {
            return Optional.of("table of contents contains a blank category ID");
        }
        return Optional.empty();
    }

    /**
     * Reports the first value that does not parse as a resource location, labelled with its role,
     * or empty when every value parses.
     */
    private static Optional<String> firstInvalidResourceLocation(List<String> values, String label) {
        return values.stream()
            .filter(value -> ResourceLocation.tryParse(value) == null)
            .findFirst()
            .map(value -> "invalid " + label + " ID '" + value + "'");
    }

    /**
     * Runs over the accepted categories only, so a reference to a category that was rejected is
     * reported as missing. The seen set is per page: a missing ID is warned on every occurrence,
     * while a repeat is only flagged for IDs that exist.
     */
    private static void warnAboutInvalidTableOfContentsReferences(List<GuideBookCategory> categories) {
        Set<String> categoryIds = categories.stream()
            .map(GuideBookCategory::id)
            .collect(Collectors.toSet());
        for (GuideBookCategory category : categories) {
            for (GuideBookPage page : category.pages()) {
                if (!(page instanceof TableOfContentsPageData contents)) continue;
                Set<String> seen = new HashSet<>();
                for (String categoryId : contents.categoryIds()) {
                    if (!categoryIds.contains(categoryId)) {
                        LOGGER.warn("Table of contents in category '{}' references missing category '{}'",
                            category.id(), categoryId);
                    } else if (!seen.add(categoryId)) {
                        LOGGER.warn("Table of contents in category '{}' repeats category '{}'",
                            category.id(), categoryId);
                    }
                }
            }
        }
    }
}
