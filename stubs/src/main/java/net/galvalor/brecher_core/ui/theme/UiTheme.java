// Stand-in for brecher_core's UiTheme: a named look (metrics and elevation); derive makes a variant.
package net.galvalor.brecher_core.ui.theme;

public record UiTheme(String id, UiMetrics metrics, UiElevation elevation) {
    public Builder derive(String id) { return new Builder(id, metrics, elevation); }

    public static final class Builder {
        private final String id;
        private UiMetrics metrics;
        private UiElevation elevation;

        private Builder(String id, UiMetrics metrics, UiElevation elevation) {
            this.id = id;
            this.metrics = metrics;
            this.elevation = elevation;
        }

        public Builder metrics(UiMetrics metrics) { this.metrics = metrics; return this; }

        public Builder elevation(UiElevation elevation) { this.elevation = elevation; return this; }

        public UiTheme build() { return new UiTheme(id, metrics, elevation); }
    }
}
