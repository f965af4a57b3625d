// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of styled text (what Font.split returns and GuiGraphics draws).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = forward("", Style.EMPTY);

    /** The characters of the line (stand-in accessor; Minecraft visits them through a sink). */
    String text();

    static FormattedCharSequence forward(String text, Style style) {
        return () -> text;
    }
}
