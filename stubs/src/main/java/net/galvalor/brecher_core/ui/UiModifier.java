// Stand-in for brecher_core's UiModifier: how a node is shown and whether it takes input (enabled, tone, control size, size, gap, padding, alignment, text scale, tooltip).
package net.galvalor.brecher_core.ui;

public record UiModifier(boolean enabled, UiTone tone, UiControlSize controlSize, UiSizeConstraints size, UiSpacing gap, UiInsets padding,
                         UiAlignment.Horizontal horizontalAlignment, UiAlignment.Vertical verticalAlignment, double textScale, UiTooltip tooltip) {
    public static final UiModifier NONE = new UiModifier(true, null, null, UiSizeConstraints.NONE, null, UiInsets.NONE, null, null, 1.0, UiTooltip.EMPTY);

    public static Builder builder() { return NONE.toBuilder(); }

    public Builder toBuilder() { return new Builder(this); }

    public static final class Builder {
        private boolean enabled;
        private UiTone tone;
        private UiControlSize controlSize;
        private UiSizeConstraints size;
        private UiSpacing gap;
        private UiInsets padding;
        private UiAlignment.Horizontal horizontalAlignment;
        private UiAlignment.Vertical verticalAlignment;
        private double textScale;
        private UiTooltip tooltip;

        private Builder(UiModifier from) {
            enabled = from.enabled;
            tone = from.tone;
            controlSize = from.controlSize;
            size = from.size;
            gap = from.gap;
            padding = from.padding;
            horizontalAlignment = from.horizontalAlignment;
            verticalAlignment = from.verticalAlignment;
            textScale = from.textScale;
            tooltip = from.tooltip;
        }

        public Builder enabled(boolean enabled) { this.enabled = enabled; return this; }

        public Builder tone(UiTone tone) { this.tone = tone; return this; }

        public Builder controlSize(UiControlSize controlSize) { this.controlSize = controlSize; return this; }

        public Builder size(UiSizeConstraints size) { this.size = size; return this; }

        public Builder gap(UiSpacing gap) { this.gap = gap; return this; }

        public Builder padding(UiInsets padding) { this.padding = padding; return this; }

        public Builder align(UiAlignment.Horizontal horizontal, UiAlignment.Vertical vertical) {
            this.horizontalAlignment = horizontal;
            this.verticalAlignment = vertical;
            return this;
        }

        public Builder textScale(double textScale) { this.textScale = textScale; return this; }

        public Builder tooltip(UiTooltip tooltip) { this.tooltip = tooltip; return this; }

        public UiModifier build() {
            return new UiModifier(enabled, tone, controlSize, size, gap, padding, horizontalAlignment, verticalAlignment, textScale, tooltip);
        }
    }
}
