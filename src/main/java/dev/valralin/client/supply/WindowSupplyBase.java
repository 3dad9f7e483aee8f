/*
 * Base for the supply menu windows. It loads gui/supply/<layout>.xml and offers helpers that set
 * text, button labels and enabled state by pane id. It fills the entries list from NBT rows.
 * Subclasses supply rowText, select and render; onOpened and every server reply call render.
 * enable adds SupplyMenuClient.pending, so controls lock while a request is outstanding. onUpdate
 * also warns after ten seconds of waiting and has the outposts window ask for a refresh every 40
 * updates.
 */
package dev.valralin.client.supply;

import com.ldtteam.blockui.Pane;
import com.ldtteam.blockui.PaneBuilders;
import com.ldtteam.blockui.controls.Button;
import com.ldtteam.blockui.controls.ButtonHandler;
import com.ldtteam.blockui.controls.ItemIcon;
import com.ldtteam.blockui.controls.Text;
import com.ldtteam.blockui.controls.TextField;
import com.ldtteam.blockui.views.BOWindow;
import com.ldtteam.blockui.views.ScrollingList;

import dev.valralin.network.SupplyMenuPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

abstract class WindowSupplyBase extends BOWindow implements ButtonHandler {
	/**
	 * Rows currently shown; subclasses match their selection against them, and showRows replaces
	 * them.
	 */
	final List<CompoundTag> rows = new ArrayList<>();

	private int ticks;

	WindowSupplyBase(String layout) { super(ResourceLocation.fromNamespaceAndPath("valralin", "gui/supply/" + layout + ".xml")); }
	/**
	 * The tooltip repeats the text so clipped values stay readable.
	 */
	void text(String id, String value) { Text pane = findPaneOfTypeByID(id, Text.class); pane.setText(Component.literal(value)); PaneBuilders.singleLineTooltip(Component.literal(value), pane); }
	void label(String id, String value) { findPaneOfTypeByID(id, Button.class).setText(Component.literal(value)); }
	/**
	 * A pending request disables the control whatever the caller asks.
	 */
	void enable(String id, boolean value) { findPaneByID(id).setEnabled(value && !SupplyMenuClient.pending); }
	void list(String key) { showRows(SupplyMenuClient.data.getList(key, Tag.TAG_COMPOUND)); }

	void showRows(ListTag tags) {
		rows.clear(); for (Tag tag : tags) rows.add((CompoundTag) tag);
		ScrollingList list = findPaneOfTypeByID("entries", ScrollingList.class);
		// The provider reads rows by index when panes are drawn, and the click handler passes the
		// row tag itself.
		list.setDataProvider(() -> rows.size(), (index, pane) -> {
			Button b = pane.findPaneOfTypeByID("row", Button.class); ItemIcon icon = pane.findPaneOfTypeByID("icon", ItemIcon.class);
			if (icon != null) {
				ClientLevel level = Minecraft.getInstance().level; icon.setVisible(rows.get(index).contains("item"));
				// Building the stack needs the level's registries, so the icon stays empty when
				// there is no level.
				if (level != null && rows.get(index).contains("item")) icon.setItem(ItemStack.parseOptional(level.registryAccess(), rows.get(index).getCompound("item")));
			}
			// Caps the label at 46 characters: a 50-character text becomes its first 43 plus
			// "...".
			String value = rowText(rows.get(index)); b.setText(Component.literal(value.length() > 46 ? value.substring(0, 43) + "..." : value));
			PaneBuilders.singleLineTooltip(Component.literal(value), b); b.setHandler(clicked -> select(rows.get(index)));
		});
		list.refreshElementPanes();
	}

	abstract String rowText(CompoundTag row);
	abstract void select(CompoundTag row);
	abstract void render();
	public void reply(SupplyMenuPayloads.MenuReply reply) { render(); text("message", reply.message()); }
	public void onOpened() { render(); }

	@Override public void onUpdate() {
		super.onUpdate();
		// Text fields are locked too, since enable only covers panes named by id.
		for (Pane pane : getChildren()) if (pane instanceof TextField) pane.setEnabled(!SupplyMenuClient.pending);
		if (SupplyMenuClient.pending && System.currentTimeMillis() - SupplyMenuClient.sentAt > 10_000L) text("message", "Waiting for server. You can close and reopen this menu.");
		// ticks only advances in the outposts window; every 40th update sends REFRESH unless a
		// request is pending.
		if (this instanceof WindowOutpostsSupplies && ++ticks % 40 == 0 && !SupplyMenuClient.pending) SupplyMenuClient.send(SupplyMenuPayloads.Action.REFRESH, new UUID(0L, 0L));
	}

	@Override public boolean onUnhandledKeyTyped(int key, int scan) {
		// Key code 256 is Escape in GLFW; it routes through the window's back button handling.
		if (key == 256) { onButtonClicked(findPaneOfTypeByID("back", Button.class)); return true; }
		return super.onUnhandledKeyTyped(key, scan);
	}
}
