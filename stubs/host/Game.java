// Example host (stands in for FML, the integrated server and the client), not part of the mod: starts the mod and plays the player's lines.
package host;

import com.ldtteam.blockui.controls.Button;
import com.ldtteam.blockui.views.BOWindow;
import com.ldtteam.blockui.views.ScrollingList;
import com.ldtteam.structurize.api.RotationMirror;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.blueprints.v1.BlueprintUtil;
import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModuleView;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.modules.WorkerBuildingModule;
import com.minecolonies.core.util.BackUpHelper;
import com.mojang.authlib.GameProfile;

import dev.valralin.ValraLin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Runs inside the host's class loader: FML's start, one integrated server and client, and the player's lines. */
public final class Game {
    static final String HELP = "Host lines: /<command>, place <hut> <x y z>, give <x y z> <item> <count>, hold <item> [count], "
        + "setblock <x y z> <block>, tick <n>, tp <x y z>, citizens, assign <x y z> <citizen>, open <x y z> [module], "
        + "click <button>, row <list> <n> [button], type <field> [text], show, close, inv <x y z>, tickets";
    private static final UUID PLAYER = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));

    private static final int VIEW = 4;
    private final Consumer<String> out;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private Colony colony;

    private Game(Consumer<String> out) { this.out = out; }

    /** Called by ExampleHost through this loader: plays the lines until there are no more, then stops the server. */
    public static void run(Path world, Supplier<String> in, Consumer<String> out) {
        Game game = new Game(out);
        game.startMod();
        game.startServer(world);
        for (String line; (line = in.get()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                game.play(line);
                NetworkRegistry.deliver();
            } catch (IllegalArgumentException e) {
                out.accept(e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                out.accept("Host error: " + e);
            }
            game.chat();
        }
        game.stop();
    }

    // FML: the mod bus, the mod's constructor, its @EventBusSubscriber classes, then the lifecycle events in order.
    private void startMod() {
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        new ValraLin(modBus, new ModContainer(ValraLin.ID));
        // Every annotated class is registered whatever its value (dist) and modid; FML registers
        // one only when its sides include the running dist and its modid is this mod's.
        for (Class<?> type : subscribers()) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
        for (var registry : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(registry));
        modBus.post(new BlockEntityTypeAddBlocksEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterTicketControllersEvent());
        modBus.post(new FMLLoadCompleteEvent());
    }

    /** The mod's classes carrying @EventBusSubscriber, found in its class folder or jar (mixin classes are never loaded). */
    private static List<Class<?>> subscribers() {
        ClassLoader loader = Game.class.getClassLoader();
        URL url = loader.getResource("dev/valralin/ValraLin.class");
        List<String> names = new ArrayList<>();
        try {
            if (url.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) { jar.stream().map(JarEntry::getName).forEach(names::add); }
            } else {
                Path root = Path.of(url.toURI()).getParent().getParent().getParent();
                try (Stream<Path> files = Files.walk(root.resolve("dev/valralin"))) {
                    files.map(p -> root.relativize(p).toString().replace('\\', '/')).forEach(names::add);
                }
            }
            List<Class<?>> found = new ArrayList<>();
            for (String name : names.stream().sorted().toList()) {
                if (!name.startsWith("dev/valralin/") || !name.endsWith(".class") || name.startsWith("dev/valralin/compat/mixin/")) continue;
                try (InputStream in = loader.getResourceAsStream(name)) {
                    if (!new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) continue;
                }
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                if (type.isAnnotationPresent(EventBusSubscriber.class)) found.add(type);
            }
            return found;
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot scan the mod's classes", e);
        }
    }

    // The integrated server and client: level, player, colony.
    private void startServer(Path world) {
        writePack(world.resolve("blueprints/arcology-horizons"));
        StructurePacks.discoverPacks(world.resolve("blueprints"));
        server = new MinecraftServer(world);
        Item log = Items.OAK_LOG, plank = Items.OAK_PLANKS, stick = Items.STICK;
        // Three woods only, where the vanilla #minecraft:planks tag lists many more kinds of
        // plank.
        Ingredient planks = Ingredient.of(plank, Items.SPRUCE_PLANKS, Items.BIRCH_PLANKS); // as the #minecraft:planks tag
        // Only these seven shaped recipes exist, where a vanilla server loads every recipe of its
        // data packs; vanilla oak planks are shapeless and take anything in the
        // #minecraft:oak_logs tag, here the oak log alone.
        server.getRecipeManager().replaceRecipes(List.of(recipe("oak_planks", 1, 1, new ItemStack(plank, 4), log),
            recipe("stick", 1, 2, new ItemStack(stick, 4), planks, planks),
            recipe("ladder", 3, 3, new ItemStack(Items.LADDER, 3), stick, null, stick, stick, stick, stick, stick, null, stick),
            recipe("crafting_table", 2, 2, new ItemStack(Items.CRAFTING_TABLE), planks, planks, planks, planks),
            recipe("chest", 3, 3, new ItemStack(Items.CHEST), planks, planks, planks, planks, Ingredient.EMPTY, planks, planks, planks, planks),
            recipe("bowl", 3, 2, new ItemStack(Items.BOWL, 4), planks, Ingredient.EMPTY, planks, Ingredient.EMPTY, planks, Ingredient.EMPTY),
            recipe("torch", 1, 2, new ItemStack(Items.TORCH, 4), Ingredient.of(Items.COAL, Items.CHARCOAL), Ingredient.of(stick))));
        Minecraft client = Minecraft.getInstance();
        client.setSingleplayerServer(server);
        level = new ServerLevel(server, Level.OVERWORLD);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ColonyManager.INSTANCE.load(level);
        TicketController.validateTickets(level);
        player = new ServerPlayer(server, level, new GameProfile(PLAYER, "Player"), ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(player);
        player.teleportTo(0.5, 64, 4.5);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent());
        loadChunks();
        client.level = new ClientLevel(Level.OVERWORLD, server.getRecipeManager());
        client.player = new LocalPlayer(client.level, player);
        colony = ColonyManager.INSTANCE.getAllColonies().stream().filter(c -> c.getWorld() == level && PLAYER.equals(c.getPermissions().getOwner())).findFirst().orElse(null);
        if (colony == null) {
            colony = ColonyManager.INSTANCE.createColony(level, new BlockPos(0, 64, 0), player, "Player's Colony", "Arcology Horizons");
            place("townhall", new BlockPos(0, 64, 0));
            place("warehouse", new BlockPos(8, 64, 0));
            place("builder", new BlockPos(-8, 64, 0));
            for (int i = 0; i < 4; i++) colony.getCitizenManager().createAndRegisterCivilianData();
            tick(1);
        }
        out.accept("Colony Horizons example host: world " + world.toAbsolutePath().normalize() + "; colony " + colony.getID() + " \"" + colony.getName()
            + "\" of " + player.getName().getString() + " at " + xyz(player.blockPosition()) + ". Type 'help' for the host lines.");
        colony.getServerBuildingManager().getBuildings().forEach((pos, b) -> out.accept("Hut " + b.getBuildingType().getRegistryName() + " at " + xyz(pos) + ", level " + b.getBuildingLevel()));
        citizens();
        chat();
    }

    /**
     * At world creation: a placeholder "Arcology Horizons" style pack in the Structurize stand-in's format, five levels
     * of each hut the founding uses: a 3x2x3 stone floor, the hut at the anchor (1 1 1), one more oak log per level.
     */
    private static void writePack(Path folder) {
        if (Files.exists(folder.resolve("pack.json"))) return;
        String[] roles = {"fundamentals/builder", "fundamentals/lumberjack", "fundamentals/citizen", "craftsmanship/storage/warehouse", "craftsmanship/storage/deliveryman"};
        BlockPos anchor = new BlockPos(1, 1, 1);
        try {
            for (String role : roles) for (int level = 1; level <= 5; level++) {
                Blueprint bp = new Blueprint((short) 3, (short) 2, (short) 3, RegistryAccess.BUILTIN);
                for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) bp.addBlockState(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
                for (int i = 0; i < level - 1; i++) bp.addBlockState(new BlockPos(i % 2 * 2, 1, i / 2 * 2), Blocks.OAK_LOG.defaultBlockState());
                bp.addBlockState(anchor, block("minecolonies:blockhut" + role.substring(role.lastIndexOf('/') + 1)).defaultBlockState());
                bp.setCachePrimaryOffset(anchor);
                Path file = folder.resolve(role + level + ".blueprint");
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(BlueprintUtil.writeBlueprintToNBT(bp), file);
            }
            Files.writeString(folder.resolve("pack.json"), "{\"name\": \"Arcology Horizons\"}\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A vanilla crafting recipe of the level's recipe manager; null leaves a grid cell empty. */
    private static RecipeHolder<?> recipe(String id, int width, int height, ItemStack result, Item... grid) {
        return recipe(id, width, height, result, Arrays.stream(grid).map(i -> i == null ? Ingredient.EMPTY : Ingredient.of(i)).toArray(Ingredient[]::new));
    }

    /** The same with an ingredient (a choice of items, as a tag gives) per grid cell. */
    private static RecipeHolder<?> recipe(String id, int width, int height, ItemStack result, Ingredient... grid) {
        return new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id), new ShapedRecipe(width, height, List.of(grid), result));
    }

    private void stop() {
        BOWindow window = BOWindow.current();
        if (window != null) window.close();
        NetworkRegistry.deliver();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.saveEverything();
        BackUpHelper.saveColonies(level.registryAccess());
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        chat();
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            ColonyManager.INSTANCE.tick(level);
            Minecraft.getInstance().tick();
            BOWindow window = BOWindow.current();
            if (window != null) window.onUpdate();
            NetworkRegistry.deliver();
        }
    }

    /** The server loads the chunks within the view distance of the player (they stay loaded here). */
    private void loadChunks() {
        ChunkPos at = new ChunkPos(player.blockPosition());
        for (int x = -VIEW; x <= VIEW; x++) for (int z = -VIEW; z <= VIEW; z++) level.getChunk(at.x + x, at.z + z);
    }

    /** Prints and clears what the player's chat received. */
    private void chat() {
        player.messages.forEach(out);
        player.messages.clear();
    }

    // The player's lines.
    private void play(String line) {
        if (line.startsWith("/")) { server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line); return; }
        String[] a = line.split("\\s+");
        BOWindow window = BOWindow.current();
        switch (a[0] + "/" + a.length) {
            case "place/5" -> { IBuilding b = place(a[1], pos(a, 2)); out.accept("Placed " + b.getBuildingType().getRegistryName() + " at " + xyz(b.getPosition()) + ", level " + b.getBuildingLevel()); }
            case "give/6" -> {
                ItemStack left = new ItemStack(item(a[4]), Integer.parseInt(a[5]));
                IItemHandler inv = inventory(pos(a, 1));
                for (int s = 0; s < inv.getSlots() && !left.isEmpty(); s++) left = inv.insertItem(s, left, false);
                out.accept(left.isEmpty() ? "Gave " + a[5] + " " + a[4] : "The hut is full; " + left.getCount() + " left over");
            }
            case "hold/2", "hold/3" -> {
                player.getInventory().setItem(player.getInventory().selected, new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1));
                out.accept("Holding " + describe(player.getMainHandItem()));
            }
            case "setblock/5" -> { level.setBlockAndUpdate(pos(a, 1), block(a[4]).defaultBlockState()); out.accept("Set " + a[4] + " at " + xyz(pos(a, 1))); }
            case "tick/2" -> { tick(Integer.parseInt(a[1])); out.accept("Game time " + level.getGameTime()); }
            case "tp/4" -> { BlockPos p = pos(a, 1); player.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5); loadChunks(); out.accept("Teleported to " + xyz(p)); }
            case "citizens/1" -> citizens();
            case "tickets/1" -> out.accept("Chunks held by tickets: " + level.getChunkSource().ticketChunks().size());
            case "assign/5" -> {
                ICitizenData citizen = colony.getCitizenManager().getCivilian(Integer.parseInt(a[4]));
                WorkerBuildingModule module = hut(pos(a, 1)).getFirstModuleOccurance(WorkerBuildingModule.class);
                if (citizen == null || module == null) out.accept(citizen == null ? "No citizen " + a[4] : "That hut has no work module");
                else out.accept(module.assignCitizen(citizen) ? "Assigned " + citizen.getName() + " to " + xyz(pos(a, 1)) : "Could not assign " + citizen.getName());
            }
            case "open/4", "open/5" -> open(hut(pos(a, 1)), a.length > 4 ? a[4] : null);
            case "click/2" -> { if (window == null || !window.click(a[1])) out.accept("No button " + a[1] + " to click"); }
            case "row/3", "row/4" -> {
                if (window == null || !(a.length > 3 ? clickRow(window, a[1], Integer.parseInt(a[2]), a[3]) : window.clickRow(a[1], Integer.parseInt(a[2]))))
                    out.accept("No row " + a[2] + (a.length > 3 ? " button " + a[3] : "") + " in list " + a[1]);
            }
            case "show/1" -> out.accept(window == null ? "No window is open" : window.dump());
            case "close/1" -> { if (window != null) window.close(); }
            case "inv/4" -> {
                IItemHandler inv = inventory(pos(a, 1));
                List<String> stacks = new ArrayList<>();
                for (int s = 0; s < inv.getSlots(); s++) if (!inv.getStackInSlot(s).isEmpty()) stacks.add(describe(inv.getStackInSlot(s)));
                out.accept("Inventory at " + xyz(pos(a, 1)) + ": " + (stacks.isEmpty() ? "empty" : String.join(", ", stacks)));
            }
            default -> {
                if (a[0].equals("type") && a.length > 1) {
                    if (window == null || !window.type(a[1], a.length > 2 ? line.split("\\s+", 3)[2] : "")) out.accept("No field " + a[1] + " to type into");
                } else out.accept(HELP);
            }
        }
    }

    /** Clicks a named button of row n of a list. */
    private static boolean clickRow(BOWindow window, String listId, int row, String buttonId) {
        ScrollingList list = window.findPaneOfTypeByID(listId, ScrollingList.class);
        if (list == null || row < 0 || row >= list.getChildren().size()) return false;
        Button button = list.getChildren().get(row).findPaneOfTypeByID(buttonId, Button.class);
        return button != null && button.click();
    }

    /** Places a hut of the colony, registered as its building, built at level 1. */
    private IBuilding place(String type, BlockPos pos) {
        Block block = block(type.contains(":") ? type : "minecolonies:blockhut" + type);
        if (!(block instanceof AbstractBlockHut<?> hut)) throw new IllegalArgumentException(type + " is not a hut");
        level.setBlockAndUpdate(pos, hut.defaultBlockState());
        hut.onBlockPlacedByBuildTool(level, pos, hut.defaultBlockState(), player, new ItemStack(hut), RotationMirror.NONE,
            colony.getStructurePack(), hut.getHutName() + "1.blueprint");
        IBuilding building = colony.getServerBuildingManager().getBuilding(pos);
        if (building == null) { level.removeBlock(pos, false); throw new IllegalArgumentException(xyz(pos) + " is not in your colony"); }
        // Sets level 1 at once; in MineColonies a placed hut stays at level 0 until a builder
        // completes it.
        building.setBuildingLevel(1);
        return building;
    }

    /** Opens a module window of the hut, the tab a player clicks: the first module whose key, title or view class contains the word. */
    private void open(IBuilding building, String module) {
        for (AbstractBuildingModuleView view : IBuildingView.of(building).getModuleViews()) {
            String key = (view.getProducer().key + " " + view.getDesc().getString() + " " + view.getClass().getSimpleName()).toLowerCase();
            if (module != null && !key.contains(module.toLowerCase())) continue;
            BOWindow window = view.getWindow();
            if (window == null) continue;
            window.open();
            return;
        }
        out.accept("No module " + (module == null ? "window" : module) + " at " + xyz(building.getPosition()));
    }

    private void citizens() {
        for (ICitizenData c : colony.getCitizenManager().getCitizens())
            out.accept("Citizen " + c.getId() + " " + c.getName() + (c.getWorkBuilding() == null ? ", unemployed" : ", works at " + xyz(c.getWorkBuilding().getPosition()))
                + (c.getEntity().isEmpty() && colony.getTravellingManager().isTravelling(c.getId()) ? ", travelling (out of the world)" : ""));
    }

    private IBuilding hut(BlockPos pos) {
        IBuilding building = colony.getServerBuildingManager().getBuilding(pos);
        if (building == null) throw new IllegalArgumentException("No hut of your colony at " + xyz(pos));
        return building;
    }

    private IItemHandler inventory(BlockPos pos) {
        if (hut(pos).getTileEntity() == null) throw new IllegalArgumentException("No hut block at " + xyz(pos));
        return hut(pos).getTileEntity().getInventory();
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == Items.AIR) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    private static Block block(String id) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        if (block == Blocks.AIR && !id.endsWith("air")) throw new IllegalArgumentException("Unknown block " + id);
        return block;
    }

    private static String describe(ItemStack stack) { return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()); }
    private static BlockPos pos(String[] a, int i) { return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2])); }
    private static String xyz(BlockPos p) { return p.getX() + " " + p.getY() + " " + p.getZ(); }
}
