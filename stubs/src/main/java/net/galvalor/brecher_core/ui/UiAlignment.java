// Stand-in for brecher_core's UiAlignment: where a node sits in its cell, horizontally and vertically.
package net.galvalor.brecher_core.ui;

public final class UiAlignment {
    private UiAlignment() {}

    public enum Horizontal { START, CENTER, END, STRETCH }

    public enum Vertical { START, CENTER, END, STRETCH }
}
