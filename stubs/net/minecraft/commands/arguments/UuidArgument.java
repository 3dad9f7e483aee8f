// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.commands.arguments;

import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class UuidArgument implements ArgumentType<UUID> {
    public static UuidArgument uuid() { return new UuidArgument(); }
    public static UUID getUuid(CommandContext<?> context, String name) { return context.getArgument(name, UUID.class); }

    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        // Reads a whole unquoted word and needs five hex groups; Minecraft reads only leading hex
        // digits and hyphens.
        if (text.matches("[0-9a-fA-F]{1,8}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,12}")) return UUID.fromString(text);
        reader.setCursor(start);
        throw new CommandSyntaxException("Invalid UUID", reader.getString(), start);
    }
}
