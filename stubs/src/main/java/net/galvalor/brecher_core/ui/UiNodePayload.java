// Stand-in for brecher_core's UiNodePayload: what a node of each kind carries (its text, value and the callbacks a player's input goes to).
package net.galvalor.brecher_core.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.function.Consumer;

public sealed interface UiNodePayload {
    enum ImageScale { FIT, FILL, STRETCH }

    /** Containers and spacers that carry nothing. */
    record None() implements UiNodePayload {}

    record Text(Component text) implements UiNodePayload {}

    record Badge(Component text, UiTone tone) implements UiNodePayload {}

    record Button(Component label, Runnable onPress) implements UiNodePayload {}

    /** A clickable area around child nodes. */
    record Action(Runnable onPress) implements UiNodePayload {}

    /** A checkbox or a toggle. */
    record Toggle(Component label, boolean value, Consumer<Boolean> onChange) implements UiNodePayload {}

    record Select(List<UiOption> options, String selected, Consumer<String> onChange) implements UiNodePayload {
        public Select {
            options = List.copyOf(options);
        }
    }

    record NumberField(double value, UiNumberRange range, Consumer<Double> onChange) implements UiNodePayload {}

    record TextField(String value, Component placeholder, Consumer<String> onChange) implements UiNodePayload {}

    record ItemSlot(ItemStack stack, UiItemTooltipPolicy tooltipPolicy, UiTooltip tooltip) implements UiNodePayload {}

    record Image(ResourceLocation texture, int width, int height, int u, int v, int regionWidth, int regionHeight, ImageScale scale) implements UiNodePayload {}

    /** Where a menu screen draws its slots. */
    record MenuCanvas(int width, int height) implements UiNodePayload {}

    record Spacer(int width, int height) implements UiNodePayload {}

    /** A grid whose cells are at least this wide. */
    record Grid(int minCellWidth) implements UiNodePayload {}

    record Adaptive(UiAdaptiveSpec spec) implements UiNodePayload {}

    record VirtualList(UiVirtualListSpec<?> spec) implements UiNodePayload {}

    record FormField(Component label) implements UiNodePayload {}
}
