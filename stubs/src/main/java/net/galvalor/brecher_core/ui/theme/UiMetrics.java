// Stand-in for brecher_core's UiMetrics: a theme's sizes (spacing steps, paddings, control heights, borders); kept, not used to lay out.
package net.galvalor.brecher_core.ui.theme;

import net.galvalor.brecher_core.ui.UiInsets;

public record UiMetrics(int spacingXs, int spacingSm, int spacingMd, int spacingLg, int spacingXl, UiInsets panelPadding, UiInsets controlPadding,
                        int denseControlHeight, int compactControlHeight, int controlHeight, int cornerRadius, int borderWidth, int focusWidth,
                        int scrollbarWidth) {
}
