/*
 * Lets a player teach a crafting hut one of its analyzed recipes by choosing ingredients instead
 * of supplying items. A request first passes require, which checks the config switch, the player's
 * distance to the hut, MANAGE_HUTS permission and that the module is a crafting module. entries
 * lists what the module can take, each entry with a key, a restriction text and a teachable flag,
 * using a per-level cache of the vanilla recipe analysis. learn finds an entry by key and turns
 * the choices into a recipe storage through storage, which re-crafts them against the live recipe.
 * It then rejects storages the hut already holds or cannot take, and only then adds the token;
 * each failure is an IllegalArgumentException carrying its reason.
 */
package dev.valralin.recipes;

import com.ldtteam.structurize.items.ItemBuildTool;
import com.ldtteam.structurize.items.ModItems;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.GenericRecipe;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.api.crafting.registry.CraftingType;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.crafting.CustomRecipe;
import com.minecolonies.core.colony.crafting.CustomRecipeManager;
import com.minecolonies.core.colony.crafting.RecipeAnalyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;

public final class RecipeCatalog {
    private RecipeCatalog() {}

    /**
     * One catalog row: restriction is shown text, either the recipe's restrictions or why it
     * cannot be taught here, and storage throws it as the message when teachable is false.
     */
    public record Entry(String key, IGenericRecipe recipe, String restriction, boolean teachable) {}

    /**
     * Records the recipe manager instance the analysis came from, so entries can notice a
     * different manager by identity and rebuild.
     */
    private record Cached(Object manager, Map<CraftingType, List<IGenericRecipe>> recipes) {}

    /** Per-level analyzed recipes, rebuilt when the level's recipe manager changes. */
    private static final Map<ServerLevel, Cached> CACHE = new WeakHashMap<>();

    /**
     * The next entries call for each level rebuilds its analysis from scratch.
     */
    public static void clear() {
        CACHE.clear();
    }

    /** Checks that the player may use the catalog for this hut's crafting module. */
    public static AbstractCraftingBuildingModule require(
            final ServerPlayer player, final int colonyId, final BlockPos hut, final int moduleId) {
        if (!RecipeCatalogConfig.ENABLED.get()) {
            throw new IllegalArgumentException("Recipe catalog is disabled by the server.");
        }
        // closerThan is strict, so a hut exactly 16 blocks away is rejected; the chunk must also
        // be loaded before the building is looked up.
        if (!player.serverLevel().hasChunkAt(hut) || !player.blockPosition().closerThan(hut, 16)) {
            throw new IllegalArgumentException("Open the catalog near the hut.");
        }
        // The colony is searched in the player's own dimension, so an id from another dimension
        // gives null and the permission message.
        final IColony colony = IColonyManager.getInstance().getColonyByDimension(colonyId, player.level().dimension());
        if (colony == null || !colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS)) {
            throw new IllegalArgumentException("You cannot manage this hut.");
        }
        final IBuilding building = colony.getServerBuildingManager().getBuilding(hut);
        // Needs a built hut (level 1 or more) with a loaded tile entity, and the module at
        // moduleId must be a crafting module; the pattern binding supplies the returned value.
        if (building == null || building.getBuildingLevel() < 1 || building.getTileEntity() == null
                || !(building.getModule(moduleId) instanceof AbstractCraftingBuildingModule module)) {
            throw new IllegalArgumentException("This crafting hut is unavailable.");
        }
        return module;
    }

    /** Lists the module's recipes, sorted by output name. */
    public static List<Entry> entries(final ServerLevel level, final AbstractCraftingBuildingModule module) {
        Cached cached = CACHE.get(level);
        // Rebuilt whenever the level's getRecipeManager returns a different object than the one
        // recorded in the cache.
        if (cached == null || cached.manager() != level.getRecipeManager()) {
            cached = new Cached(level.getRecipeManager(), RecipeAnalyzer.buildVanillaRecipesMap(level.getRecipeManager(), level));
            CACHE.put(level, cached);
        }
        // Custom recipes registered under this module's key; their recipe source is compared with
        // each analyzed recipe id to spot automatic recipes.
        final Set<CustomRecipe> customs =
                CustomRecipeManager.getInstance().getRecipes(module.getCustomRecipeKey());
        final LinkedHashMap<String, Entry> result = new LinkedHashMap<>();
        // findRecipes narrows the level-wide map to what this module accepts; recipes with an
        // empty primary output are skipped.
        for (final IGenericRecipe recipe : RecipeAnalyzer.findRecipes(cached.recipes(), module, level)) {
            if (recipe.getPrimaryOutput().isEmpty()) {
                continue;
            }
            // A null recipe id never counts as automatic, even when a custom recipe's source is
            // null too.
            final boolean automatic = customs.stream().anyMatch(c ->
                    Objects.equals(c.getRecipeStorage().getRecipeSource(), recipe.getRecipeId()) && recipe.getRecipeId() != null);
            final String restrictions = String.join("; ",
                    recipe.getRestrictions().get().stream().map(c -> c.getString()).toList());
            // Teachable only when not automatic, with no loot table or required entity, 1 to 9
            // input slots each empty or offering a non-empty stack, and an id resolving to a
            // crafting recipe that fits 3x3 or to a smelting recipe, outside a Domum module. E.g.
            // a 4-slot shaped recipe fitting 3x3 passes, while a 10-slot input list fails.
            final boolean teachable = !automatic
                    && recipe.getLootTable() == null
                    && recipe.getRequiredEntity() == null
                    && recipe.getInputs().size() <= 9
                    && !recipe.getInputs().isEmpty()
                    && recipe.getInputs().stream().allMatch(s ->
                            s.isEmpty() || s.stream().anyMatch(i -> !i.isEmpty()))
                    && recipe.getRecipeId() != null
                    && level.getRecipeManager().byKey(recipe.getRecipeId()).map(h ->
                            (h.value() instanceof CraftingRecipe r && r.canCraftInDimensions(3, 3))
                                    || h.value() instanceof SmeltingRecipe).orElse(false)
                    && !(module instanceof AbstractCraftingBuildingModule.Domum);
            // Example: id minecraft:torch with a hash of -1 gives minecraft:torch/ffffffff, since
            // toUnsignedString prints the raw 32 bits in hex; a null id yields the prefix null.
            final String key = recipe.getRecipeId() + "/" + Integer.toUnsignedString(
                    Objects.hash(recipe.getPrimaryOutput().toString(), recipe.getInputs().toString(), recipe.getGridSize()), 16);
            // putIfAbsent keeps the first recipe seen for a repeated key and drops later ones.
            // Automatic recipes get a fixed label plus any restrictions, teachable ones just their
            // restrictions, and the rest the native-teaching hint.
            result.putIfAbsent(key, new Entry(key, recipe, automatic
                    ? "Automatic recipe" + (restrictions.isEmpty() ? "" : " - " + restrictions)
                    : teachable ? restrictions
                       : "Special recipe; use its native teaching controls", teachable));
        }
        // Sorted by output display name, then by key so equal names keep a stable order;
        // Stream.toList returns an unmodifiable list.
        return result.values().stream()
                .sorted(Comparator.comparing((Entry e) -> e.recipe().getPrimaryOutput().getHoverName().getString())
                        .thenComparing(Entry::key))
                .toList();
    }

    /**
     * Builds the storage a hut would hold, with choices[i] picking the alternative for input slot
     * i. Missing choices default to 0, so an empty array takes the first option everywhere, while
     * more choices than slots is rejected. The picked stacks are then fitted into the live recipe
     * and crafted, so output and remainders come from that recipe rather than the analysis.
     */
    public static IRecipeStorage storage(
            final ServerLevel level, final Entry entry, final int[] choices) {
        if (!entry.teachable()) {
            throw new IllegalArgumentException(entry.restriction());
        }
        final IGenericRecipe recipe = entry.recipe();
        final ArrayList<ItemStorage> inputs = new ArrayList<>();
        if (choices.length > recipe.getInputs().size()) {
            throw new IllegalArgumentException("Invalid ingredient choices.");
        }
        for (int i = 0; i < recipe.getInputs().size(); i++) {
            final List<ItemStack> options = recipe.getInputs().get(i);
            // Empty slots add no input but still use up their index in choices.
            if (options.isEmpty()) {
                continue;
            }
            final int index = i < choices.length ? choices[i] : 0;
            // E.g. a slot with 2 options accepts only 0 or 1, and the chosen stack must not be
            // empty.
            if (index < 0 || index >= options.size() || options.get(index).isEmpty()) {
                throw new IllegalArgumentException("Invalid ingredient choice.");
            }
            // Copied so later changes to the storage's inputs leave the analyzed recipe's stacks
            // untouched.
            inputs.add(new ItemStorage(options.get(index).copy()));
        }
        // The id is resolved again in the current manager; if it no longer exists the player is
        // asked to refresh.
        final RecipeHolder<?> holder = level.getRecipeManager().byKey(recipe.getRecipeId()).orElseThrow(
                () -> new IllegalArgumentException("Recipe changed; refresh the catalog."));
        final ItemStack output;
        final List<ItemStack> remainders;
        if (holder.value() instanceof CraftingRecipe canonical) {
            // Shaped recipes use their own width and height; any other crafting recipe gets a 3x3
            // grid.
            final int width = canonical instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
            final int height = canonical instanceof ShapedRecipe shaped ? shaped.getHeight() : 3;
            final ArrayList<ItemStack> grid = new ArrayList<>(Collections.nCopies(width * height, ItemStack.EMPTY));
            // Fresh copies, because arrange shrinks and grows these stacks while searching.
            final ArrayList<ItemStack> selected = new ArrayList<>(inputs.stream().map(i -> i.getItemStack().copy()).toList());
            // Build tool ingredients are supplied here and kept out of the secondary outputs.
            final ItemBuildTool buildTool = ModItems.buildTool.get();
            // Only the first listed item of each ingredient is checked, and one build tool is
            // added per such ingredient.
            for (final Ingredient ingredient : canonical.getIngredients()) {
                if (ingredient.getItems().length > 0 && ingredient.getItems()[0].is(buildTool)) {
                    selected.add(new ItemStack(buildTool));
                }
            }
            // arrange fills grid slots in ingredient order and must use up every selected stack;
            // the 20,000-call budget caps backtracking, and running out reports failure like a
            // true mismatch.
            if (!arrange(canonical.getIngredients(), 0, selected, grid, new int[] {20_000})) {
                throw new IllegalArgumentException("These ingredients do not form this recipe: " + recipe.getRecipeId());
            }
            final CraftingInput input = CraftingInput.of(width, height, grid);
            // The recipe's own matches check runs on the arranged grid, catching anything the
            // per-slot Ingredient tests did not.
            if (!canonical.matches(input, level)) {
                throw new IllegalArgumentException("These ingredients do not form this recipe: " + recipe.getRecipeId());
            }
            output = canonical.assemble(input, level.registryAccess());
            // Remainders come from the same input as the output, so containers left behind match
            // this exact arrangement.
            remainders = canonical.getRemainingItems(input);
        } else if (holder.value() instanceof SmeltingRecipe smelting) {
            // Furnace recipes take exactly one input with an amount of 1.
            if (inputs.size() != 1 || inputs.getFirst().getAmount() != 1) {
                throw new IllegalArgumentException("Unsupported furnace ingredients.");
            }
            final SingleRecipeInput input = new SingleRecipeInput(inputs.getFirst().getItemStack().copy());
            if (!smelting.matches(input, level)) {
                throw new IllegalArgumentException("Invalid furnace ingredient.");
            }
            output = smelting.assemble(input, level.registryAccess());
            remainders = smelting.getRemainingItems(input);
        } else {
            // Reached when the id now maps to a recipe that is neither crafting nor smelting.
            throw new IllegalArgumentException("Use native teaching for this special recipe.");
        }
        if (output.isEmpty()) {
            throw new IllegalArgumentException("This selection has no crafting result.");
        }
        // Secondary outputs are the non-empty remainders minus build tools, copied; grid size,
        // intermediate and required tool come from the analyzed recipe.
        return RecipeStorage.builder()
                .withInputs(inputs)
                .withPrimaryOutput(output)
                .withSecondaryOutputs(remainders.stream().filter(
                        s -> !s.isEmpty() && !s.is(ModItems.buildTool.get())).map(ItemStack::copy).toList())
                .withGridSize(recipe.getGridSize())
                .withIntermediate(recipe.getIntermediate())
                .withRequiredTool(recipe.getRequiredTool())
                .build();
    }

    /** Places the selected stacks into the grid slots by backtracking, within a step budget. */
    private static boolean arrange(final List<Ingredient> ingredients, final int slot,
            final List<ItemStack> remaining, final List<ItemStack> grid, final int[] budget) {
        // Every call, even one that only skips an empty ingredient, spends one unit of the shared
        // budget; once it goes negative every further call returns false and the search unwinds.
        if (--budget[0] < 0) {
            return false;
        }
        // Surplus items left unplaced reject the arrangement, so extra ingredients cannot slip
        // into a storage.
        if (slot == ingredients.size()) {
            return remaining.stream().allMatch(ItemStack::isEmpty);
        }
        final Ingredient ingredient = ingredients.get(slot);
        // The grid slot stays ItemStack.EMPTY from its initial fill.
        if (ingredient.isEmpty()) {
            return arrange(ingredients, slot + 1, remaining, grid, budget);
        }
        // Each matching stack is tried in turn: one unit moves into the slot, and on failure it is
        // returned and the slot cleared, restoring remaining and grid exactly.
        for (final ItemStack stack : remaining) {
            if (stack.isEmpty() || !ingredient.test(stack)) {
                continue;
            }
            final ItemStack unit = stack.copyWithCount(1);
            stack.shrink(1);
            grid.set(slot, unit);
            if (arrange(ingredients, slot + 1, remaining, grid, budget)) {
                return true;
            }
            stack.grow(1);
            grid.set(slot, ItemStack.EMPTY);
        }
        return false;
    }

    public static boolean known(final AbstractCraftingBuildingModule module, final IRecipeStorage storage) {
        final IRecipeManager manager = IColonyManager.getInstance().getRecipeManager();
        // Each token the module holds is resolved through the colony-wide manager; a token with no
        // storage maps to null, which sameProduction treats as no match.
        return module.getRecipes().stream().map(manager.getRecipes()::get)
                .anyMatch(existing -> sameProduction(existing, storage));
    }

    /**
     * Identifies whether two stored recipes consume and produce identical things.
     */
    private static boolean sameProduction(final IRecipeStorage a, final IRecipeStorage b) {
        if (a == null || b == null) {
            return false;
        }
        // Differing grid sizes only count as different when one of them is below 2.
        final int gridA = a.getGridSize(), gridB = b.getGridSize();
        // E.g. sizes 2 and 3 can still match, while 1 and 3 cannot.
        if (gridA != gridB && !(gridA >= 2 && gridB >= 2)) {
            return false;
        }
        if (!Objects.equals(a.getIntermediate(), b.getIntermediate())
                || a.getRequiredTool() != b.getRequiredTool()
                || !Objects.equals(a.getRecipeSource(), b.getRecipeSource())) {
            return false;
        }
        if (!Objects.equals(a.getLootTable(), b.getLootTable())
                || !a.getRecipeType().getId().equals(b.getRecipeType().getId())
                || !sameStack(a.getPrimaryOutput(), b.getPrimaryOutput())) {
            return false;
        }
        // Inputs are compared as multisets: each input of a claims a distinct input of b with
        // equal amount, definition and components, so [2 planks, 1 stick] matches [1 stick, 2
        // planks], and leftovers in b mean a mismatch.
        final ArrayList<ItemStorage> remaining = new ArrayList<>(b.getCleanedInput());
        for (final ItemStorage input : a.getCleanedInput()) {
            int match = -1;
            for (int i = 0; i < remaining.size(); i++) {
                final ItemStorage candidate = remaining.get(i);
                if (input.getAmount() == candidate.getAmount()
                        && input.matchDefinitionEquals(candidate)
                        && ItemStack.isSameItemSameComponents(input.getItemStack(), candidate.getItemStack())) {
                    match = i;
                    break;
                }
            }
            if (match < 0) {
                return false;
            }
            remaining.remove(match);
        }
        // The three lists are compared the same order-free way as the inputs.
        return remaining.isEmpty()
                && sameStacks(a.getSecondaryOutputs(), b.getSecondaryOutputs())
                && sameStacks(a.getCraftingTools(), b.getCraftingTools())
                && sameStacks(a.getAlternateOutputs(), b.getAlternateOutputs());
    }

    private static boolean sameStack(final ItemStack a, final ItemStack b) {
        // Both count and item with components must agree, so 4 torches differ from 8.
        return a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
    }

    private static boolean sameStacks(final List<ItemStack> a, final List<ItemStack> b) {
        // Order-free multiset comparison: [A, A] against [A, B] fails because the second A finds
        // nothing left to claim.
        final ArrayList<ItemStack> remaining = new ArrayList<>(b);
        for (final ItemStack stack : a) {
            int match = -1;
            for (int i = 0; i < remaining.size(); i++) {
                if (sameStack(stack, remaining.get(i))) {
                    match = i;
                    break;
                }
            }
            if (match < 0) {
                return false;
            }
            remaining.remove(match);
        }
        return remaining.isEmpty();
    }

    /**
     * Teaches the hut the selected recipe without taking items from the player.
     */
    public static void learn(
            final ServerLevel level, final AbstractCraftingBuildingModule module, final String key, final int[] choices) {
        // The switch is checked again here because learn does not call require itself.
        if (!RecipeCatalogConfig.ENABLED.get()) {
            throw new IllegalArgumentException("Recipe catalog is disabled by the server.");
        }
        // The key is resolved against a freshly built list, so an entry that vanished or changed
        // key since the player's listing fails with a refresh request.
        final Entry entry = entries(level, module).stream().filter(e -> e.key().equals(key)).findFirst().orElseThrow(
                () -> new IllegalArgumentException("Recipe changed; refresh the catalog."));
        final IRecipeStorage storage = storage(level, entry, choices);
        // Duplicates and incompatible recipes are rejected before the storage is handed to the
        // recipe manager.
        if (known(module, storage)) {
            throw new IllegalArgumentException("Already learned. Use the hut recipe list to enable it if disabled.");
        }
        // Compatibility is judged on a generic recipe built from the new storage, not on the
        // analyzed one.
        if (!module.isRecipeCompatible(GenericRecipe.builder(storage).build())) {
            throw new IllegalArgumentException("This hut cannot learn that recipe.");
        }
        final IToken<?> token =
                IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(storage);
        // A false result means the module refused the token; the message points to capacity or a
        // locked recipe.
        if (!module.addRecipe(token)) {
            throw new IllegalArgumentException("Recipe limit reached or recipe locked. Upgrade the hut or free a recipe slot.");
        }
    }
}
