// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.client.gui.modules.building;

import com.ldtteam.blockui.controls.Text;
import com.minecolonies.core.client.gui.AbstractModuleWindow;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;
import net.minecraft.network.chat.Component;

/** The crafting module's recipe list: the taught recipes and a "crafting" button that teaches a new one. */
public class WindowListRecipes extends AbstractModuleWindow<CraftingModuleView> {
    public WindowListRecipes(CraftingModuleView module) {
        super(module);
        Text title = new Text();
        title.setID("title");
        title.setText(module.getDesc());
        addChild(title);
        Text recipes = new Text();
        recipes.setID("recipes");
        recipes.setText(Component.literal(module.getRecipeCount() + " recipes"));
        addChild(recipes);
        addButton("crafting", "Teach recipe");
        registerButton("crafting", this::craftingClicked);
    }

    /** Shown again (as when coming back from another window): the recipe count as it is now. */
    @Override public void onOpened() { findPaneOfTypeByID("recipes", Text.class).setText(Component.literal(moduleView.getRecipeCount() + " recipes")); }

    /** Opens the module's crafting window to teach a recipe. */
    public void craftingClicked() { moduleView.openCraftingGUI(); }
}
