/*
 * Holds the loaded guide book as one volatile snapshot of categories plus their pages flattened in
 * category order, shared through a single instance. setCategories builds and publishes a whole new
 * snapshot in one write; readers that need both lists copy the field into a local first so a
 * concurrent reload cannot mix old and new data.
 */
package net.galvalor.brecher_trainers.book;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Immutable guide-book content published atomically during resource reload.
 */
public final class GuideBookContent {

    private static final GuideBookContent INSTANCE = new GuideBookContent();

    private volatile ContentSnapshot snapshot = ContentSnapshot.EMPTY;

    private GuideBookContent() {
    }

    public static GuideBookContent get() {
        return INSTANCE;
    }

    public void setCategories(List<GuideBookCategory> categories) {
        // Copied first so later changes to the caller's list cannot reach the published snapshot.
        List<GuideBookCategory> categorySnapshot = List.copyOf(categories);
        List<GuideBookPage> flattenedPages = categorySnapshot.stream()
                .flatMap(category -> category.pages().stream())
                .toList();
        // Single volatile write: readers see either the old or the new snapshot, never half of
        // one.
        snapshot = new ContentSnapshot(categorySnapshot, flattenedPages);
    }

    public List<GuideBookCategory> getCategories() {
        return snapshot.categories();
    }

    public List<GuideBookPage> getAllPages() {
        return snapshot.flattenedPages();
    }

    public int getTotalPages() {
        return snapshot.flattenedPages().size();
    }

    public Optional<GuideBookPage> getPage(int index) {
        List<GuideBookPage> pages = snapshot.flattenedPages();
        if (index >= 0 && index < pages.size()) {
            return Optional.of(pages.get(index));
        }
        return Optional.empty();
    }

    public Optional<GuideBookCategory> getCategoryForPage(int pageIndex) {
        ContentSnapshot current = snapshot;
        if (pageIndex < 0 || pageIndex >= current.flattenedPages().size()) {
            return Optional.empty();
        }

        // Walks cumulative page counts; with categories of 3 and 2 pages, index 4 misses the first
        // end of 3 and falls in the second, which ends at 5.
        int currentIndex = 0;
        for (var category : current.categories()) {
            int categoryEnd = currentIndex + category.pageCount();
            if (pageIndex < categoryEnd) {
                return Optional.of(category);
            }
            currentIndex = categoryEnd;
        }
        return Optional.empty();
        }

    /**
     * Returns the flattened index of the category's first page, or -1 if no category has that ID;
     * for categories of 3 and 2 pages, the second starts at 3.
     */
    public int getPageIndexForCategory(String categoryId) {
        List<GuideBookCategory> categories = snapshot.categories();
        int currentIndex = 0;
        for (GuideBookCategory category : categories) {
            if (category.id().equals(categoryId)) {
                return currentIndex;
            }
            currentIndex += category.pageCount();
        }
        return -1;
    }

    public Optional<GuideBookCategory> getCategory(String id) {
        return snapshot.categories().stream()
                .filter(c -> c.id().equals(id))
                .findFirst();
    }

    /**
     * Resolves a table-of-contents page's category references against a pinned
     * content snapshot. Blank, missing and duplicate IDs are omitted.
     */
    public List<GuideBookCategory> resolveCategories(List<String> categoryIds) {
        ContentSnapshot current = snapshot;
        // An empty request means every category.
        if (categoryIds.isEmpty()) {
            return current.categories();
        }

        // If two categories share an ID, the first one wins.
        Map<String, GuideBookCategory> byId = current.categories().stream()
                .collect(Collectors.toMap(
                        GuideBookCategory::id,
                        Function.identity(),
                        (first, ignored) -> first
                ));
        // Keeps the requested order, drops repeated IDs and any ID without a matching category.
        return categoryIds.stream()
                .distinct()
                .map(byId::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Categories without pages alone do not count as content.
     */
    public boolean hasContent() {
        return !snapshot.flattenedPages().isEmpty();
    }

    public void clear() {
        snapshot = ContentSnapshot.EMPTY;
    }

    private record ContentSnapshot(List<GuideBookCategory> categories,
                                   List<GuideBookPage> flattenedPages) {

        private static final ContentSnapshot EMPTY = new ContentSnapshot(List.of(), List.of());
    }
}
