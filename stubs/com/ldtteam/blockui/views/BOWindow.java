// Stand-in for BlockUI (com.ldtteam.blockui), not part of the mod: only what Colony Horizons calls.
package com.ldtteam.blockui.views;

import com.ldtteam.blockui.BOScreen;
import com.ldtteam.blockui.Pane;
import com.ldtteam.blockui.controls.Button;
import com.ldtteam.blockui.controls.TextField;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * A window built from the layout XML at assets/&lt;namespace&gt;/&lt;path&gt; on the class path.
 * Host hooks: current(), onUpdate() each client tick, click, clickRow, type, dump.
 */
public class BOWindow extends View {
    private final BOScreen screen = new BOScreen(this);

    public BOWindow() {}

    public BOWindow(ResourceLocation layout) {
        String file = "assets/" + layout.getNamespace() + "/" + layout.getPath();
        // This stub reads the layout straight from the class path, unlike BlockUI, which loads it
        // through the game's resource manager.
        try (InputStream in = BOWindow.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) throw new IllegalArgumentException("Missing BlockUI layout " + file);
            load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read BlockUI layout " + file + ": " + e.getMessage(), e);
        }
    }

    /** The window on the client's current screen, or null. */
    public static BOWindow current() { return Minecraft.getInstance().screen instanceof BOScreen s ? s.getWindow() : null; }

    public BOScreen getScreen() { return screen; }

    /** Becomes the client's screen (then onOpened). */
    public void open() { Minecraft.getInstance().setScreen(screen); }

    public void close() { if (Minecraft.getInstance().screen == screen) Minecraft.getInstance().setScreen(null); }

    public void onOpened() {}
    public void onUpdate() {}

    /** Escape (256) closes the window. */
    public boolean onUnhandledKeyTyped(int key, int scan) {
        if (key != 256) return false;
        close();
        return true;
    }

    /** Clicks the button with this id; false when absent, hidden or disabled. */
    public boolean click(String id) {
        Button button = findPaneOfTypeByID(id, Button.class);
        return button != null && button.click();
    }

    /** Clicks the first button of row n of the list with this id. */
    public boolean clickRow(String listId, int row) {
        ScrollingList list = findPaneOfTypeByID(listId, ScrollingList.class);
        if (list == null || row < 0 || row >= list.getChildren().size()) return false;
        Button button = firstButton(list.getChildren().get(row));
        return button != null && button.click();
    }

    private static Button firstButton(Pane pane) {
        if (pane instanceof Button button) return button;
        if (pane instanceof View view) for (Pane child : view.getChildren()) if (firstButton(child) instanceof Button b) return b;
        return null;
    }

    /** Types into the text field with this id (replacing its text); false when absent, hidden or disabled. */
    public boolean type(String id, String text) {
        TextField field = findPaneOfTypeByID(id, TextField.class);
        if (field == null || !field.isEnabled() || !field.isShown()) return false;
        field.setText(text);
        return true;
    }

    /** What the player sees: one line per shown pane with text ("id: text", "id [label]", "id = \"input\"", "id {n item}"), lists with their rows. */
    public String dump() {
        List<String> out = new ArrayList<>();
        dump(out, "");
        return String.join("\n", out);
    }
}
