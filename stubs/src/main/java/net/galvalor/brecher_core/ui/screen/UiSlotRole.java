// Stand-in for brecher_core's UiSlotRole: how a menu slot is shown.
package net.galvalor.brecher_core.ui.screen;

public enum UiSlotRole {
    NORMAL, OUTPUT, HIDDEN
}
