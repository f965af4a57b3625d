/*
 * Draws a guide book on the vanilla book texture, one page at a time from the shared
 * GuideBookContent, and hands each page's drawing, clicks, keys, scrolling, tooltips and narration
 * to the renderer PageRendererRegistry picks for that page. The only navigation state is
 * currentPage, a 0-based index. It is clamped against the live page count before each frame, on
 * scroll and for narration, because the content is fetched again on every call and may hold fewer
 * pages than when the index was set. The buttons, the keys and the mouse wheel all move pages
 * through pageForward, pageBack or jumpToPage, which play the page-turn sound and refresh button
 * visibility. The page renderer sees each input first, and the screen's own navigation runs only
 * when the renderer declines it.
 */
package net.galvalor.brecher_trainers.screen;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.galvalor.brecher_trainers.book.GuideBookCategory;
import net.galvalor.brecher_trainers.book.GuideBookContent;
import net.galvalor.brecher_trainers.book.GuideBookPage;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.screen.pages.IGuideBookPageRenderer;
import net.galvalor.brecher_trainers.screen.pages.PageRendererRegistry;
import org.lwjgl.glfw.GLFW;

/**
 * Guide Book screen with page-flipping support and multiple page type rendering.
 *
 * <p>Supports various page types with navigation controls.
 * 
 */
@Deprecated(forRemoval = true, since = "3.1.0")
public class GuideBookScreen extends AbstractBrecherScreen {
    
    // =========================================================================
    // CONSTANTS
    // =========================================================================
    
    /** Vanilla book texture */
    private static final ResourceLocation BOOK_TEXTURE = 
        ResourceLocation.withDefaultNamespace("textures/gui/book.png");
    
    // Button sprites for vanilla book
    private static final WidgetSprites FORWARD_BUTTON_SPRITES = new WidgetSprites(
        ResourceLocation.withDefaultNamespace("widget/page_forward"),
        ResourceLocation.withDefaultNamespace("widget/page_forward_highlighted")
    );
    private static final WidgetSprites BACK_BUTTON_SPRITES = new WidgetSprites(
        ResourceLocation.withDefaultNamespace("widget/page_backward"),
        ResourceLocation.withDefaultNamespace("widget/page_backward_highlighted")
    );
    
    // Book texture dimensions
    private static final int TEXTURE_WIDTH = 256;
    private static final int TEXTURE_HEIGHT = 256;
    
    // Book UI dimensions (standard vanilla book size)
    private static final int BOOK_WIDTH = 192;
    /**
     * Both sizes go to the superclass as the GUI size and to blit as the region copied from the
     * texture's top-left corner; BOOK_WIDTH also centres the category header, page number, version
     * line and contents button.
     */
    private static final int BOOK_HEIGHT = 192;
    
    // Page content area (adjusted for vanilla book)
    private static final int PAGE_LEFT_MARGIN = 36;
    private static final int PAGE_TOP_MARGIN = 30;
    private static final int PAGE_WIDTH = 114;
    /**
     * Together these give each page renderer a 114 by 128 area whose top-left corner sits 36 px
     * right of and 30 px below the book's corner.
     */
    private static final int PAGE_HEIGHT = 128;
    
    // Colors for vanilla book text
    private static final int TEXT_COLOR = 0x000000;  // Black text
    private static final int PAGE_NUMBER_COLOR = 0x666666;  // Darker gray for page numbers
    
    // =========================================================================
    // STATE
    // =========================================================================
    
    /** Current page index (0-based) */
    private int currentPage = 0;
    
    // =========================================================================
    // UI COMPONENTS
    // =========================================================================
    
    private ImageButton forwardButton;
    private ImageButton backButton;
    private Button homeButton;
    
    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================
    
    public GuideBookScreen() {
        super(Component.translatable("item.brecher_trainers.guide_book"), BOOK_WIDTH, BOOK_HEIGHT);
        // Called once for each new screen, before init or any rendering uses the registry.
        PageRendererRegistry.resetTransientState();
    }
    
    // =========================================================================
    // INITIALIZATION
    // =========================================================================
    
    @Override
    protected void init() {
        // Every widget position below is taken from leftPos and topPos after this call and after
        // the top clamp, so the clamp has to stay ahead of widget creation.
        super.init();
        
        // Keep the book at least 2px below the top edge
        this.topPos = Math.max(2, this.topPos);
        
        // Position navigation buttons using vanilla book coordinates
        forwardButton = addRenderableWidget(new ImageButton(
            leftPos + 116, topPos + 159, 23, 13,
            FORWARD_BUTTON_SPRITES,
            btn -> pageForward(),
            Component.translatable("gui.brecher_trainers.guide_book.next_page")
        ));
        forwardButton.setTooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.guide_book.next_page")));
        
        backButton = addRenderableWidget(new ImageButton(
            leftPos + 43, topPos + 159, 23, 13,
            BACK_BUTTON_SPRITES,
            btn -> pageBack(),
            Component.translatable("gui.brecher_trainers.guide_book.previous_page")
        ));
        backButton.setTooltip(Tooltip.create(Component.translatable("gui.brecher_trainers.guide_book.previous_page")));
        
        // Home/Contents button (centered at bottom of book)
        homeButton = addRenderableWidget(Button.builder(
            Component.translatable("gui.brecher_trainers.guide_book.contents"),
            btn -> jumpToPage(0))
            .bounds(leftPos + BOOK_WIDTH / 2 - 26, topPos + 177, 52, 14)
            .build());
        
        // Done button (outside book) - ensure it's visible on screen
        int doneButtonY = Math.min(topPos + BOOK_HEIGHT + 4, height - 25);
        // doneButtonY prefers a spot 4 px under the book but is capped 25 px above the window's
        // bottom edge; e.g. height 240 with topPos 24 gives min(220, 215) = 215, so on short
        // windows the button overlaps the book's lower edge instead of leaving the screen.
        addRenderableWidget(Button.builder(
            CommonComponents.GUI_DONE,
            btn -> this.onClose())
            .bounds(width / 2 - 100, doneButtonY, 200, 20)
            .build());
        
        // Initial button state
        updateButtonVisibility();
    }
    
    // =========================================================================
    // RENDERING
    // =========================================================================
    
    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs every frame, so the page index and button visibility follow the current page count
        // even if the content changes while the screen is open.
        synchronizeNavigationState();

        // Draw vanilla book background
        graphics.blit(BOOK_TEXTURE, leftPos, topPos, 0, 0, BOOK_WIDTH, BOOK_HEIGHT);
        
        // Draw page content
        renderPageContent(graphics, mouseX, mouseY, partialTick);
        
        // Category header, page number and version line
        renderPageIndicator(graphics);
    }
    
    private void renderPageContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        GuideBookContent content = GuideBookContent.get();
        
        // With no content at all, only a red message and a grey hint are drawn, and no renderer is
        // consulted.
        if (!content.hasContent()) {
            graphics.drawString(font, Component.translatable("gui.brecher_trainers.guide_book.no_content"),
                leftPos + PAGE_LEFT_MARGIN, topPos + PAGE_TOP_MARGIN, 0xFF0000, false);
            graphics.drawString(font, Component.translatable("gui.brecher_trainers.guide_book.no_content_hint"),
                leftPos + PAGE_LEFT_MARGIN, topPos + PAGE_TOP_MARGIN + 12, 0xAAAAAA, false);
            return;
        }
        
        Optional<GuideBookPage> pageOpt = content.getPage(currentPage);
        // An index with no page behind it leaves the page area blank.
        if (pageOpt.isEmpty()) return;
        
        GuideBookPage page = pageOpt.get();
        // The renderer is looked up from the page itself, so pages of different types on the same
        // screen are drawn by different renderers.
        IGuideBookPageRenderer<GuideBookPage> renderer = PageRendererRegistry.get(page);
        
        // Render with proper page dimensions
        int contentX = leftPos + PAGE_LEFT_MARGIN;
        int contentY = topPos + PAGE_TOP_MARGIN;
        
        renderer.render(page, graphics, font, contentX, contentY, PAGE_WIDTH, PAGE_HEIGHT,
            mouseX, mouseY, partialTick);
    }
    
    private void renderPageIndicator(GuiGraphics graphics) {
        GuideBookContent content = GuideBookContent.get();
        // Without content there is no header, page number or version line, matching the button
        // hiding in synchronizeNavigationState.
        if (!content.hasContent()) return;
        
        // totalPages is at least 1, so totalPages - 1 is never negative; a currentPage of 12 with
        // 10 pages is shown as index 9, and the check below lifts any negative index to 0.
        int totalPages = Math.max(1, content.getTotalPages());
        int safeCurrentPage = Math.min(currentPage, totalPages - 1);
        if (safeCurrentPage < 0) {
            safeCurrentPage = 0;
        }
        
        // Category name above page indicator
        Optional<GuideBookCategory> categoryOpt = content.getCategoryForPage(safeCurrentPage);
        String categoryText = "";
        if (categoryOpt.isPresent()) {
            GuideBookCategory category = categoryOpt.get();
            String categoryName = Component.translatable(category.nameKey()).getString();
            int categoryStart = content.getPageIndexForCategory(category.id());
            // localPage is the 1-based position within the category: a category starting at index
            // 4 with the book on index 6 gives 6 - 4 + 1 = 3, shown e.g. as "Name (3/5)" for a
            // five-page category.
            int localPage = safeCurrentPage - categoryStart + 1;
            int categoryPages = category.pageCount();
            categoryText = categoryName + " (" + localPage + "/" + categoryPages + ")";
        }
        
        if (!categoryText.isEmpty()) {
            // Truncate if too long
            int maxCategoryWidth = 176;
            // Text wider than 176 px is cut so that the cut text plus "..." still fits in 176 px.
            if (font.width(categoryText) > maxCategoryWidth) {
                String ellipsis = "...";
                categoryText = font.plainSubstrByWidth(categoryText, maxCategoryWidth - font.width(ellipsis)) + ellipsis;
            }
            int catWidth = font.width(categoryText);
            // Centred on the book width, not the screen; (192 - 100) / 2 puts a 100 px header 46
            // px in from the book's left edge.
            int catX = leftPos + (BOOK_WIDTH - catWidth) / 2;
            graphics.drawString(font, categoryText, catX, topPos + 16, 0x404040, false);
        }
        
        // Page number (bottom of page)
        String pageText = String.format("%d / %d", safeCurrentPage + 1, totalPages);
        // The displayed number is 1-based, so index 0 of 10 pages reads "1 / 10".
        int textWidth = font.width(pageText);
        int x = leftPos + (BOOK_WIDTH - textWidth) / 2;
        graphics.drawString(font, pageText, x, topPos + 162, PAGE_NUMBER_COLOR, false);
        
        // Version info on cover page (page 0)
        if (safeCurrentPage == 0) {
            // The version line only shows on the first page, in the same slot the contents button
            // would take, which is hidden there.
            String version = Services.platform().getModVersion("brecher_trainers");
            String versionText = "v" + version;
            int versionWidth = font.width(versionText);
            graphics.drawString(font, versionText, leftPos + (BOOK_WIDTH - versionWidth) / 2, topPos + 179, 0x888888, false);
        }
    }
    
    // =========================================================================
    // NAVIGATION
    // =========================================================================
    
    private void pageForward() {
        // At the last page nothing happens, with no sound and no visibility change.
        if (currentPage < getMaxPage()) {
            currentPage++;
            playPageTurnSound();
            updateButtonVisibility();
        }
    }
    
    private void pageBack() {
        if (currentPage > 0) {
            currentPage--;
            playPageTurnSound();
            updateButtonVisibility();
        }
    }
    
    /**
     * Jump to a specific page.
     */
    public void jumpToPage(int pageIndex) {
        // Out-of-range targets and the page already open are ignored, so Home on page 0 or the
        // contents button on page 0 plays no sound.
        if (pageIndex >= 0 && pageIndex <= getMaxPage() && pageIndex != currentPage) {
            currentPage = pageIndex;
            playPageTurnSound();
            updateButtonVisibility();
        }
    }
    
    /**
     * Jump to a category by ID.
     */
    public void jumpToCategory(String categoryId) {
        // A negative index from the content lookup means no jump at all.
        int pageIndex = GuideBookContent.get().getPageIndexForCategory(categoryId);
        if (pageIndex >= 0) {
            jumpToPage(pageIndex);
        }
    }
    
    private int getMaxPage() {
        // With zero pages this is 0 rather than -1, which keeps normalizeCurrentPage and the
        // forward checks on index 0.
        return Math.max(0, GuideBookContent.get().getTotalPages() - 1);
    }
    
    private void updateButtonVisibility() {
        // Visibility is worked out entirely in synchronizeNavigationState, which also clamps the
        // page first.
        synchronizeNavigationState();
    }

    private void synchronizeNavigationState() {
        // Clamping first means the visibility below is computed for the page actually shown.
        normalizeCurrentPage();
        boolean hasContent = GuideBookContent.get().hasContent();
        // The buttons are null until init() has run, hence these guards.
        if (forwardButton != null) {
            forwardButton.visible = hasContent && currentPage < getMaxPage();
        }
        if (backButton != null) {
            backButton.visible = hasContent && currentPage > 0;
        }
        if (homeButton != null) {
            // The contents button jumps to page 0, so it is hidden on page 0 where it would do
            // nothing.
            homeButton.visible = hasContent && currentPage > 0;
        }
    }

    private void normalizeCurrentPage() {
        // Keeps currentPage within 0..getMaxPage(); if the content drops from 10 pages to 5 while
        // on index 8, the index becomes 4, and with no pages it becomes 0.
        currentPage = Math.max(0, Math.min(currentPage, getMaxPage()));
    }
    
    private void playPageTurnSound() {
        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f));
    }
    
    // =========================================================================
    // INPUT HANDLING
    // =========================================================================
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Delegate to page renderer first
        GuideBookContent content = GuideBookContent.get();
        // The renderer gets the click first, with this screen passed in; only when it returns
        // false does the click go to super.mouseClicked.
        Optional<GuideBookPage> pageOpt = content.getPage(currentPage);
        
        if (pageOpt.isPresent()) {
            GuideBookPage page = pageOpt.get();
            IGuideBookPageRenderer<GuideBookPage> renderer = PageRendererRegistry.get(page);
            
            if (renderer.mouseClicked(page, this, mouseX, mouseY, button)) {
                return true;
            }
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        Optional<GuideBookPage> page = GuideBookContent.get().getPage(currentPage);
        if (page.isPresent()) {
            IGuideBookPageRenderer<GuideBookPage> renderer = PageRendererRegistry.get(page.get());
            if (renderer.keyPressed(page.get(), this, keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        
        // Arrow key navigation
        if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            // Right/Page Down and Left/Page Up report the key as handled even on the first or last
            // page, where the move does nothing, so those keys never reach super.keyPressed.
            pageForward();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            pageBack();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            jumpToPage(0);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            // End goes to the last page through jumpToPage, so it is silent when already there.
            jumpToPage(getMaxPage());
            return true;
        }
        
        // Every other key, and any key the page renderer declined, goes to the superclass.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Clamped before the page lookup so the renderer and the boundary checks below see a valid
        // index.
        synchronizeNavigationState();

        Optional<GuideBookPage> page = GuideBookContent.get().getPage(currentPage);
        if (page.isPresent()) {
            IGuideBookPageRenderer<GuideBookPage> renderer = PageRendererRegistry.get(page.get());
            // The renderer receives only the vertical scroll amount and no screen reference.
            if (renderer.mouseScrolled(page.get(), mouseX, mouseY, scrollY)) {
                return true;
            }
        }

        // Positive scrollY, the wheel turned up, pages back; at either end of the book the scroll
        // is not consumed and falls through to super.mouseScrolled.
        if (scrollY > 0 && currentPage > 0) {
            pageBack();
            return true;
        }
        if (scrollY < 0 && currentPage < getMaxPage()) {
            pageForward();
            return true;
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    // =========================================================================
    // TOOLTIPS
    // =========================================================================
    
    @Override
    protected void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // Tooltips come only from the current page's renderer; with no page, none are drawn.
        Optional<GuideBookPage> page = GuideBookContent.get().getPage(currentPage);
        if (page.isEmpty()) return;
        
        IGuideBookPageRenderer<GuideBookPage> renderer = PageRendererRegistry.get(page.get());
        renderer.renderTooltip(page.get(), this, graphics, font, mouseX, mouseY);
    }

    @Override
    public Component getNarrationMessage() {
        // The index is clamped here as well, but button visibility is not refreshed.
        normalizeCurrentPage();
        GuideBookContent content = GuideBookContent.get();
        Optional<GuideBookPage> page = content.getPage(currentPage);
        if (page.isEmpty()) {
            return CommonComponents.joinForNarration(getTitle(),
                Component.translatable("gui.brecher_trainers.guide_book.no_content"));
        }

        GuideBookPage current = page.get();
        IGuideBookPageRenderer<GuideBookPage> renderer = PageRendererRegistry.get(current);
        // The spoken position is 1-based and uses the raw total, e.g. index 2 of 7 pages gives 3
        // and 7.
        Component position = Component.translatable("gui.brecher_trainers.guide_book.page_narration",
            currentPage + 1, content.getTotalPages());
        return CommonComponents.joinForNarration(getTitle(), position, renderer.getNarration(current));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the book is open.
        return false;
    }
}
