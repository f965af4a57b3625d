// Stand-in for brecher_core's UiVirtualListSpec: the items of a virtual list, each row's key and how a row is built.
package net.galvalor.brecher_core.ui;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public record UiVirtualListSpec<T>(List<T> items, Function<T, UiKey> keyOf, BiFunction<UiKey, T, UiNode> rowFactory,
                                   int estimatedExtent, int overscan, UiVirtualExtentMode extentMode) {
    public UiVirtualListSpec {
        items = List.copyOf(items);
    }

    public static <T> Builder<T> builder(List<T> items, Function<T, UiKey> keyOf, BiFunction<UiKey, T, UiNode> rowFactory) {
        return new Builder<>(items, keyOf, rowFactory);
    }

    /** Every row, built in item order. */
    public List<UiNode> rows() {
        return items.stream().map(item -> rowFactory.apply(keyOf.apply(item), item)).toList();
    }

    public static final class Builder<T> {
        private final List<T> items;
        private final Function<T, UiKey> keyOf;
        private final BiFunction<UiKey, T, UiNode> rowFactory;
        private int estimatedExtent = 20;
        private int overscan;
        private UiVirtualExtentMode extentMode = UiVirtualExtentMode.FIXED;

        private Builder(List<T> items, Function<T, UiKey> keyOf, BiFunction<UiKey, T, UiNode> rowFactory) {
            this.items = items;
            this.keyOf = keyOf;
            this.rowFactory = rowFactory;
        }

        public Builder<T> estimatedExtent(int extent) { this.estimatedExtent = extent; return this; }

        public Builder<T> overscan(int rows) { this.overscan = rows; return this; }

        public Builder<T> extentMode(UiVirtualExtentMode mode) { this.extentMode = mode; return this; }

        public UiVirtualListSpec<T> build() { return new UiVirtualListSpec<>(items, keyOf, rowFactory, estimatedExtent, overscan, extentMode); }
    }
}
