package net.galvalor.brecher_trainers.screen.pages;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_trainers.book.GuideBookPage;
import net.galvalor.brecher_trainers.screen.GuideBookScreen;

/**
 * Interface for rendering different page types in the guide book.
 */
public interface IGuideBookPageRenderer<T extends GuideBookPage> {

    /**
     * Draws the page inside the rectangle at (x, y) with the given width and height. The shown
     * renderers stop drawing content that would cross y + height.
     */
    void render(T page, GuiGraphics graphics, Font font,
               int x, int y, int width, int height,
               int mouseX, int mouseY, float partialTick);

    /**
     * Handle mouse clicks. Returns true if event consumed.
     */
    default boolean mouseClicked(T page, GuideBookScreen screen, double mouseX, double mouseY, int button) {
        // The default handlers return false, leaving the event unconsumed.
        return false;
    }

    /**
     * Handle mouse scroll. Returns true if event consumed.
     */
    default boolean mouseScrolled(T page, double mouseX, double mouseY, double delta) {
        return false;
    }

    /**
     * Handle key presses.
     * @return true if the event was consumed
     */
    default boolean keyPressed(T page, GuideBookScreen screen, int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /**
     * Get narration text for accessibility.
     */
    default Component getNarration(T page) {
        return Component.empty();
    }

    /**
     * Render tooltip when item is hovered (called after all content rendered).
     */
    default void renderTooltip(T page, GuideBookScreen screen,
                               GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        // Override for pages that show item tooltips
    }

    /**
     * Reset transient state (like hover tracking) when the screen rebuilds.
     * Override this method if you have state that should be cleared on rebuild.
     */
    default void resetTransientState() {
        // Override for pages that track transient state
    }

    /**
     * Key under which PageRendererRegistry stores this renderer. It must equal the type reported
     * by the pages it renders, since lookup casts on that match.
     */
    String getPageType();
}
