/*
 * Draws an image page: an optional title, a texture scaled to fit the space left between the title
 * and the caption, then the caption wrapped and centered below. If the image path cannot be parsed
 * or the resource manager cannot find it, a red error box naming the path is drawn and render
 * returns. In that case neither the image nor the caption is drawn. The caption's line count is
 * measured before the image is sized so the image leaves room for it. The renderer keeps no state
 * between calls and has no hover or tooltip handling.
 */
package net.galvalor.brecher_trainers.screen.pages;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.galvalor.brecher_trainers.book.ImagePageData;

public class ImagePageRenderer implements IGuideBookPageRenderer<ImagePageData> {
    private static final int TITLE_COLOR = 0x000000;
    private static final int CAPTION_COLOR = 0x404040;
    private static final int ERROR_COLOR = 0xFF5555;
    private static final int LINE_HEIGHT = 9;
    private static final int CAPTION_MARGIN = 4;

    // Expected source image dimensions (for scaling calculation)
    private static final int IMAGE_TEXTURE_WIDTH = 114;
    /**
     * Assumed pixel size of every image. Both the scale calculation and the blit use it, and blit
     * is told the whole texture is this size and samples all of it.
     */
    private static final int IMAGE_TEXTURE_HEIGHT = 100;

    @Override
    public void render(ImagePageData page, GuiGraphics graphics, Font font,
                      int x, int y, int width, int height,
                      int mouseX, int mouseY, float partialTick) {
        int currentY = y;

        // Render title if present
        if (!page.titleKey().isEmpty()) {
            currentY = GuideBookRenderUtils.renderTitle(graphics, font,
                Component.translatable(page.titleKey()), x, currentY, width, TITLE_COLOR);
        }

        // Parse resource location
        ResourceLocation imageLocation;
        try {
            imageLocation = ResourceLocation.parse(page.imageResource());
        } catch (Exception e) {
            // Invalid resource location - show error placeholder
            renderError(graphics, font, x, currentY, width,
                Component.translatable("gui.brecher_trainers.guide_book.invalid_image", page.imageResource()));
            // Returns early, so nothing else on the page is drawn after the error box.
            return;
        }

        // Check if image exists
        if (!textureExists(imageLocation)) {
            renderError(graphics, font, x, currentY, width,
                Component.translatable("gui.brecher_trainers.guide_book.image_not_found", page.imageResource()));
            return;
        }

        // Calculate remaining vertical space for image
        int captionLines = 0;
        if (!page.captionKey().isEmpty()) {
            Component caption = Component.translatable(page.captionKey());
            // The caption is split here only to count its lines so their height can be reserved;
            // it is split again when drawn.
            List<FormattedCharSequence> captionList = font.split(caption, width);
            captionLines = captionList.size();
        }

        // Space left for the image is the total height minus what the title used, the caption
        // lines and the margin. It is clamped to at least 1 so scaleY is never zero or negative.
        int imageAreaHeight = height - (currentY - y) - captionLines * LINE_HEIGHT - CAPTION_MARGIN;
        imageAreaHeight = Math.max(1, imageAreaHeight);

        // Scale image to fit available space, maintaining aspect ratio
        double scaleX = (double) width / IMAGE_TEXTURE_WIDTH;
        double scaleY = (double) imageAreaHeight / IMAGE_TEXTURE_HEIGHT;
        // Taking the smaller factor keeps the 114:100 aspect ratio and fits both dimensions. For
        // example, width 114 and an image area of 50 give scaleX 1.0 and scaleY 0.5, so the image
        // is drawn 57 by 50 at x + (114 - 57) / 2 = x + 28.
        double scale = Math.min(scaleX, scaleY);

        int renderWidth = Math.max(1, (int) Math.floor(IMAGE_TEXTURE_WIDTH * scale));
        // Flooring keeps the drawn size within the available area, and max(1) keeps each side at
        // least one pixel.
        int renderHeight = Math.max(1, (int) Math.floor(IMAGE_TEXTURE_HEIGHT * scale));

        // Center the image horizontally
        int imageX = x + (width - renderWidth) / 2;

        // Enable blending for transparency support
        RenderSystem.setShaderTexture(0, imageLocation);
        // Blending is switched on so transparent texture pixels let the page show through. It is
        // switched off again right after the blit.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Render the image
        // blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight)
        graphics.blit(imageLocation, imageX, currentY, renderWidth, renderHeight,
            0.0F, 0.0F, IMAGE_TEXTURE_WIDTH, IMAGE_TEXTURE_HEIGHT, IMAGE_TEXTURE_WIDTH, IMAGE_TEXTURE_HEIGHT);

        // Disable blending after rendering
        RenderSystem.disableBlend();

        // The caption starts below the drawn image height, not the reserved area, so a
        // width-limited image leaves the caption directly under it.
        currentY += renderHeight + CAPTION_MARGIN;

        // Render caption centered below image
        if (!page.captionKey().isEmpty()) {
            Component caption = Component.translatable(page.captionKey());
            List<FormattedCharSequence> captionList = font.split(caption, width);

            for (FormattedCharSequence line : captionList) {
                // A caption line is drawn only if all of it fits above y + height.
                if (currentY + LINE_HEIGHT > y + height) {
                    break;
                }

                int lineWidth = font.width(line);
                // Each line is centered using its own measured width.
                int lineX = x + (width - lineWidth) / 2;
                graphics.drawString(font, line, lineX, currentY, CAPTION_COLOR, false);
                currentY += LINE_HEIGHT;
            }
        }
    }

    private boolean textureExists(ResourceLocation location) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // getResource returns an Optional. Any exception from the lookup is also treated as a
            // missing image.
            return mc.getResourceManager().getResource(location).isPresent();
        } catch (Exception e) {
            return false;
        }
    }

    private void renderError(GuiGraphics graphics, Font font, int x, int y, int width, Component message) {
        // Draw a red-bordered error box
        int boxHeight = 50;
        // A translucent red fill covers a 50-pixel-tall box across the full width. Four 1-pixel
        // borders are then drawn over its edges.
        graphics.fill(x, y, x + width, y + boxHeight, 0x20FF0000);

        // Draw border
        graphics.fill(x, y, x + width, y + 1, ERROR_COLOR);
        graphics.fill(x, y + boxHeight - 1, x + width, y + boxHeight, ERROR_COLOR);
        graphics.fill(x, y, x + 1, y + boxHeight, ERROR_COLOR);
        graphics.fill(x + width - 1, y, x + width, y + boxHeight, ERROR_COLOR);

        // Draw error message
        graphics.drawString(font, Component.translatable("gui.brecher_trainers.guide_book.image_error"),
            x + 4, y + 4, ERROR_COLOR, false);

        // Wrap and draw error detail
        List<FormattedCharSequence> lines = font.split(message, width - 8);
        // Detail text starts below the header line and must end at least 4 pixels above the box
        // bottom. Lines at 16, 25 and 34 fit (34 + 9 = 43 ≤ 46), and a fourth at 43 is dropped.
        int lineY = y + 16;
        for (FormattedCharSequence line : lines) {
            if (lineY + LINE_HEIGHT > y + boxHeight - 4) {
                break;
            }
            graphics.drawString(font, line, x + 4, lineY, 0xAAAAAA, false);
            lineY += LINE_HEIGHT;
        }
    }

    @Override
    public String getPageType() {
        return "image";
    }

    @Override
    public Component getNarration(ImagePageData page) {
        // The narration prefers title and caption together, then whichever one exists, then a
        // generic image label.
        if (!page.titleKey().isEmpty() && !page.captionKey().isEmpty()) {
            return CommonComponents.joinForNarration(
                Component.translatable(page.titleKey()),
                Component.translatable(page.captionKey())
            );
        } else if (!page.titleKey().isEmpty()) {
            return Component.translatable(page.titleKey());
        } else if (!page.captionKey().isEmpty()) {
            return Component.translatable(page.captionKey());
        }
        return Component.translatable("gui.brecher_trainers.guide_book.image_narration");
    }
}
