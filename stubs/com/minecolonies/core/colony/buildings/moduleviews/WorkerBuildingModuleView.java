// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.moduleviews;

import com.ldtteam.blockui.controls.Text;
import com.ldtteam.blockui.views.BOWindow;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModuleView;
import net.minecraft.network.chat.Component;

/** Client view of a worker module. */
public class WorkerBuildingModuleView extends AbstractBuildingModuleView {
    @Override
    public BOWindow getWindow() {
        BOWindow window = new BOWindow();
        Text text = new Text();
        text.setID("workers");
        text.setText(getDesc());
        window.addChild(text);
        return window;
    }
}
