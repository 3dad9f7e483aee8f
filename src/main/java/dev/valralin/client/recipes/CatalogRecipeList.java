/*
 * Extends the MineColonies recipe list window for a crafting module. It relabels the "crafting"
 * button as "Recipe catalog", and craftingClicked opens the catalog on the same module, with this
 * list as the screen to return to.
 */
package dev.valralin.client.recipes;

import com.ldtteam.blockui.controls.Button;
import com.minecolonies.core.client.gui.modules.building.WindowListRecipes;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;

import net.minecraft.network.chat.Component;

public final class CatalogRecipeList extends WindowListRecipes {

    private final CraftingModuleView module;

    public CatalogRecipeList(final CraftingModuleView module) {
        super(module);
        this.module = module;
        final Button button = findPaneOfTypeByID("crafting", Button.class);
        button.setText(Component.literal("Recipe catalog"));
    }

    public void craftingClicked() {
        new RecipeCatalogWindow(module, this).open();
    }
}
