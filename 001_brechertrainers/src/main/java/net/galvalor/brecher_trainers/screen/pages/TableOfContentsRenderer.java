/*
 * Draws a clickable list of guide-book categories under a page title and lets the mouse or
 * keyboard jump to one of them. The category list is looked up again on every render, narration
 * and key press, so it follows the current content registry. Each render rebuilds the hit boxes
 * that mouseClicked later tests, so clicks only reach entries drawn in the latest frame. A
 * selected index, kept per page object, is highlighted like a hovered entry and is reset when a
 * different page is shown or resetTransientState is called.
 */
package net.galvalor.brecher_trainers.screen.pages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_trainers.book.GuideBookCategory;
import net.galvalor.brecher_trainers.book.GuideBookContent;
import net.galvalor.brecher_trainers.book.TableOfContentsPageData;
import net.galvalor.brecher_trainers.screen.GuideBookScreen;
import org.lwjgl.glfw.GLFW;

/**
 * Interactive lined contents page. The list is resolved from the content registry at render time.
 */
public class TableOfContentsRenderer implements IGuideBookPageRenderer<TableOfContentsPageData> {

    private static final int TITLE_COLOR = 0x000000;
    private static final int ENTRY_COLOR = 0x000088;
    private static final int ENTRY_HOVER_COLOR = 0x0000FF;
    private static final int LINE_HEIGHT = 10;

    /**
     * Cleared and refilled on each render in drawing order, so a bounds index is also the category
     * index.
     */
    private final List<EntryBounds> entryBounds = new ArrayList<>();
    private TableOfContentsPageData activePage;
    /**
     * Index into the resolved category list; it is re-clamped before use because the list can
     * shrink between calls.
     */
    private int selectedIndex;

    @Override
    public void render(TableOfContentsPageData page, GuiGraphics graphics, Font font, int x, int y,
                       int availableWidth, int availableHeight, int mouseX, int mouseY, float partialTick) {
        entryBounds.clear();
        int currentY = y;

        currentY = GuideBookRenderUtils.renderTitle(graphics, font, Component.translatable(page.titleKey()),
                x, currentY, availableWidth, TITLE_COLOR);

        List<GuideBookCategory> categories = GuideBookContent.get().resolveCategories(page.categoryIds());
        activate(page);
        // Pulls the selection back if categories were removed; with an empty list Math.max(0, -1)
        // keeps it at 0.
        selectedIndex = Math.min(selectedIndex, Math.max(0, categories.size() - 1));
        for (int index = 0; index < categories.size(); index++) {
            GuideBookCategory category = categories.get(index);
            // Stops once the next row would pass the bottom edge; later categories are neither
            // drawn nor clickable.
            if (currentY + LINE_HEIGHT > y + availableHeight) {
                break;
            }

            String displayName = GuideBookRenderUtils.fitString(font,
                    Component.translatable(category.nameKey()).getString(), availableWidth);
            int entryWidth = font.width(displayName);
            // The hover area spans only the fitted text width, not the whole page width.
            boolean isHovered = mouseX >= x && mouseX < x + entryWidth
                    && mouseY >= currentY && mouseY < currentY + LINE_HEIGHT;
            boolean isSelected = index == selectedIndex;
            int color = isHovered || isSelected ? ENTRY_HOVER_COLOR : ENTRY_COLOR;
            graphics.drawString(font, displayName, x, currentY, color, false);
            if (isHovered || isSelected) {
                // One-pixel underline placed just below the glyph row, in the highlight color.
                graphics.fill(x, currentY + font.lineHeight, x + entryWidth, currentY + font.lineHeight + 1, color);
            }
            entryBounds.add(new EntryBounds(x, currentY, entryWidth, LINE_HEIGHT, category.id()));
            currentY += LINE_HEIGHT;
        }
    }

    @Override
    public boolean mouseClicked(TableOfContentsPageData page, GuideBookScreen screen,
                                double mouseX, double mouseY, int button) {
        // Only button 0, the left button in GLFW numbering, selects an entry.
        if (button != 0) {
            return false;
        }
        for (int index = 0; index < entryBounds.size(); index++) {
            EntryBounds bounds = entryBounds.get(index);
            if (mouseX >= bounds.x && mouseX < bounds.x + bounds.width
                    && mouseY >= bounds.y && mouseY < bounds.y + bounds.height) {
                // Valid as a category index because bounds were added in the same order as the
                // categories.
                selectedIndex = index;
                screen.jumpToCategory(bounds.categoryId);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getPageType() {
        return "table_of_contents";
    }

    @Override
    public Component getNarration(TableOfContentsPageData page) {
        activate(page);
        List<GuideBookCategory> categories = GuideBookContent.get().resolveCategories(page.categoryIds());
        // Narrates the title plus the selected category's name, or an empty-contents message when
        // nothing resolves.
        Component selection = categories.isEmpty()
                ? Component.translatable("gui.brecher_trainers.guide_book.contents_empty")
                : Component.translatable("gui.brecher_trainers.guide_book.contents_selection",
                Component.translatable(categories.get(clampSelection(categories.size())).nameKey()));
        return net.minecraft.network.chat.CommonComponents.joinForNarration(
                Component.translatable(page.titleKey()), selection);
    }

    @Override
    public boolean keyPressed(TableOfContentsPageData page, GuideBookScreen screen,
                              int keyCode, int scanCode, int modifiers) {
        activate(page);
        List<GuideBookCategory> categories = GuideBookContent.get().resolveCategories(page.categoryIds());
        if (categories.isEmpty()) {
            return false;
        }
        // Clamps a stale selection left from a longer list before stepping from it.
        clampSelection(categories.size());
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            selectedIndex = (selectedIndex + 1) % categories.size();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            // Wraps around: with 3 categories, UP from 0 gives (0 - 1 + 3) % 3 = 2, and DOWN from
            // 2 gives 0.
            selectedIndex = (selectedIndex - 1 + categories.size()) % categories.size();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
                || keyCode == GLFW.GLFW_KEY_SPACE) {
            screen.jumpToCategory(categories.get(selectedIndex).id());
            return true;
        }
        return false;
    }

    @Override
    public void resetTransientState() {
        activePage = null;
        selectedIndex = 0;
    }

    private void activate(TableOfContentsPageData page) {
        // Reference comparison, so any other page object, even one with equal data, restarts the
        // selection at the first entry.
        if (activePage != page) {
            activePage = page;
            selectedIndex = 0;
        }
    }

    private int clampSelection(int categoryCount) {
        // For a count of 0, Math.min gives -1 and Math.max lifts it to 0, so the result is never
        // negative.
        selectedIndex = Math.max(0, Math.min(selectedIndex, categoryCount - 1));
        return selectedIndex;
    }

    private record EntryBounds(int x, int y, int width, int height, String categoryId) {}
}
