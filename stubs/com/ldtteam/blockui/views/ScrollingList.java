// Stand-in for BlockUI (com.ldtteam.blockui), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.blockui.views;

import com.ldtteam.blockui.Pane;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A list whose layout child is the template of one row; its children are the rows built by refreshElementPanes. */
public class ScrollingList extends View {
    private Element template;
    private IntSupplier count;
    private BiConsumer<Integer, Pane> updater;

    @Override protected void loadChildren(Element e) {
        for (Node n = e.getFirstChild(); n != null && template == null; n = n.getNextSibling())
            if (n instanceof Element child) template = child;
    }

    public void setDataProvider(IntSupplier count, BiConsumer<Integer, Pane> updater) { this.count = count; this.updater = updater; }

    /** Rebuilds one row per element from the template and lets the updater fill each. */
    public void refreshElementPanes() {
        children.clear();
        if (count == null) return;
        for (int i = 0; i < count.getAsInt(); i++) {
            Pane row = Pane.create(template);
            addChild(row);
            updater.accept(i, row);
        }
    }

    /** The list's id and row count, then one line per row (redrawn from the data provider, as a frame would). */
    @Override public void dump(List<String> out, String indent) {
        if (!visible) return;
        refreshElementPanes();
        out.add(indent + id + ": " + children.size() + " rows");
        for (int i = 0; i < children.size(); i++) {
            List<String> parts = new ArrayList<>();
            children.get(i).dump(parts, "");
            out.add(indent + "  " + i + ": " + String.join(" | ", parts));
        }
    }
}
