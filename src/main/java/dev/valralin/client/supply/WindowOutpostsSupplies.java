/*
 * Shows one list screen that switches between the settlement's districts and its supply routes,
 * both read from SupplyMenuClient.data. render rebuilds the rows and finds the chosen row again by
 * its stored id, so a selection survives each refresh. It then calls details, which sets button
 * visibility and state and the detail text. Clicks open another window, page the list through
 * SupplyMenuClient.page, or send an action carrying the selected id. While a request is pending,
 * only back is handled.
 */
package dev.valralin.client.supply;

import com.ldtteam.blockui.controls.Button;

import dev.valralin.network.SupplyMenuPayloads;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class WindowOutpostsSupplies extends WindowSupplyBase {
	/**
	 * True shows routes and false shows districts; it decides the row text, the paging keys and
	 * which buttons are shown.
	 */
	private boolean routes;
	/**
	 * Stop takes two clicks: the first sets this flag, the second sends STOP_ROUTE. Choosing a row
	 * or switching tabs clears it, so a leftover confirmation cannot stop a different route.
	 */
	private boolean confirmStop;
	/**
	 * Id of the selected row, kept across render calls; the zero UUID marks no selection and keeps
	 * pause and stop disabled.
	 */
	private UUID selected = new UUID(0L, 0L);
	/**
	 * The selected row's tag, or an empty tag when nothing matches, which the getters read as
	 * false, 0 or "".
	 */
	private CompoundTag chosen = new CompoundTag();

	/**
	 * Opens on the districts tab.
	 */
	public WindowOutpostsSupplies() { this(false); }

	public WindowOutpostsSupplies(boolean routes) {
		super("main");
		this.routes = routes;
	}

	@Override
	String rowText(CompoundTag r) {
		return routes
			? r.getString("itemName") + " — " + r.getString("status")
			: r.getString("name") + " — " + r.getString("status");
	}

	@Override
	void select(CompoundTag r) {
		chosen = r;
		selected = r.getUUID("id");
		confirmStop = false;
		details();
	}

	@Override
	void render() {
		text("title", SupplyMenuClient.data.getString("name") + " · Outposts & Supplies");
		if (routes) {
			list("routes");
		} else {
			ListTag combined = new ListTag();
			for (Tag t : SupplyMenuClient.data.getList("districts", Tag.TAG_COMPOUND)) {
				// Copying keeps the suffix out of SupplyMenuClient.data, so it is not written into
				// the shared tag and added again on a later render.
				CompoundTag local = (CompoundTag) t.copy();
				// Only non-remote rows with a non-zero id get the suffix, so "North" becomes
				// "North (Local District)".
				if (!local.getBoolean("remote") && !local.getUUID("id").equals(new UUID(0L, 0L))) {
					local.putString("name", local.getString("name") + " (Local District)");
				}
				combined.add(local);
			}
			showRows(combined);
		}
		// If the selected id is no longer in the fresh rows, chosen becomes empty while selected
		// keeps the old id, and the active check in details goes false.
		chosen = rows.stream().filter(r -> r.getUUID("id").equals(selected)).findFirst().orElse(new CompoundTag());
		label("new", routes ? "New Route" : "Found Outpost");
		// rp and dp hold the current page index, so page 0 disables prev; rn and dn are the
		// server's has-next flags.
		enable("prev", SupplyMenuClient.data.getInt(routes ? "rp" : "dp") > 0);
		enable("next", SupplyMenuClient.data.getBoolean(routes ? "rn" : "dn"));
		text("message", SupplyMenuClient.data.getString("problem"));
		details();
	}

	private void details() {
		// Manage is shown only on the districts tab for remote rows, and it needs a chosen row to
		// be usable.
		findPaneByID("manage").setVisible(!routes && chosen.getBoolean("remote"));
		enable("manage", !chosen.isEmpty());
		findPaneByID("local").setVisible(!routes);
		label("stop", confirmStop ? "Confirm Stop" : "Stop Route");
		// Both must hold: a matching row and a non-zero id.
		boolean active = !chosen.isEmpty() && !selected.equals(new UUID(0L, 0L));
		// Remote districts cannot be paused here; disabled rows cannot be paused or stopped.
		enable("pause", active && !chosen.getBoolean("disabled") && !chosen.getBoolean("remote"));
		findPaneByID("stop").setVisible(routes);
		enable("stop", active && !chosen.getBoolean("disabled"));
		label("pause", chosen.getBoolean("paused") ? "Resume" : "Pause");
		if (confirmStop) {
			text("details", Component.translatable("valralin.menu.stop_confirm").getString());
		} else if (chosen.isEmpty()) {
			text("details", routes
				? "Create a route to supply an outpost or bring its goods home. Remote cargo uses warehouses; couriers deliver locally."
				: "Found a remote settlement, or select an outpost to open its Mayor page.");
		} else if (chosen.getBoolean("remote")) {
			text("details", chosen.getString("name") + "\n" + chosen.getString("status") + "\nOpen Mayor for buildings, supplies and health.");
		} else {
			text("details", routes
				? chosen.getString("source") + " → " + chosen.getString("destination") + "\nKeep: "
					+ chosen.getInt("target") + " · Leave: " + chosen.getInt("reserve") + "\nShipment: "
					+ chosen.getInt("batch") + " · Cargo: " + chosen.getInt("cargo") + "\nArrival: "
					+ chosen.getInt("seconds") + "s · Delivered: " + chosen.getLong("delivered") + "\n"
					+ chosen.getString("status")
				: chosen.getString("name") + "\n" + chosen.getInt("huts") + " huts · "
					+ chosen.getString("status") + "\nPausing stops local courier work. Supply routes have separate pause controls.");
		}
	}

	@Override
	public void onButtonClicked(Button b) {
		if (b.getID().equals("back")) {
			// Back is checked before the pending guard, so the user can always leave; it returns
			// to surveys when the data carries survey.
			if (SupplyMenuClient.data.contains("survey")) SupplyMenuClient.show(new WindowSurveys()); else SupplyMenuClient.finish();
			return;
		}
		if (SupplyMenuClient.pending) return;
		switch (b.getID()) {
			case "back" -> SupplyMenuClient.finish();
			// Switching tabs clears the selection and any stop confirmation before redrawing.
			case "outposts", "routes" -> { routes = b.getID().equals("routes"); selected = new UUID(0L, 0L); confirmStop = false; render(); }
			case "new" -> SupplyMenuClient.show(routes ? new WindowSupplyRouteSetup() : new WindowRemoteFounding());
			case "local" -> SupplyMenuClient.show(new WindowOutpostSetup());
			// Opens the Mayor window first, then asks the server for that mayor's data.
			case "manage" -> { SupplyMenuClient.show(new WindowMayor(selected)); SupplyMenuClient.send(SupplyMenuPayloads.Action.VIEW_MAYOR, selected); }
			case "prev", "next" -> SupplyMenuClient.page(routes ? "rp" : "dp", b.getID().equals("next") ? 1 : -1);
			// Picks one of four actions from the tab and the row's current paused flag.
			case "pause" -> SupplyMenuClient.send(routes
				? (chosen.getBoolean("paused") ? SupplyMenuPayloads.Action.RESUME_ROUTE : SupplyMenuPayloads.Action.PAUSE_ROUTE)
				: (chosen.getBoolean("paused") ? SupplyMenuPayloads.Action.RESUME_OUTPOST : SupplyMenuPayloads.Action.PAUSE_OUTPOST), selected);
			case "stop" -> {
				// The second click sends the stop and resets the label; the first only asks for
				// confirmation, and nothing goes to the server.
				if (confirmStop) { SupplyMenuClient.send(SupplyMenuPayloads.Action.STOP_ROUTE, selected); confirmStop = false; label("stop", "Stop Route"); }
				else { confirmStop = true; label("stop", "Confirm Stop"); text("details", Component.translatable("valralin.menu.stop_confirm").getString()); }
			}
		}
	}
}
