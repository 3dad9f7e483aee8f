// Stand-in for Mojang brigadier (com.mojang:brigadier), not part of the mod: only what Colony Horizons calls.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses a typed line along the registered tree (tokens split by spaces) and runs the command it ends on. */
public class CommandDispatcher<S> {
    private final Root root = new Root();

    private final class Root extends ArgumentBuilder<S, Root> {
        protected Root getThis() { return this; }
        public void parse(StringReader reader, Map<String, Object> arguments) {}
        protected boolean sameNode(ArgumentBuilder<S, ?> other) { return false; }
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {}

    public void register(LiteralArgumentBuilder<S> command) { root.then(command); }
    /**
     * Gives the top-level builders as a plain list, where brigadier's getRoot gives the
     * RootCommandNode built from them.
     */
    public List<ArgumentBuilder<S, ?>> getRoot() { return root.getArguments(); }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = parse(root, reader, new HashMap<>(), true);
        return parsed.command().run(new CommandContext<>(source, input, parsed.arguments()));
    }

    private Parsed<S> parse(ArgumentBuilder<S, ?> node, StringReader reader, Map<String, Object> arguments, boolean atRoot) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead()) {
            if (node.getCommand() == null || atRoot) throw new CommandSyntaxException("Unknown or incomplete command, see below for error", reader.getString(), start);
            return new Parsed<>(node.getCommand(), arguments);
        }
        if (!atRoot) {
            if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getString(), start);
            reader.skip();
        }
        int tokenStart = reader.getCursor();
        List<CommandSyntaxException> failures = new ArrayList<>();
        CommandSyntaxException deeper = null;
        // Children are tried in registration order and the first one whose subtree parses wins;
        // brigadier tries a literal that matches the token ahead of any argument and ranks every
        // parse that succeeds.
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            reader.setCursor(tokenStart);
            Map<String, Object> values = new HashMap<>(arguments);
            try { child.parse(reader, values); }
            catch (CommandSyntaxException e) { if (!(child instanceof LiteralArgumentBuilder<?>)) failures.add(e); continue; }
            if (reader.canRead() && reader.peek() != ' ') {
                failures.add(new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getString(), reader.getCursor()));
                continue;
            }
            try { return parse(child, reader, values, false); }
            catch (CommandSyntaxException e) { if (deeper == null || e.getCursor() > deeper.getCursor()) deeper = e; }
        }
        if (deeper != null) throw deeper;
        if (failures.size() == 1) throw failures.getFirst();
        throw new CommandSyntaxException(atRoot ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command", reader.getString(), tokenStart);
    }
}
