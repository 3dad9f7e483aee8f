// Stand-in for Mojang brigadier (com.mojang:brigadier), not part of the mod: only what Colony Horizons calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {}
    public static BoolArgumentType bool() { return new BoolArgumentType(); }
    public static boolean getBool(CommandContext<?> context, String name) { return context.getArgument(name, Boolean.class); }
    public Boolean parse(StringReader reader) throws CommandSyntaxException { return reader.readBoolean(); }
}
