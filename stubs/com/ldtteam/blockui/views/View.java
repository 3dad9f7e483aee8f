// Stand-in for BlockUI (com.ldtteam.blockui), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.blockui.views;

import com.ldtteam.blockui.Pane;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A pane holding child panes. */
public class View extends Pane {
    protected final List<Pane> children = new ArrayList<>();

    @Override protected void load(Element e) { super.load(e); loadChildren(e); }

    protected void loadChildren(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element child) addChild(Pane.create(child));
    }

    public List<Pane> getChildren() { return children; }

    public void addChild(Pane child) { child.putInside(this); children.add(child); }

    @Override public Pane findPaneByID(String id) {
        if (this.id.equals(id)) return this;
        for (Pane child : children) {
            Pane found = child.findPaneByID(id);
            if (found != null) return found;
        }
        return null;
    }

    @Override public void dump(List<String> out, String indent) {
        if (visible) for (Pane child : children) child.dump(out, indent);
    }
}
