// Stand-in for brecher_core's scroll callback of a screen spec: gets the wheel before the screen's nodes; true if it used it.
package net.galvalor.brecher_core.ui.screen;

@FunctionalInterface
public interface UiScrollHandler {
    boolean onScroll(UiController controller, double mouseX, double mouseY, double scrollX, double scrollY);
}
