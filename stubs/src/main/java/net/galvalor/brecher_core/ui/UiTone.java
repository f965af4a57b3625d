// Stand-in for brecher_core's UiTone: the colour role of a badge, button or text.
package net.galvalor.brecher_core.ui;

public enum UiTone {
    NEUTRAL, INFORMATION, ACCENT, SUCCESS, WARNING, DANGER
}
