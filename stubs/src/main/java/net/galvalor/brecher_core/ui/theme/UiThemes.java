// Stand-in for brecher_core's UiThemes: the built-in themes the mod derives from.
package net.galvalor.brecher_core.ui.theme;

import net.galvalor.brecher_core.ui.UiInsets;

public final class UiThemes {
    public static final UiTheme COBBLEMON_GRAPHITE_CHARCOAL = new UiTheme("cobblemon_graphite_charcoal",
        new UiMetrics(2, 4, 6, 10, 16, UiInsets.symmetric(6, 8), UiInsets.symmetric(4, 6), 14, 16, 20, 3, 1, 2, 6), UiElevation.RAISED);

    private UiThemes() {}
}
