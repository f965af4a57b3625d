// Stand-in for brecher_core's UiWindowSize: a window's size class.
package net.galvalor.brecher_core.ui.screen;

public enum UiWindowSize {
    COMPACT, REGULAR, WIDE
}
