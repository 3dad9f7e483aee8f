// Stand-in for Mojang brigadier (com.mojang:brigadier), not part of the mod: only what Colony Horizons calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) { super(message, null, false, false); this.message = message; this.input = input; this.cursor = cursor; }

    public Message getRawMessage() { return () -> message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
    /**
     * Unlike brigadier, no "..." marks input that was cut before the ten characters shown.
     */
    @Override public String getMessage() { return input == null || cursor < 0 ? message : message + " at position " + cursor + ": " + input.substring(Math.max(0, cursor - 10), Math.min(input.length(), cursor)) + "<--[HERE]"; }
}
