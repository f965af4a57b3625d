/*
 * Sizes a gym-rules panel and fits it to the screen: preferredHeight gives the full content
 * height, and calculate centres a panel no taller than the screen, pins the action row near its
 * bottom and reports how far the body must scroll.
 */
package net.galvalor.brecher_trainers.screen;

final class GymRulesLayout {
    static final int BASE_HEIGHT = 272;
    static final int INELIGIBLE_HEIGHT = 24;
    static final int MAX_PREVIEW = 6;
    static final int LINE_HEIGHT = 12;
    static final int SCREEN_MARGIN = 8;
    static final int ACTION_HEIGHT = 20;
    static final int ACTION_BOTTOM_PADDING = 8;
    static final int BODY_ACTION_GAP = 4;

    private GymRulesLayout() {}

    static int preferredHeight(int previewCount, boolean eligible) {
        int shown = Math.max(0, Math.min(previewCount, MAX_PREVIEW));
        int height = BASE_HEIGHT + (eligible ? 0 : INELIGIBLE_HEIGHT);
        if (shown == 0) {
            return height;
        }
        // Previews sit two per row, rounded up: 5 previews make 3 rows, adding 6 + 14 + 36 + 4 =
        // 60.
        int rows = (shown + 1) / 2;
        return height + 6 + 14 + rows * LINE_HEIGHT + BODY_ACTION_GAP;
    }

    static Viewport calculate(int screenHeight, int preferredHeight) {
        // The floor of 1 keeps the panel height positive on very small screens.
        int availableHeight = Math.max(1, screenHeight - SCREEN_MARGIN * 2);
        int panelHeight = Math.min(preferredHeight, availableHeight);
        int top = Math.max(0, (screenHeight - panelHeight) / 2);
        int actionY = top + panelHeight - ACTION_BOTTOM_PADDING - ACTION_HEIGHT;
        int bodyTop = top + 1;
        int bodyBottom = Math.max(bodyTop, actionY - BODY_ACTION_GAP);
        // The scroll range is the content that does not fit: preferred 340 on a 300-high screen
        // gives panel 284 and maxScroll 56.
        int maxScroll = Math.max(0, preferredHeight - panelHeight);
        return new Viewport(top, panelHeight, actionY, bodyTop, bodyBottom, maxScroll);
    }

    record Viewport(
        int top,
        int panelHeight,
        int actionY,
        int bodyTop,
        int bodyBottom,
        int maxScroll
    ) {
    }
}
