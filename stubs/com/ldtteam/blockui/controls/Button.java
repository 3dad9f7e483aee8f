// Stand-in for BlockUI (com.ldtteam.blockui), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.blockui.controls;

import com.ldtteam.blockui.Pane;
import com.ldtteam.blockui.views.View;

import net.minecraft.network.chat.Component;
import org.w3c.dom.Element;

public class Button extends Pane {
    private Component text = Component.literal("");
    private ButtonHandler handler;

    @Override protected void load(Element e) { super.load(e); text = label(e); }

    public Component getText() { return text; }
    public void setText(Component text) { this.text = text; }
    public void setHandler(ButtonHandler handler) { this.handler = handler; }

    /** A click: to its own handler, else to the nearest ButtonHandler ancestor; false when hidden or disabled. */
    public boolean click() {
        if (!enabled || !isShown()) return false;
        if (handler != null) { handler.onButtonClicked(this); return true; }
        for (View view = parent; view != null; view = view.getParent())
            if (view instanceof ButtonHandler owner) { owner.onButtonClicked(this); return true; }
        return true;
    }

    @Override protected String describe() {
        return (id.isEmpty() ? "" : id + " ") + withTooltip("[" + text.getString() + "]") + (enabled ? "" : " (disabled)");
    }
}
