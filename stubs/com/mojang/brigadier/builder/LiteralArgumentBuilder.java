// Stand-in for Mojang brigadier (com.mojang:brigadier), not part of the mod: only what Colony Horizons calls.
package com.mojang.brigadier.builder;

import java.util.Map;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }
    public String getLiteral() { return literal; }
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Throws "Incorrect literal" without the expected word, where brigadier reports "Expected
        // literal" followed by it.
        if (!reader.readUnquotedString().equals(literal)) { reader.setCursor(start); throw new CommandSyntaxException("Incorrect literal", reader.getString(), start); }
    }
    protected boolean sameNode(ArgumentBuilder<S, ?> other) { return other instanceof LiteralArgumentBuilder<?> l && l.literal.equals(literal); }
}
