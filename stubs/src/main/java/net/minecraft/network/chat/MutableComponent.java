// Stand-in for Minecraft's MutableComponent: a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final Object[] args;
    private final boolean translated;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, Object[] args, boolean translated) {
        this.text = text;
        this.args = args;
        this.translated = translated;
    }

    @Override public String text() { return text; }
    @Override public Object[] args() { return args; }
    @Override public boolean translated() { return translated; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /**
     * Replaces the whole style here. Minecraft merges instead, so only the properties set in other
     * override the current ones.
     */
    public MutableComponent withStyle(Style other) {
        return setStyle(other);
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.text.equals(text) && m.translated == translated
            && java.util.Arrays.equals(m.args, args) && m.siblings.equals(siblings) && m.style.equals(style);
    }

    @Override
    public int hashCode() { return text.hashCode(); }

    @Override
    public String toString() { return getString(); }
}
