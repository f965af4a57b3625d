// Stand-in for brecher_core's UiItemTooltipPolicy: whether an item slot shows the item's own tooltip, extra lines after it, or only the given lines.
package net.galvalor.brecher_core.ui;

public enum UiItemTooltipPolicy {
    VANILLA, APPEND, REPLACE
}
