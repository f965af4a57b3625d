package net.galvalor.brecher_trainers.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base screen with a centered GUI area and tracked renderables.
 */
@Deprecated(forRemoval = true, since = "3.1.0")
public abstract class AbstractBrecherScreen extends Screen {
    
    /**
     * Top-left corner of the centered GUI area, recomputed on every init().
     */
    protected int leftPos;
    protected int topPos;
    protected final int guiWidth;
    protected final int guiHeight;

    private final List<Renderable> trackedRenderables = new ArrayList<>();
    
    protected AbstractBrecherScreen(Component title, int guiWidth, int guiHeight) {
        super(title);
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }
    
    @Override
    protected void init() {
        super.init();
        // init() can run again on the same screen, as on a resize. Clearing avoids drawing stale
        // or duplicate widgets.
        this.trackedRenderables.clear();
        // Integer division floors the offset: a width of 427 and a guiWidth of 176 give (427 -
        // 176) / 2 = 125. A GUI wider than the screen gives a negative offset.
        this.leftPos = (this.width - this.guiWidth) / 2;
        this.topPos = (this.height - this.guiHeight) / 2;
    }

    /**
     * Register a renderable for automatic rendering.
     */
    protected <T extends Renderable> T addTrackedRenderable(T renderable) {
        // Only drawn by renderWidgets; it is not registered for input or narration.
        trackedRenderables.add(renderable);
        return renderable;
    }

    @Override
    protected <T extends GuiEventListener
            & Renderable
            & NarratableEntry> T addRenderableWidget(T widget) {
        // Also tracked because render() does not call super.render(), so otherwise the widget
        // would never be drawn.
        T added = super.addRenderableWidget(widget);
        trackedRenderables.add(added);
        return added;
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Later layers draw over earlier ones, so tooltips stay on top of widgets and content.
        renderScreenDim(graphics);
        renderContent(graphics, mouseX, mouseY, partialTick);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderTooltips(graphics, mouseX, mouseY);
    }
    
    /**
     * Render the background dimming layer.
     */
    protected void renderScreenDim(GuiGraphics graphics) {
        // The color is ARGB with a partial alpha, so the world behind stays faintly visible.
        graphics.fill(0, 0, this.width, this.height, ModScreenColors.SCREEN_DIM);
    }
    
    /**
     * Render screen-specific content. Must be implemented by subclasses.
     */
    protected abstract void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
    
    /**
     * Render a border around the GUI area.
     */
    protected void renderBorder(GuiGraphics graphics, int color) {
        // Top border
        graphics.fill(leftPos, topPos, leftPos + guiWidth, topPos + 1, color);
        // Bottom border
        graphics.fill(leftPos, topPos + guiHeight - 1, leftPos + guiWidth, topPos + guiHeight, color);
        // Left border
        graphics.fill(leftPos, topPos, leftPos + 1, topPos + guiHeight, color);
        // Right border
        graphics.fill(leftPos + guiWidth - 1, topPos, leftPos + guiWidth, topPos + guiHeight, color);
    }
    
    /**
     * Render all registered widgets (buttons, etc).
     */
    protected void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn in the order they were added.
        for (var renderable : this.trackedRenderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }
    
    /**
     * Render any tooltips. Override to add tooltip support.
     */
    protected void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // Override in subclasses to add tooltip support
    }
}
