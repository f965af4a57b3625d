// Stand-in for brecher_core's UiSlotPosition: a slot's x/y inside a menu window.
package net.galvalor.brecher_core.ui.screen;

public record UiSlotPosition(int x, int y) {
}
