// Stand-in for brecher_core's UiSizeConstraints: a node's minimum/preferred/maximum width and height (-1: not set) and its share of spare space.
package net.galvalor.brecher_core.ui;

public record UiSizeConstraints(int minWidth, int preferredWidth, int maxWidth, int minHeight, int preferredHeight, int maxHeight, float grow) {
    public static final UiSizeConstraints NONE = new UiSizeConstraints(-1, -1, -1, -1, -1, -1, 0);

    public static UiSizeConstraints width(int min, int preferred, int max) { return new UiSizeConstraints(min, preferred, max, -1, -1, -1, 0); }

    public static UiSizeConstraints height(int min, int preferred, int max) { return new UiSizeConstraints(-1, -1, -1, min, preferred, max, 0); }

    public static UiSizeConstraints fixed(int width, int height) { return new UiSizeConstraints(width, width, width, height, height, height, 0); }

    public static UiSizeConstraints grow(float weight) { return new UiSizeConstraints(-1, -1, -1, -1, -1, -1, weight); }
}
