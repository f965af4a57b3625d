// Stand-in for brecher_core's UiModalSpec: a modal's title, how its tree is built (given the modal's own controller) and its window.
package net.galvalor.brecher_core.ui.screen;

import net.galvalor.brecher_core.ui.UiNode;
import net.minecraft.network.chat.Component;

import java.util.function.Function;

public record UiModalSpec(Component title, Function<UiController, UiNode> build, UiWindowSpec window) {
    public static Builder builder(Component title, Function<UiController, UiNode> build) { return new Builder(title, build); }

    public static final class Builder {
        private final Component title;
        private final Function<UiController, UiNode> build;
        private UiWindowSpec window;

        private Builder(Component title, Function<UiController, UiNode> build) {
            this.title = title;
            this.build = build;
        }

        public Builder window(UiWindowSpec window) { this.window = window; return this; }

        public UiModalSpec build() { return new UiModalSpec(title, build, window); }
    }
}
