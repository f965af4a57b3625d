package net.galvalor.brecher_trainers.screen.pages;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_trainers.book.GuideBookPage;
import net.galvalor.brecher_trainers.screen.GuideBookScreen;

/**
 * Registry for page renderers.
 * Maps page type strings to their corresponding renderer instances.
 */
public class PageRendererRegistry {
    /**
     * Keyed by getPageType(), with one shared instance per type. Any hover state a renderer keeps
     * is therefore shared by every page of that type.
     */
    private static final Map<String, IGuideBookPageRenderer<?>> RENDERERS = new HashMap<>();

    /**
     * Registers a page renderer for its type.
     * Re-registering a type overwrites the existing renderer.
     */
    public static void register(IGuideBookPageRenderer<?> renderer) {
        // A later registration with the same type replaces the earlier one.
        RENDERERS.put(renderer.getPageType(), renderer);
    }

    /**
     * Gets the renderer for a specific page type.
     * Returns a fallback renderer if the type is unknown.
     *
     * <p><b>Cast safety:</b> The unchecked cast relies on each renderer's {@code getPageType()}
     * matching the page type it is able to render.
     */
    @SuppressWarnings("unchecked")
    public static <T extends GuideBookPage> IGuideBookPageRenderer<T> get(T page) {
        IGuideBookPageRenderer<?> renderer = RENDERERS.get(page.getType());
        if (renderer == null) {
            // Unknown types get the fallback, never null. The fallback only reads getType(), which
            // every GuideBookPage provides.
            return (IGuideBookPageRenderer<T>) FALLBACK_RENDERER;
        }
        return (IGuideBookPageRenderer<T>) renderer;
    }

    /**
     * Checks if a renderer is registered for the given page type.
     */
    public static boolean hasRenderer(String type) {
        // The fallback is not in the map, so this returns false for any type that would fall back.
        return RENDERERS.containsKey(type);
    }

    /**
     * Gets the number of registered renderers.
     * @return Total count of registered page type renderers
     */
    public static int getRendererCount() {
        return RENDERERS.size();
    }

    /**
     * Resets transient state in all registered renderers.
     */
    public static void resetTransientState() {
        // Only registered renderers are reset; the fallback keeps no state.
        RENDERERS.values().forEach(IGuideBookPageRenderer::resetTransientState);
    }

    /**
     * Fallback renderer for unknown page types.
     * Shows the error message with an accessible description.
     */
    private static final IGuideBookPageRenderer<GuideBookPage> FALLBACK_RENDERER = new IGuideBookPageRenderer<>() {
        @Override
        public void render(GuideBookPage page, GuiGraphics graphics, Font font,
                          int x, int y, int width, int height,
                          int mouseX, int mouseY, float partialTick) {
            // Render a text-based error
            Component errorText = Component.translatable("gui.brecher_trainers.guide_book.unsupported_page", page.getType());
            // Two fixed lines 12 px apart, with no wrapping and no height check.
            graphics.drawString(font, errorText, x, y, 0xFF5555, false);
            graphics.drawString(font,
                Component.translatable("gui.brecher_trainers.guide_book.unsupported_page_hint"),
                x, y + 12, 0xAAAAAA, false);
        }

        @Override
        public boolean mouseClicked(GuideBookPage page, GuideBookScreen screen, double mouseX, double mouseY, int button) {
            return false;
        }

        @Override
        public String getPageType() {
            // The fallback is never stored under this key; it is only returned from get().
            return "__fallback__";
        }

        @Override
        public Component getNarration(GuideBookPage page) {
            return Component.translatable("gui.brecher_trainers.guide_book.unsupported_page", page.getType());
        }
    };
}
