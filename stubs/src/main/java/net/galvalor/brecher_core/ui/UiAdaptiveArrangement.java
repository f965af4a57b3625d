// Stand-in for brecher_core's UiAdaptiveArrangement: how an adaptive node lays out its children (in a row or a column).
package net.galvalor.brecher_core.ui;

public record UiAdaptiveArrangement(boolean horizontal) {
    public static Builder row() { return new Builder(true); }

    public static Builder column() { return new Builder(false); }

    public static final class Builder {
        private final boolean horizontal;

        private Builder(boolean horizontal) { this.horizontal = horizontal; }

        public UiAdaptiveArrangement build() { return new UiAdaptiveArrangement(horizontal); }
    }
}
