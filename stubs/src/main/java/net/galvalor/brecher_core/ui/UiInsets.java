// Stand-in for brecher_core's UiInsets: padding on the four sides.
package net.galvalor.brecher_core.ui;

public record UiInsets(int top, int right, int bottom, int left) {
    public static final UiInsets NONE = new UiInsets(0, 0, 0, 0);

    public static UiInsets symmetric(int vertical, int horizontal) { return new UiInsets(vertical, horizontal, vertical, horizontal); }
}
