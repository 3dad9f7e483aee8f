// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.client.gui;

import com.ldtteam.blockui.controls.Button;
import com.ldtteam.blockui.controls.ButtonImage;
import com.ldtteam.blockui.views.BOWindow;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModuleView;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A hut module's window (a BlockUI window from its layout) with the module view it shows. */
public abstract class AbstractModuleWindow<V extends AbstractBuildingModuleView> extends BOWindow {
    protected final V moduleView;

    protected AbstractModuleWindow(V moduleView, ResourceLocation layout) { super(layout); this.moduleView = moduleView; }

    /** A window built in code (MineColonies' own layouts are not served here). */
    protected AbstractModuleWindow(V moduleView) { this.moduleView = moduleView; }

    public V getModuleView() { return moduleView; }

    /** Runs the action when the button with this id is clicked. */
    public void registerButton(String id, Runnable action) {
        Button button = findPaneOfTypeByID(id, Button.class);
        if (button != null) button.setHandler(b -> action.run());
    }

    /** Adds a button with this id and label to the window. */
    protected Button addButton(String id, String label) {
        ButtonImage button = new ButtonImage();
        button.setID(id);
        button.setText(Component.literal(label));
        addChild(button);
        return button;
    }
}
