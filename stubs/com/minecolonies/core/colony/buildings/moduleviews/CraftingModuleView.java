// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.moduleviews;

import com.ldtteam.blockui.controls.Text;
import com.ldtteam.blockui.views.BOWindow;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModuleView;
import com.minecolonies.core.client.gui.modules.building.WindowListRecipes;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import net.minecraft.network.chat.Component;

/** Client view of a crafting module; in the one-process host it reads the server module directly. */
public class CraftingModuleView extends AbstractBuildingModuleView {
    public BOWindow getWindow() { return new WindowListRecipes(this); }

    @Override public Component getDesc() { return Component.literal("Recipes"); }

    private AbstractCraftingBuildingModule module() {
        var colony = IColonyManager.getInstance().getColonies(net.minecraft.client.Minecraft.getInstance().level).stream()
            .filter(c -> c.getID() == getColony().getID()).findFirst().orElse(null);
        var building = colony == null ? null : colony.getServerBuildingManager().getBuilding(getBuildingView().getID());
        return building != null && building.getModule(getProducer().getRuntimeID()) instanceof AbstractCraftingBuildingModule m ? m : null;
    }

    public int getRecipeCount() { var m = module(); return m == null ? 0 : m.getRecipes().size(); }

    /** Opens the crafting grid window (where a player teaches a recipe by hand). */
    public void openCraftingGUI() {
        // This stub only opens a window with a title line and no grid, unlike MineColonies, which
        // opens a crafting grid for teaching.
        BOWindow window = new BOWindow();
        Text title = new Text();
        title.setID("title");
        title.setText(Component.literal("Crafting grid: place the ingredients to teach a recipe"));
        window.addChild(title);
        window.open();
    }
}
