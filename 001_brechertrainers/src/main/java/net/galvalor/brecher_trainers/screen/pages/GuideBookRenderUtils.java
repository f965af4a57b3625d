package net.galvalor.brecher_trainers.screen.pages;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

/** Shared text helpers for free-form guide-book page renderers. */
final class GuideBookRenderUtils {

    /** Draws a bold, wrapped title and returns the Y position for the next block. */
    static int renderTitle(GuiGraphics graphics, Font font,
                           Component title, int x, int y, int width, int color) {
        int currentY = y;
        // Wraps to the given width and advances one font line height per line, then adds 4 px
        // before the next block.
        for (FormattedCharSequence line : font.split(title.copy().withStyle(ChatFormatting.BOLD), width)) {
            graphics.drawString(font, line, x, currentY, color, false);
            currentY += font.lineHeight;
        }
        return currentY + 4;
    }

    /** Fits text into an inclusive width budget with a predictable ellipsis. */
    static String fitString(Font font, String text, int width) {
        // The budget is inclusive: text exactly as wide as the budget is kept whole.
        if (font.width(text) <= width) {
            return text;
        }
        String ellipsis = "...";
        // The ellipsis width is reserved first. A budget narrower than "..." yields just "...",
        // which is then wider than the budget.
        return font.plainSubstrByWidth(text,
            Math.max(0, width - font.width(ellipsis))) + ellipsis;
    }

    private GuideBookRenderUtils() {
    }
}
