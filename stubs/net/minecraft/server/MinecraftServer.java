// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/** The integrated server: levels (added by their constructor), players, commands, recipes and the world folder. */
public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RecipeManager recipeManager = new RecipeManager();
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer(Path worldFolder) { this.worldFolder = worldFolder; }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public int getTickCount() { return tickCount; }
    /**
     * Runs the task at once on the calling thread, where Minecraft queues it for the server thread
     * when called from another thread.
     */
    public void execute(Runnable task) { task.run(); }

    /** One server tick: every level ticks. */
    public void tickServer() { tickCount++; for (ServerLevel level : levels.values()) level.tick(() -> true); }

    /** The console's command source: its messages go to standard output. */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(null, this, overworld(), Vec3.ZERO, "Server"); }

    /**
     * Only the levels are saved here; Minecraft's saveEverything also saves the player list.
     */
    public void saveEverything() { for (ServerLevel level : levels.values()) level.save(null, true, false); }
}
