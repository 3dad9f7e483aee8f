// Stand-in for BlockUI (com.ldtteam.blockui), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.blockui.controls;

import com.ldtteam.blockui.Pane;

import org.w3c.dom.Element;

/** A one-line text input holding at most maxlength characters (32 unless the layout says). */
public class TextField extends Pane {
    private String text = "";
    private int maxTextLength = 32;

    @Override protected void load(Element e) {
        super.load(e);
        if (e.hasAttribute("maxlength")) maxTextLength = Integer.parseInt(e.getAttribute("maxlength"));
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text.length() > maxTextLength ? text.substring(0, maxTextLength) : text; }

    @Override protected String describe() { return id + " = \"" + text + "\"" + (enabled ? "" : " (disabled)"); }
}
