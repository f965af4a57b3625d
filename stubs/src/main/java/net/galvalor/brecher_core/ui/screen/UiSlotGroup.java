// Stand-in for brecher_core's UiSlotGroup: a named run of slot definitions in a menu layout.
package net.galvalor.brecher_core.ui.screen;

import java.util.List;

public record UiSlotGroup(String name, List<UiSlotDefinition> slots) {
    public UiSlotGroup {
        slots = List.copyOf(slots);
    }
}
