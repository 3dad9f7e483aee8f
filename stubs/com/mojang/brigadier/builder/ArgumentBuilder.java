// Stand-in for Mojang brigadier (com.mojang:brigadier), not part of the mod: only what Colony Horizons calls.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A node of the command tree: the builders themselves form the tree the dispatcher walks. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        // Merges one level only: same-named grandchildren are appended here, where brigadier's
        // addChild merges them recursively.
        for (ArgumentBuilder<S, ?> existing : children) if (existing.sameNode(child)) { existing.children.addAll(child.children); if (child.command != null) existing.command = child.command; return getThis(); }
        children.add(child);
        return getThis();
    }
    public T executes(Command<S> command) { this.command = command; return getThis(); }
    public Command<S> getCommand() { return command; }
    public List<ArgumentBuilder<S, ?>> getArguments() { return children; }

    /** Reads this node's token at the reader; stores an argument's value. */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;
    protected abstract boolean sameNode(ArgumentBuilder<S, ?> other);
}
