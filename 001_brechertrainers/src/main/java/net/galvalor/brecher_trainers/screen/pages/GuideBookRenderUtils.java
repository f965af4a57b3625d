package net.galvalor.brecher_trainers.screen.pages;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/** Shared text helpers for free-form guide-book page renderers. */
final class GuideBookRenderUtils {

    /** Draws a bold, wrapped title and returns the Y position for the next block. */
    static int renderTitle(class_332 graphics, class_327 font,
                           class_2561 title, int x, int y, int width, int color) {
        int currentY = y;
        // Wraps to the given width and advances one font line height per line, then adds 4 px
        // before the next block.
        for (class_5481 line : font.method_1728(title.method_27661().method_27692(class_124.field_1067), width)) {
            graphics.method_51430(font, line, x, currentY, color, false);
            currentY += font.field_2000;
        }
        return currentY + 4;
    }

    /** Fits text into an inclusive width budget with a predictable ellipsis. */
    static String fitString(class_327 font, String text, int width) {
        // The budget is inclusive: text exactly as wide as the budget is kept whole.
        if (font.method_1727(text) <= width) {
            return text;
        }
        String ellipsis = "...";
        // The ellipsis width is reserved first. A budget narrower than "..." yields just "...",
        // which is then wider than the budget.
        return font.method_27523(text,
            Math.max(0, width - font.method_1727(ellipsis))) + ellipsis;
    }

    private GuideBookRenderUtils() {
    }
}
