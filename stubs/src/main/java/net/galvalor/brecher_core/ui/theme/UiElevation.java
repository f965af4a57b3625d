// Stand-in for brecher_core's UiElevation: how raised panels look.
package net.galvalor.brecher_core.ui.theme;

public enum UiElevation {
    FLAT, RAISED
}
