// Stand-in for brecher_core's UiWindowChrome: the frame drawn around a window's content.
package net.galvalor.brecher_core.ui.screen;

public enum UiWindowChrome {
    NONE, TITLE, TITLE_CLOSE
}
