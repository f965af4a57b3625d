/*
 * Appends styled chat Component lines to a caller-owned tooltip list; each method adds exactly one
 * entry, so the order of calls sets the order of lines.
 */
package net.galvalor.brecher_trainers.util;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Utility methods for building consistently styled tooltip lines.
 */
public final class TooltipHelper {

    private TooltipHelper() {
        // Utility class
    }

    /**
     * Wraps the tag in square brackets, so tag "Trainer" shows as "[Trainer]" in the given color.
     */
    public static void addCategoryTag(List<Component> tooltip, String tag, ChatFormatting color) {
        tooltip.add(Component.literal("[" + tag + "]").withStyle(color));
    }

    public static void addDescription(List<Component> tooltip, String text) {
        tooltip.add(Component.literal(text).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Joins two parts on one line: label plus ": " in dark aqua, then the value in its own color.
     */
    public static void addState(List<Component> tooltip, String label, String value, ChatFormatting valueColor) {
        tooltip.add(Component.literal(label + ": ").withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal(value).withStyle(valueColor)));
    }

    /**
     * The input shows in gold and ": action" in gray on the same line.
     */
    public static void addControl(List<Component> tooltip, String input, String action) {
        tooltip.add(Component.literal(input).withStyle(ChatFormatting.GOLD)
                .append(Component.literal(": " + action).withStyle(ChatFormatting.GRAY)));
    }

    /**
     * An empty Component renders as a blank line between groups.
     */
    public static void addSpacer(List<Component> tooltip) {
        tooltip.add(Component.empty());
    }

    public static void addWarning(List<Component> tooltip, String text) {
        tooltip.add(Component.literal(text).withStyle(ChatFormatting.RED));
    }

    public static void addHint(List<Component> tooltip, String text) {
        tooltip.add(Component.literal(text).withStyle(ChatFormatting.DARK_GRAY));
    }
}
