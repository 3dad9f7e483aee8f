/*
 * Registers the /chsupply command tree and hooks the supply service into the server lifecycle.
 * Each subcommand body runs inside run, which turns any thrown exception into a "Supply: " failure
 * message and a result of 0. The subcommands open the colony menu, bind huts, create routes,
 * pause, resume or cancel routes, and report status, all through NativeSupplyService.get for the
 * player's level. Separately, every server level drives the service with tick(100) once per 100
 * game ticks. On server stop, the service is stopped and menu sessions are cleared.
 */
package dev.valralin.supply;

import com.minecolonies.api.colony.IColonyManager;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.valralin.menu.SupplyMenuSessions;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valralin")
public final class SupplyCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // All subcommands hang off this root literal, which is registered with the dispatcher only
        // once, after the whole tree is built.
        var root = Commands.literal("chsupply");
        // The colony is looked up from the player's current level and block position, so the
        // command only works while standing inside a colony; the packet built by
        // SupplyMenuSessions.open is sent to that player alone.
        root.then(Commands.literal("menu").executes(context -> run(context, () -> {
            ServerPlayer player = context.getSource().getPlayerOrException();
            var colony = IColonyManager.getInstance().getColonyByPosFromWorld(player.serverLevel(), player.blockPosition());
            if (colony == null) throw new IllegalArgumentException("Visit your colony to open its supplies menu");
            PacketDistributor.sendToPlayer(player, SupplyMenuSessions.open(player, colony.getID()));
        })));
        // Argument order is name (one word), then outpost flag, then hut position;
        // getLoadedBlockPos throws for an unloaded position, and run reports that as a failure.
        root.then(Commands.literal("bind").then(Commands.argument("name", StringArgumentType.word())
                .then(Commands.argument("outpost", BoolArgumentType.bool())
                        .then(Commands.argument("hut", BlockPosArgument.blockPos()).executes(context -> run(context, () -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            var service = NativeSupplyService.get(player.serverLevel());
                            var id = service.bind(player.getUUID(), BlockPosArgument.getLoadedBlockPos(context, "hut"),
                                    StringArgumentType.getString(context, "name"), BoolArgumentType.getBool(context, "outpost"));
                            reply(context, "Bound hut: " + id + ". true = outpost, false = home.");
                        }))))));
        // Brigadier rejects values outside these ranges before the body runs: target 1–4096,
        // reserve 0–4096, batch 1–64.
        root.then(Commands.literal("route").then(Commands.argument("source", StringArgumentType.word())
                .then(Commands.argument("destination", StringArgumentType.word())
                        .then(Commands.argument("target", IntegerArgumentType.integer(1, 4096))
                                .then(Commands.argument("reserve", IntegerArgumentType.integer(0, 4096))
                                        .then(Commands.argument("batch", IntegerArgumentType.integer(1, 64)).executes(context -> run(context, () -> {
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            // The main-hand stack serves as the item template
                                            // passed to link, and nothing here removes it from the
                                            // hand.
                                            ItemStack sample = player.getMainHandItem();
                                            if (sample.isEmpty()) throw new IllegalArgumentException("Hold the exact item to ship; it will not be consumed");
                                            var id = NativeSupplyService.get(player.serverLevel()).link(player.getUUID(),
                                                    StringArgumentType.getString(context, "source"), StringArgumentType.getString(context, "destination"),
                                                    sample, IntegerArgumentType.getInteger(context, "target"),
                                                    IntegerArgumentType.getInteger(context, "reserve"), IntegerArgumentType.getInteger(context, "batch"));
                                            reply(context, "Protected route created: " + id);
                                        }))))))));
        // One loop registers three literals that share a single handler; the captured action
        // string picks the call: cancel calls cancel, pause calls pause(…, true), and resume calls
        // pause(…, false).
        for (String action : new String[]{"pause", "resume", "cancel"}) root.then(Commands.literal(action)
                .then(Commands.argument("route", UuidArgument.uuid()).executes(context -> run(context, () -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    var service = NativeSupplyService.get(player.serverLevel());
                    var id = UuidArgument.getUuid(context, "route");
                    if (action.equals("cancel")) service.cancel(player.getUUID(), id);
                    else service.pause(player.getUUID(), id, action.equals("pause"));
                    reply(context, action + ": " + id + (action.equals("cancel") ? "; remaining cargo returns to source when available" : ""));
                }))));
        root.then(Commands.literal("status").executes(context -> run(context, () -> {
            ServerPlayer player = context.getSource().getPlayerOrException();
            var service = NativeSupplyService.get(player.serverLevel());
            // A non-empty problem string from the service replaces the whole report.
            if (!service.problem().isEmpty()) { reply(context, service.problem()); return; }
            var endpoints = service.endpoints(player.getUUID());
            var routes = service.routes(player.getUUID());
            reply(context, "Protected supply: " + endpoints.size() + " huts, " + routes.size() + " routes. Uses hut inventories; racks are not included.");
            for (var endpoint : endpoints) reply(context, endpoint.name() + " (" + (endpoint.outpost() ? "outpost" : "home") + "): " + service.availability(endpoint));
            for (var route : routes) reply(context, route.id() + ": " + route.reason() + ", cargo "
                    + (route.cargo().isEmpty() ? "none" : route.cargo().getCount() + " " + route.cargo().getHoverName().getString())
                    + ", travel " + ((route.remainingTicks() + 19) / 20) + "s, delivered " + route.delivered());
        })));
        event.getDispatcher().register(root);
    }

    @SubscribeEvent public static void tick(LevelTickEvent.Post event) {
        // Each server level is checked against its own game time, so a level ticks the service at
        // times 100, 200 and so on but not at 250; the 100 passed in matches that interval.
        if (event.getLevel() instanceof ServerLevel level && level.getGameTime() % 100L == 0L) NativeSupplyService.get(level).tick(100);
    }

    /**
     * Runs after the server has stopped, so the service and the menu sessions are stopped and
     * cleared together once per shutdown.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent ignored) { NativeSupplyService.stop(); SupplyMenuSessions.clear(); }

    /**
     * Lets command bodies throw checked exceptions, including the CommandSyntaxException thrown by
     * getPlayerOrException when the source is not a player.
     */
    private interface Action { void run() throws Exception; }
    /**
     * Returns 1 on success; on any exception it sends the exception message as a failure and
     * returns 0.
     */
    private static int run(CommandContext<CommandSourceStack> context, Action action) {
        try { action.run(); return 1; }
        catch (Exception exception) { context.getSource().sendFailure(Component.literal("Supply: " + exception.getMessage())); return 0; }
    }
    /**
     * Passing false keeps the reply from being broadcast to other operators.
     */
    private static void reply(CommandContext<CommandSourceStack> context, String message) { context.getSource().sendSuccess(() -> Component.literal(message), false); }
}
