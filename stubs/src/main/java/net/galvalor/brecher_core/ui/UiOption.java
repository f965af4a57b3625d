// Stand-in for brecher_core's UiOption: one choice of a select, an id and its label.
package net.galvalor.brecher_core.ui;

import net.minecraft.network.chat.Component;

public record UiOption(String id, Component label) {
    public static UiOption of(String id, Component label) { return new UiOption(id, label); }
}
