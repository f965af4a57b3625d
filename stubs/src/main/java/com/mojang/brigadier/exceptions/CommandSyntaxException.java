// Stand-in for Mojang's Brigadier, written for the Brecher Trainers build; not the real library.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * A command line that cannot be run. getMessage() is the message text, followed by
 * " at position N: ...<--[HERE]" when the failing input is known.
 */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        String context = getContext();
        return context == null ? text : text + " at position " + cursor + ": " + context;
    }

    public Message getRawMessage() { return message; }

    /** Up to ten characters of input before the failure point, marked with "<--[HERE]". */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        int start = Math.max(0, end - CONTEXT_AMOUNT);
        return (start > 0 ? "..." : "") + input.substring(start, end) + "<--[HERE]";
    }

    public int getCursor() { return cursor; }
}
