// Stand-in for brecher_core's UiOverflow: what a window does with content taller than it.
package net.galvalor.brecher_core.ui.screen;

public enum UiOverflow {
    CLIP, AUTO_SCROLL
}
