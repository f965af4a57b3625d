// Stand-in for Minecraft's Component: chat text, literal or translated through Language, with style and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

public interface Component extends Message, FormattedText {
    /** The literal text, or the translation key, of this component alone. */
    String text();

    /** Translation arguments; empty for a literal. */
    Object[] args();

    boolean translated();

    Style getStyle();

    List<Component> getSiblings();

    default String getContentsString() {
        if (!translated()) return text();
        Object[] shown = new Object[args().length];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = args()[i] instanceof Component c ? c.getString() : String.valueOf(args()[i]);
        }
        String pattern = net.minecraft.locale.Language.getInstance().getOrDefault(text());
        try {
            return String.format(pattern.replace("%d", "%s"), shown);
        } catch (java.util.IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContentsString());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    default MutableComponent plainCopy() {
        return new MutableComponent(text(), args(), translated());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, new Object[0], false);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args, true);
    }

    /**
     * The choice is made once, here: a missing key gives a plain literal that drops the arguments.
     * Minecraft instead keeps a translatable component and falls back, with the arguments
     * formatted in, each time it is shown.
     */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return net.minecraft.locale.Language.getInstance().has(key) ? translatable(key, args) : literal(fallback);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }
}
