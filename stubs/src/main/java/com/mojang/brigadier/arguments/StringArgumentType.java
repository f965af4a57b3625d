// Stand-in for Mojang's Brigadier, written for the Brecher Trainers build; not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A word, a possibly quoted phrase, or the rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
    private enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) { this.type = type; }

    /** Letters, digits and _ - . + only. */
    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }

    /** A word, or any text inside double or single quotes. */
    public static StringArgumentType string() { return new StringArgumentType(StringType.QUOTABLE_PHRASE); }

    /** Everything left on the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return switch (type) {
            case SINGLE_WORD -> reader.readUnquotedString();
            case QUOTABLE_PHRASE -> reader.readString();
            case GREEDY_PHRASE -> {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getTotalLength());
                yield rest;
            }
        };
    }
}
