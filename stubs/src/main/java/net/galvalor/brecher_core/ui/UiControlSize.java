// Stand-in for brecher_core's UiControlSize: how tall a control is drawn.
package net.galvalor.brecher_core.ui;

public enum UiControlSize {
    DENSE, COMPACT, REGULAR
}
