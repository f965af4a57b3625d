/*
 * Draws a text page as an optional title followed by word-wrapped body text in a window of lines
 * that scrolls. Render works out how many lines fit and stores the largest allowed first line; the
 * mouse-wheel and arrow-key handlers only move the window within that stored limit. Scroll state
 * belongs to one page object at a time and starts again at the top when a different page arrives
 * or resetTransientState runs.
 */
package net.galvalor.brecher_trainers.screen.pages;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.galvalor.brecher_trainers.book.TextPageData;
import net.galvalor.brecher_trainers.screen.GuideBookScreen;

/**
 * Renderer for text pages.
 * 
 * Supports word wrapping and mouse wheel scrolling for long content.
 */
public class TextPageRenderer implements IGuideBookPageRenderer<TextPageData> {

    private static final int TITLE_COLOR = 0x000000;
    private static final int BODY_COLOR = 0x000000;
    private static final int LINE_HEIGHT = 9;
    private static final int SCROLL_STEP = 3;

    private TextPageData activePage;
    /**
     * Index of the first wrapped body line drawn at the top of the body area.
     */
    private int firstVisibleLine;
    /**
     * Set only during render, so scrolling does nothing until the current page has been drawn at
     * least once.
     */
    private int maxFirstVisibleLine;

    @Override
    public void render(TextPageData page, GuiGraphics graphics, Font font,
                       int x, int y, int availableWidth, int availableHeight,
                       int mouseX, int mouseY, float partialTick) {
        int currentY = y;

        // Render title if present
        if (!page.titleKey().isEmpty()) {
            currentY = GuideBookRenderUtils.renderTitle(graphics, font,
                    Component.translatable(page.titleKey()), x, currentY, availableWidth, TITLE_COLOR);
        }

        // Render body with word wrap
        if (!page.bodyKey().isEmpty()) {
            // Only pages with a body bind the scroll state; a title-only page leaves it untouched.
            activate(page);
            Component body = Component.translatable(page.bodyKey());
            List<FormattedCharSequence> lines = font.split(body, availableWidth);
            // Rows left below the title, at least 1. For example, availableHeight 100 with a
            // 20-pixel title gives 80 / 9 = 8 rows.
            int availableLines = Math.max(1, (availableHeight - (currentY - y)) / LINE_HEIGHT);
            boolean scrollable = lines.size() > availableLines;
            // When the text overflows, the bottom row is kept for the hint; with 8 rows and 20
            // lines, 7 are drawn and the first line can range from 0 to 13.
            int renderedLines = scrollable ? Math.max(1, availableLines - 1) : availableLines;
            this.maxFirstVisibleLine = Math.max(0, lines.size() - renderedLines);
            // Pulls the window back if the text now wraps into fewer lines, for example after the
            // width changed.
            firstVisibleLine = Math.min(firstVisibleLine, maxFirstVisibleLine);
            int lastLine = Math.min(lines.size(), firstVisibleLine + renderedLines);

            for (int i = firstVisibleLine; i < lastLine; i++) {
                graphics.drawString(font, lines.get(i), x, currentY, BODY_COLOR, false);
                currentY += LINE_HEIGHT;
            }
            if (scrollable) {
                Component hint = Component.translatable("gui.brecher_trainers.guide_book.scroll_hint");
                int hintX = x + Math.max(0, (availableWidth - font.width(hint)) / 2);
                // Centered in the reserved bottom row in gray, clamped to the left edge when the
                // hint is wider than the page.
                graphics.drawString(font, hint, hintX, y + availableHeight - LINE_HEIGHT, 0x666666, false);
            }
        }
    }

    @Override
    public boolean mouseScrolled(TextPageData page, double mouseX, double mouseY, double scrollY) {
        activate(page);
        // A negative wheel value moves down by three lines and a positive one moves up, both
        // clamped to the valid range; it returns false at either end so the event can pass on.
        if (scrollY < 0 && firstVisibleLine < maxFirstVisibleLine) {
            firstVisibleLine = Math.min(maxFirstVisibleLine, firstVisibleLine + SCROLL_STEP);
            return true;
        }
        if (scrollY > 0 && firstVisibleLine > 0) {
            firstVisibleLine = Math.max(0, firstVisibleLine - SCROLL_STEP);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(TextPageData page, net.galvalor.brecher_trainers.screen.GuideBookScreen screen,
                              int keyCode, int scanCode, int modifiers) {
        activate(page);
        // The arrow keys step a single line and report unhandled at the ends.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN && firstVisibleLine < maxFirstVisibleLine) {
            firstVisibleLine++;
            return true;
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP && firstVisibleLine > 0) {
            firstVisibleLine--;
            return true;
        }
        return false;
    }

    @Override
    public Component getNarration(TextPageData page) {
        // Without a title only the body is narrated; otherwise title and body are joined.
        if (page.titleKey().isEmpty()) {
            return Component.translatable(page.bodyKey());
        }
        return CommonComponents.joinForNarration(
                Component.translatable(page.titleKey()),
                Component.translatable(page.bodyKey())
        );
    }

    private void activate(TextPageData page) {
        if (activePage != page) {
            activePage = page;
            firstVisibleLine = 0;
            maxFirstVisibleLine = 0;
        }
    }

    @Override
    public void resetTransientState() {
        activePage = null;
        firstVisibleLine = 0;
        maxFirstVisibleLine = 0;
    }

    @Override
    public String getPageType() {
        return "text";
    }
}
