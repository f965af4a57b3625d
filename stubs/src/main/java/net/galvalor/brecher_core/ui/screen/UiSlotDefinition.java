// Stand-in for brecher_core's UiSlotDefinition: where a menu slot sits and how it is shown.
package net.galvalor.brecher_core.ui.screen;

public record UiSlotDefinition(UiSlotPosition position, UiSlotRole role) {
    public static UiSlotDefinition hidden(int x, int y) { return new UiSlotDefinition(new UiSlotPosition(x, y), UiSlotRole.HIDDEN); }
}
