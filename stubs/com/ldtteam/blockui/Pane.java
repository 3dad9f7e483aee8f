// Stand-in for BlockUI (com.ldtteam.blockui), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.blockui;

import com.ldtteam.blockui.controls.ButtonImage;
import com.ldtteam.blockui.controls.ItemIcon;
import com.ldtteam.blockui.controls.Text;
import com.ldtteam.blockui.controls.TextFieldVanilla;
import com.ldtteam.blockui.views.ScrollingList;
import com.ldtteam.blockui.views.View;

import java.util.List;

import net.minecraft.network.chat.Component;
import org.w3c.dom.Element;

/** A layout element: id, parent, enabled and visible; no drawing (pos and size are not kept). */
public class Pane {
    protected String id = "";
    protected View parent;
    protected boolean enabled = true, visible = true;
    Component tooltip;

    /** Builds the pane of a layout tag with its attributes and children. */
    public static Pane create(Element e) {
        Pane pane = switch (e.getTagName()) {
            case "view", "group", "scrollgroup", "box", "switch", "dropdown" -> new View();
            case "list" -> new ScrollingList();
            case "text" -> new Text();
            case "button", "toggle", "checkbox" -> new ButtonImage();
            case "input" -> new TextFieldVanilla();
            case "itemicon" -> new ItemIcon();
            case "image" -> new Pane();
            default -> throw new IllegalArgumentException("Unknown BlockUI tag <" + e.getTagName() + ">");
        };
        pane.load(e);
        return pane;
    }

    protected void load(Element e) {
        id = e.getAttribute("id");
        visible = !e.getAttribute("visible").equals("false");
        enabled = !e.getAttribute("enabled").equals("false");
    }

    /** The label attribute (or the tag's text); "$(key)" is a translation key. */
    protected static Component label(Element e) {
        String value = e.hasAttribute("label") ? e.getAttribute("label") : e.getTextContent().trim();
        return value.startsWith("$(") && value.endsWith(")") ? Component.translatable(value.substring(2, value.length() - 1)) : Component.literal(value);
    }

    public String getID() { return id; }
    public void setID(String id) { this.id = id; }
    public View getParent() { return parent; }
    public void putInside(View view) { parent = view; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    /** Visible together with all its ancestors. */
    public boolean isShown() { return visible && (parent == null || parent.isShown()); }

    public Pane findPaneByID(String id) { return this.id.equals(id) ? this : null; }

    /** The pane with this id below (or at) this one, null when absent; a pane of another type is an error. */
    public final <T extends Pane> T findPaneOfTypeByID(String id, Class<T> type) {
        Pane pane = findPaneByID(id);
        if (pane != null && !type.isInstance(pane)) throw new IllegalArgumentException("Pane " + id + " is not a " + type.getSimpleName());
        return type.cast(pane);
    }

    /** What the player reads on this pane, one line, or null for nothing. */
    protected String describe() { return null; }

    protected String withTooltip(String shown) {
        return tooltip == null || tooltip.getString().equals(shown) ? shown : shown + " (tooltip: " + tooltip.getString() + ")";
    }

    /** Adds the lines of this pane and its shown children (a text's further lines indented under it). */
    public void dump(List<String> out, String indent) {
        String line = visible ? describe() : null;
        if (line != null) out.add(indent + line.replace("\n", "\n" + indent + "  "));
    }
}
