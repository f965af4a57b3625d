// Stand-in for brecher_core's UiSpacing: the theme's spacing steps.
package net.galvalor.brecher_core.ui;

public enum UiSpacing {
    NONE, XS, SM, MD, LG
}
