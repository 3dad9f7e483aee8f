/*
 * Checks RecipeCatalog against a level-1 sawmill in a colony of its own. The server's recipes are
 * replaced by four: stick, torch and ladder to craft, and charcoal to smelt. entries lists the
 * recipes matching a module's type, each with a teachable flag and a restriction. learn adds one
 * production chosen by ingredient indices after checking the key, the choices, duplicates and the
 * hut's capacity. require hands a crafting module only to the colony's managers standing near the
 * hut. Refusals come as IllegalArgumentException, and their messages are matched by prefix.
 */
package dev.valralin.recipes;

import static org.junit.jupiter.api.Assertions.*;

import com.ldtteam.structurize.api.RotationMirror;
import com.minecolonies.api.blocks.ModBlocks;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.ModJobs;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.crafting.CustomRecipe;
import com.minecolonies.core.colony.crafting.CustomRecipeManager;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** RecipeCatalog's rules on a sawmill of a colony of its own: what it may learn, duplicates, capacity, who may use it. */
class RecipeCatalogTest {
    /**
     * x is a random multiple of 16 far from the origin, and the sawmill is placed right at this
     * center.
     */
    private final BlockPos center = new BlockPos(16 * ThreadLocalRandom.current().nextInt(20_000, 1_000_000), 64, 0);
    private final ServerLevel level;
    private final ServerPlayer owner;
    private final IColony colony;
    private final IBuilding sawmill;
    private final AbstractCraftingBuildingModule crafting;

    /**
     * JUnit makes a new instance for each test, so each gets its own server, colony and sawmill.
     */
    RecipeCatalogTest() throws Exception {
        level = new ServerLevel(new MinecraftServer(Files.createTempDirectory("recipe-catalog")), Level.OVERWORLD);
        // The three plank options are numbered 0 oak, 1 spruce and 2 birch in the learn choices
        // below.
        Ingredient planks = Ingredient.of(Items.OAK_PLANKS, Items.SPRUCE_PLANKS, Items.BIRCH_PLANKS);
        // With the recipe set replaced by these four, the catalog lists below are fully
        // predictable.
        level.getServer().getRecipeManager().replaceRecipes(List.of(
            shaped("stick", 1, 2, new ItemStack(Items.STICK, 4), planks, planks),
            shaped("torch", 1, 2, new ItemStack(Items.TORCH, 4), Ingredient.of(Items.COAL, Items.CHARCOAL), Ingredient.of(Items.STICK)),
            shaped("ladder", 1, 1, new ItemStack(Items.LADDER, 3), Ingredient.of(Items.STICK)),
            new RecipeHolder<>(ResourceLocation.withDefaultNamespace("charcoal"), new SmeltingRecipe(Ingredient.of(Items.OAK_LOG), new ItemStack(Items.CHARCOAL)))));
        owner = player("Owner");
        colony = ColonyManager.INSTANCE.createColony(level, center, owner, "Test", "pack");
        level.getChunkAt(center);
        var hut = ModBlocks.blockHutSawmill;
        level.setBlockAndUpdate(center, hut.defaultBlockState());
        hut.onBlockPlacedByBuildTool(level, center, hut.defaultBlockState(), owner, ItemStack.EMPTY, RotationMirror.NONE, "pack", "sawmill1.blueprint");
        sawmill = colony.getServerBuildingManager().getBuilding(center);
        // Level 1 sets the recipe capacity tested below.
        sawmill.setBuildingLevel(1);
        crafting = sawmill.getModule(BuildingModules.SAWMILL_CRAFT);
    }

    private ServerPlayer player(String name) {
        return new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
    }

    private static RecipeHolder<?> shaped(String id, int width, int height, ItemStack result, Ingredient... grid) {
        return new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id), new ShapedRecipe(width, height, List.of(grid), result));
    }

    private List<String> names(AbstractCraftingBuildingModule module) {
        // Names are the hover names of each entry's primary output, in the order entries returns
        // them.
        return RecipeCatalog.entries(level, module).stream().map(e -> e.recipe().getPrimaryOutput().getHoverName().getString()).toList();
    }

    private RecipeCatalog.Entry entry(AbstractCraftingBuildingModule module, String name) {
        // Finds an entry by output name; an unknown name gives index -1, and get then throws.
        return RecipeCatalog.entries(level, module).get(names(module).indexOf(name));
    }

    private void refused(String message, Runnable action) {
        String got = assertThrows(IllegalArgumentException.class, action::run).getMessage();
        // Matches by prefix, so a message may carry more detail after it.
        assertTrue(got.startsWith(message), got);
    }

    /**
     * Passes one ingredient index per choosable cell: Stick takes two and Torch one.
     */
    private void learn(String name, int... choice) { RecipeCatalog.learn(level, crafting, entry(crafting, name).key(), choice); }

    @Test void listsTheRecipesOfTheModulesTypeAndKeepsAutomaticOnesToTheirOwnControls() {
        // Only the three crafting recipes are listed for the crafting module; Charcoal, a smelting
        // recipe, is not.
        assertEquals(List.of("Ladder", "Stick", "Torch"), names(crafting));
        assertTrue(RecipeCatalog.entries(level, crafting).stream().allMatch(RecipeCatalog.Entry::teachable));
        // A smelting module added to the same sawmill lists only Charcoal, and learning it there
        // leaves the crafting module empty.
        AbstractCraftingBuildingModule smelting = new AbstractCraftingBuildingModule.Smelting(ModJobs.sawmill.get());
        ((AbstractBuilding) sawmill).registerModule(smelting);
        assertEquals(List.of("Charcoal"), names(smelting));
        // Charcoal's only ingredient has a single option, so no choices are given.
        RecipeCatalog.learn(level, smelting, entry(smelting, "Charcoal").key(), new int[0]);
        assertEquals(1, smelting.getRecipes().size());
        assertEquals(0, crafting.getRecipes().size());
        // A recipe the hut knows by data is listed but not taught here.
        CustomRecipeManager.getInstance().addRecipe(new CustomRecipe(crafting.getCustomRecipeKey(),
            RecipeStorage.builder().withPrimaryOutput(new ItemStack(Items.LADDER, 3)).withRecipeSource(ResourceLocation.withDefaultNamespace("ladder")).build()));
        RecipeCatalog.Entry ladder = entry(crafting, "Ladder");
        assertFalse(ladder.teachable());
        assertEquals("Automatic recipe", ladder.restriction());
        refused("Automatic recipe", () -> learn("Ladder"));
        // A key that matches no current entry is refused as changed.
        refused("Recipe changed", () -> RecipeCatalog.learn(level, crafting, "minecraft:ladder/0", new int[0]));
        // Plank indices run from 0 to 2, so 3 is out of range; Torch gets three indices where it
        // takes one.
        refused("Invalid ingredient choice.", () -> learn("Stick", 3));
        refused("Invalid ingredient choices.", () -> learn("Torch", 0, 0, 0));
        // Neither refusal taught anything.
        assertEquals(0, crafting.getRecipes().size());
    }

    @Test void learnsEachProductionOnceUpToTheHutsCapacity() {
        // 1, 0 picks spruce planks, then oak.
        learn("Stick", 1, 0);
        refused("Already learned.", () -> learn("Stick", 1, 0));
        refused("Already learned.", () -> learn("Stick", 0, 1)); // the same planks in the other cell
        // 0, 0 is oak in both cells, a different production, so it is learned.
        learn("Stick", 0, 0);
        learn("Torch", 1);
        assertEquals(3, crafting.getRecipes().size());
        // Seven bread recipes added straight to the module bring the count from 3 to 10.
        for (int i = 0; i < 7; i++)
            assertTrue(crafting.addRecipe(IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(
                RecipeStorage.builder().withPrimaryOutput(new ItemStack(Items.BREAD, i + 1)).build())));
        // At level 1 the hut holds 10 recipes, so an eleventh is refused and the count stays at
        // 10.
        refused("Recipe limit reached or recipe locked.", () -> learn("Torch", 0));
        assertEquals(10, crafting.getRecipes().size());
        // Raising the hut to level 2 lifts the limit enough for the eleventh.
        sawmill.setBuildingLevel(2);
        learn("Torch", 0);
        assertEquals(11, crafting.getRecipes().size());
        // ENABLED is shared state, so it is restored in finally even if the assertion fails.
        RecipeCatalogConfig.ENABLED.set(false);
        try {
            // With the catalog off, learning is refused with the disabled message.
            refused("Recipe catalog is disabled", () -> learn("Ladder"));
        } finally {
            RecipeCatalogConfig.ENABLED.set(true);
        }
    }

    @Test void onlyTheColonysManagersNearTheHutMayUseItsCraftingModule() {
        // Runtime id of the sawmill's crafting module, the module that require resolves.
        int craft = BuildingModules.SAWMILL_CRAFT.getRuntimeID();
        // The owner, four blocks from the hut, gets the crafting module itself.
        owner.teleportTo(center.getX(), center.getY(), center.getZ() + 4);
        assertSame(crafting, RecipeCatalog.require(owner, colony.getID(), center, craft));
        // The sawmill's work module id names no crafting module, so the hut is reported
        // unavailable.
        refused("This crafting hut is unavailable.", () -> RecipeCatalog.require(owner, colony.getID(), center, BuildingModules.SAWMILL_WORK.getRuntimeID()));
        ServerPlayer stranger = player("Stranger");
        stranger.teleportTo(center.getX(), center.getY(), center.getZ());
        // Standing at the hut is not enough for a player who does not manage the colony.
        refused("You cannot manage this hut.", () -> RecipeCatalog.require(stranger, colony.getID(), center, craft));
        owner.teleportTo(center.getX() + 20, center.getY(), center.getZ());
        // Twenty blocks away, the owner is too far from the hut.
        refused("Open the catalog near the hut.", () -> RecipeCatalog.require(owner, colony.getID(), center, craft));
    }
}
