// Stand-in for brecher_core's UiMenuScreenSpec: a declarative screen for a container menu: menu, slot layout, chrome and the screen callbacks (including dispose).
package net.galvalor.brecher_core.ui.screen;

import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

import java.util.function.Consumer;
import java.util.function.Function;

public record UiMenuScreenSpec<M extends AbstractContainerMenu>(M menu, Inventory inventory, Component title, Function<UiMenuContext<M>, UiNode> build,
                                                                UiMenuLayout layout, UiTheme theme, UiMenuChromeSpec chrome, UiWindowSpec window,
                                                                Runnable onOpen, Consumer<UiController> onTick, UiScrollHandler onScroll, Runnable onDispose) {
    public static <M extends AbstractContainerMenu> Builder<M> builder(M menu, Inventory inventory, Component title, Function<UiMenuContext<M>, UiNode> build) {
        return new Builder<>(menu, inventory, title, build);
    }

    public static final class Builder<M extends AbstractContainerMenu> {
        private final M menu;
        private final Inventory inventory;
        private final Component title;
        private final Function<UiMenuContext<M>, UiNode> build;
        private UiMenuLayout layout = UiMenuLayout.sessionOnly();
        private UiTheme theme;
        private UiMenuChromeSpec chrome = UiMenuChromeSpec.familiar().build();
        private UiWindowSpec window;
        private Runnable onOpen = () -> {};
        private Consumer<UiController> onTick = controller -> {};
        private UiScrollHandler onScroll = (controller, x, y, scrollX, scrollY) -> false;
        private Runnable onDispose = () -> {};

        private Builder(M menu, Inventory inventory, Component title, Function<UiMenuContext<M>, UiNode> build) {
            this.menu = menu;
            this.inventory = inventory;
            this.title = title;
            this.build = build;
        }

        public Builder<M> layout(UiMenuLayout layout) { this.layout = layout; return this; }

        public Builder<M> theme(UiTheme theme) { this.theme = theme; return this; }

        public Builder<M> chrome(UiMenuChromeSpec chrome) { this.chrome = chrome; return this; }

        public Builder<M> window(UiWindowSpec window) { this.window = window; return this; }

        public Builder<M> onOpen(Runnable onOpen) { this.onOpen = onOpen; return this; }

        public Builder<M> onTick(Consumer<UiController> onTick) { this.onTick = onTick; return this; }

        public Builder<M> onScroll(UiScrollHandler onScroll) { this.onScroll = onScroll; return this; }

        public Builder<M> onDispose(Runnable onDispose) { this.onDispose = onDispose; return this; }

        public UiMenuScreenSpec<M> build() {
            return new UiMenuScreenSpec<>(menu, inventory, title, build, layout, theme, chrome, window, onOpen, onTick, onScroll, onDispose);
        }
    }
}
