// Stand-in for Mojang brigadier (com.mojang:brigadier), not part of the mod: only what Colony Horizons calls.
package com.mojang.brigadier.builder;

import java.util.Map;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) { this.name = name; this.type = type; }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) { return new RequiredArgumentBuilder<>(name, type); }
    public String getName() { return name; }
    protected RequiredArgumentBuilder<S, T> getThis() { return this; }

    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException { arguments.put(name, type.parse(reader)); }
    protected boolean sameNode(ArgumentBuilder<S, ?> other) { return other instanceof RequiredArgumentBuilder<?, ?> r && r.name.equals(name); }
}
