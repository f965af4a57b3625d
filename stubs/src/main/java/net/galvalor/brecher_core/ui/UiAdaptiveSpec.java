// Stand-in for brecher_core's UiAdaptiveSpec: an arrangement per available width (the base below the first breakpoint).
package net.galvalor.brecher_core.ui;

import java.util.NavigableMap;
import java.util.TreeMap;

public record UiAdaptiveSpec(UiAdaptiveArrangement base, NavigableMap<Integer, UiAdaptiveArrangement> breakpoints) {
    public static Builder builder(UiAdaptiveArrangement base) { return new Builder(base); }

    /** The arrangement of the widest breakpoint not wider than the width, else the base. */
    public UiAdaptiveArrangement arrangementFor(int width) {
        var entry = breakpoints.floorEntry(width);
        return entry == null ? base : entry.getValue();
    }

    public static final class Builder {
        private final UiAdaptiveArrangement base;
        private final TreeMap<Integer, UiAdaptiveArrangement> breakpoints = new TreeMap<>();

        private Builder(UiAdaptiveArrangement base) { this.base = base; }

        public Builder breakpoint(int minWidth, UiAdaptiveArrangement arrangement) { breakpoints.put(minWidth, arrangement); return this; }

        public UiAdaptiveSpec build() { return new UiAdaptiveSpec(base, new TreeMap<>(breakpoints)); }
    }
}
