// Stand-in for brecher_core's UiTooltip: lines shown while a node is hovered.
package net.galvalor.brecher_core.ui;

import net.minecraft.network.chat.Component;

import java.util.List;

public record UiTooltip(List<Component> lines) {
    public static final UiTooltip EMPTY = new UiTooltip(List.of());

    public UiTooltip {
        lines = List.copyOf(lines);
    }

    public static UiTooltip of(Component... lines) { return new UiTooltip(List.of(lines)); }

    public boolean isEmpty() { return lines.isEmpty(); }
}
