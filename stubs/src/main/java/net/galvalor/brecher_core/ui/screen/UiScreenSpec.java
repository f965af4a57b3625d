// Stand-in for brecher_core's UiScreenSpec: a declarative screen: title, build function, theme, window and its open/tick/scroll callbacks.
package net.galvalor.brecher_core.ui.screen;

import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Function;

public record UiScreenSpec(Component title, Function<UiController, UiNode> build, UiTheme theme, UiWindowSpec window,
                           Runnable onOpen, Consumer<UiController> onTick, UiScrollHandler onScroll) {
    public static Builder builder(Component title, Function<UiController, UiNode> build) { return new Builder(title, build); }

    public static final class Builder {
        private final Component title;
        private final Function<UiController, UiNode> build;
        private UiTheme theme;
        private UiWindowSpec window;
        private Runnable onOpen = () -> {};
        private Consumer<UiController> onTick = controller -> {};
        private UiScrollHandler onScroll = (controller, x, y, scrollX, scrollY) -> false;

        private Builder(Component title, Function<UiController, UiNode> build) {
            this.title = title;
            this.build = build;
        }

        public Builder theme(UiTheme theme) { this.theme = theme; return this; }

        public Builder window(UiWindowSpec window) { this.window = window; return this; }

        public Builder onOpen(Runnable onOpen) { this.onOpen = onOpen; return this; }

        public Builder onTick(Consumer<UiController> onTick) { this.onTick = onTick; return this; }

        public Builder onScroll(UiScrollHandler onScroll) { this.onScroll = onScroll; return this; }

        public UiScreenSpec build() { return new UiScreenSpec(title, build, theme, window, onOpen, onTick, onScroll); }
    }
}
