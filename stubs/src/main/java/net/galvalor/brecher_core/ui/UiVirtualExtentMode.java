// Stand-in for brecher_core's UiVirtualExtentMode: whether a virtual list's rows are all the estimated height or measured.
package net.galvalor.brecher_core.ui;

public enum UiVirtualExtentMode {
    FIXED, MEASURED
}
