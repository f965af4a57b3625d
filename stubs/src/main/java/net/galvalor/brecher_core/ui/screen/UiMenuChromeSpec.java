// Stand-in for brecher_core's UiMenuChromeSpec: whether a menu screen draws the vanilla title and "Inventory" labels.
package net.galvalor.brecher_core.ui.screen;

public record UiMenuChromeSpec(boolean title, boolean inventoryLabel) {
    public static Builder familiar() { return new Builder(); }

    public static final class Builder {
        private boolean title = true;
        private boolean inventoryLabel = true;

        public Builder title(boolean title) { this.title = title; return this; }

        public Builder inventoryLabel(boolean inventoryLabel) { this.inventoryLabel = inventoryLabel; return this; }

        public UiMenuChromeSpec build() { return new UiMenuChromeSpec(title, inventoryLabel); }
    }
}
