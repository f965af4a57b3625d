// Stand-in for Minecraft's ComponentUtils: joins components into one.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.function.Function;

public final class ComponentUtils {
    public static final String DEFAULT_SEPARATOR_TEXT = ", ";

    private ComponentUtils() {}

    /** The elements, each converted, joined with ", ". */
    public static <T> MutableComponent formatList(Collection<? extends T> elements, Function<T, Component> converter) {
        MutableComponent joined = Component.empty();
        boolean first = true;
        for (T element : elements) {
            if (!first) joined.append(DEFAULT_SEPARATOR_TEXT);
            joined.append(converter.apply(element));
            first = false;
        }
        return joined;
    }
}
