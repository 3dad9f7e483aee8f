// Stand-in for BlockUI (com.ldtteam.blockui), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.blockui.controls;

import com.ldtteam.blockui.Pane;

import net.minecraft.network.chat.Component;
import org.w3c.dom.Element;

public class Text extends Pane {
    private Component text = Component.literal("");

    @Override protected void load(Element e) { super.load(e); text = label(e); }

    public Component getText() { return text; }
    public void setText(Component text) { this.text = text; }

    @Override protected String describe() {
        String shown = text.getString();
        return id.isEmpty() && shown.isEmpty() ? null : (id.isEmpty() ? "" : id + ": ") + withTooltip(shown);
    }
}
