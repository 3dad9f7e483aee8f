/*
 * Builds a founding request step by step in the form tag and sends it to the server. Continue from
 * step 0, where the home warehouse is picked, goes straight to step 2 for the name and
 * coordinates, and previous from step 2 returns to 0. Step 3 edits per-item allowance and reserve
 * into budget. Step 4 shows the server's cost review. fetch asks for the list each step needs; the
 * reply lands in SupplyMenuClient.data, which render reads. Step 3's continue sends REVIEW_REMOTE,
 * and only a successful reply moves to step 4, whose continue sends APPROVE_REMOTE.
 */
package dev.valralin.client.supply;

import com.ldtteam.blockui.controls.Button;
import com.ldtteam.blockui.controls.TextField;

import dev.valralin.menu.RemoteMenuInput;
import dev.valralin.network.SupplyMenuPayloads;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Founding wizard: home warehouse, founders, site, supply allowance and review. */
public final class WindowRemoteFounding extends WindowSupplyBase {
	/**
	 * Request sent for review: name, cap, automatic, home, center and budget.
	 */
	private final CompoundTag form = new CompoundTag();
	/**
	 * Live list of {item, allowance, reserve} entries; a copy replaces it in form just before
	 * review.
	 */
	private final ListTag budget = new ListTag();
	/**
	 * Row whose values are in the allowance and reserve fields; saveItem writes them back before
	 * another row, page or step is shown.
	 */
	private CompoundTag selectedItem;
	/**
	 * step runs 0 to 4 and indexes the title list in render; page goes with each fetch and resets
	 * to 0 when the step changes.
	 */
	private int step, page;
	/**
	 * requested stops a reopen from fetching again; reviewing marks the next reply as the answer
	 * to REVIEW_REMOTE.
	 */
	private boolean requested, reviewing;

	public WindowRemoteFounding() {
		super("founding");
		form.putString("name", "Forestry Outpost");
		// Level cap runs 1 to 5, cycled by the cap button.
		form.putInt("cap", 1);
		form.put("budget", budget);
	}

	private String field(String id) { return findPaneOfTypeByID(id, TextField.class).getText().trim(); }
	private void set(String id, String value) { findPaneOfTypeByID(id, TextField.class).setText(value); }

	@Override
	public void onOpened() {
		super.onOpened();
		set("name", form.getString("name"));
		LocalPlayer player = Minecraft.getInstance().player;
		// Falls back to the origin when there is no player, so the coordinate fields always get
		// numbers.
		BlockPos pos = player == null ? BlockPos.ZERO : player.blockPosition();
		set("x", "" + pos.getX()); set("y", "" + pos.getY()); set("z", "" + pos.getZ());
		if (!requested) { requested = true; fetch(); }
	}

	private void fetch() {
		CompoundTag request = new CompoundTag();
		// Step 0 asks for warehouses, step 1 for citizens, and any other step for budget; continue
		// and previous never call fetch on step 2.
		request.putString("kind", step == 0 ? "warehouses" : step == 1 ? "citizens" : "budget");
		// home reads as 0 until a warehouse is picked.
		request.putInt("page", page); request.putLong("home", form.getLong("home"));
		SupplyMenuClient.remote(SupplyMenuPayloads.Action.REMOTE_OPTIONS, request, new UUID(0L, 0L));
		render();
	}

	@Override
	String rowText(CompoundTag r) {
		if (step == 4) return r.getString("name") + ": need " + r.getInt("needed") + ", allowed " + r.getInt("allowance");
		if (step == 3) return r.getString("name") + " | Home: " + r.getInt("stock");
		// Marks the row whose packed position equals the chosen home; BlockPos.of unpacks the long
		// for display.
		return (form.contains("home") && form.getLong("home") == r.getLong("pos") ? "Selected: " : "") + r.getString("name") + " " + BlockPos.of(r.getLong("pos")).toShortString();
	}

	@Override
	void select(CompoundTag r) {
		if (SupplyMenuClient.pending) return;
		// At step 3 the previous item is saved first; if its fields are invalid, the exception
		// skips the new selection and shows the message.
		try { if (step == 0) { form.putLong("home", r.getLong("pos")); } else if (step == 3) {
			saveItem(); selectedItem = r.copy();
			// Loads the existing budget entry's values, or 0 when the item has none yet.
			CompoundTag value = entry(r); set("allowance", Integer.toString(value == null ? 0 : value.getInt("allowance"))); set("reserve", Integer.toString(value == null ? 0 : value.getInt("reserve")));
			text("message", r.getString("name"));
		} render(); } catch (IllegalArgumentException e) { text("message", e.getMessage()); }
	}

	private CompoundTag entry(CompoundTag row) {
		// Matches entries by equality of the item tags.
		for (Tag value : budget) { CompoundTag t = (CompoundTag) value; if (t.get("item").equals(row.get("item"))) return t; }
		return null;
	}

	private void saveItem() {
		if (selectedItem == null) return;
		// A blank or non-numeric field throws NumberFormatException, which the callers'
		// IllegalArgumentException handlers catch.
		int allowance = Integer.parseInt(field("allowance")), reserve = Integer.parseInt(field("reserve"));
		if (allowance < 0 || reserve < 0 || allowance > 1_000_000 || reserve > 1_000_000) throw new IllegalArgumentException("Use amounts from 0 to 1000000");
		CompoundTag item = entry(selectedItem);
		// The 128 cap applies only to new entries; existing ones can still be changed.
		if (item == null) { if (budget.size() >= 128) throw new IllegalArgumentException("Maximum 128 allowance items"); item = new CompoundTag(); item.put("item", selectedItem.get("item").copy()); budget.add(item); }
		item.putInt("allowance", allowance); item.putInt("reserve", reserve);
	}

	@Override
	void render() {
		text("title", "Found Outpost - " + List.of("Home Warehouse", "Founders", "Site", "Supply Allowance", "Review").get(step));
		for (String id : List.of("name", "x", "y", "z")) findPaneByID(id).setVisible(step == 2);
		findPaneByID("entries").setVisible(step != 2);
		for (String id : List.of("allowance", "reserve", "allowLabels", "pageStock")) findPaneByID(id).setVisible(step == 3);
		findPaneByID("mode").setVisible(step == 2); findPaneByID("cap").setVisible(step == 2);
		label("mode", form.getBoolean("automatic") ? "Automatic in limits" : "Ask before expanding"); label("cap", "Level cap: " + form.getInt("cap"));
		// Step 4 lists the server's cost rows; other non-site steps list remoteChoices entries.
		if (step != 2) showRows(step == 4 ? SupplyMenuClient.data.getCompound("remoteReview").getList("costs", Tag.TAG_COMPOUND) : SupplyMenuClient.data.getCompound("remoteChoices").getList("entries", Tag.TAG_COMPOUND));
		String hint = switch (step) {
			case 0 -> "Supplies travel between warehouses. Couriers work locally."; case 1 -> "Four settlers included."; case 2 -> "Name and floor X / Y / Z. Visit and clear a supported remote site first.";
			case 3 -> "Choose an item: total allowance / amount to leave at Home."; default -> "4 free settlers: Mayor, Builder, Courier, Forester. Eight buildings.";
		}; text("hint", hint);
		label("continue", step == 4 ? "Approve Founding" : step == 3 ? "Review" : "Continue");
		// Step 0 needs a home and step 4 needs a ready review; steps 2 and 3 can always continue.
		enable("continue", step == 0 ? form.contains("home") : step != 4 || SupplyMenuClient.data.getCompound("remoteReview").getBoolean("ready"));
		enable("previous", step > 0); enable("prev", page > 0 && step != 2 && step != 4);
		enable("next", step != 2 && step != 4 && SupplyMenuClient.data.getCompound("remoteChoices").getBoolean("next"));
		enable("mode", true); enable("cap", true); enable("pageStock", true);
		if (step == 4) {
			CompoundTag r = SupplyMenuClient.data.getCompound("remoteReview");
			text("message", r.getString("problem").isBlank() ? (r.getBoolean("ready") ? "Review all founding costs below. Later work uses the remaining allowance." : "Founding allowance is short. Go back to supplies; nothing has been spent.") : r.getString("problem"));
		}
	}

	@Override public void reply(SupplyMenuPayloads.MenuReply reply) {
		// Approval is recognised by the exact reply text and opens the Mayor window with the id
		// returned in the reply.
		if (reply.ok() && reply.message().equals("Founding approved")) { SupplyMenuClient.show(new WindowMayor(reply.data().getCompound("mayor").getUUID("id"))); return; }
		// A failed review stays on step 3 and shows the server's message.
		if (reviewing) { reviewing = false; if (reply.ok()) step = 4; }
		// At step 4 the second render replaces the reply message with the review text.
		super.reply(reply); if (step == 4 && reply.ok()) render();
	}

	@Override public void onButtonClicked(Button b) {
		// While a request is pending, back closes the whole menu instead of returning to the list.
		if (b.getID().equals("back")) { if (SupplyMenuClient.pending) SupplyMenuClient.finish(); else SupplyMenuClient.show(new WindowOutpostsSupplies()); return; }
		if (SupplyMenuClient.pending) return;
		try { switch (b.getID()) {
			case "mode" -> form.putBoolean("automatic", !form.getBoolean("automatic"));
			// Cycles 1→2→3→4→5→1, since 5 % 5 + 1 = 1.
			case "cap" -> form.putInt("cap", form.getInt("cap") % 5 + 1);
			// Saving first keeps typed values; if saving throws, the page does not change.
			case "prev", "next" -> { saveItem(); selectedItem = null; page += b.getID().equals("next") ? 1 : -1; fetch(); }
			// Step 3 goes back to 2, and step 2 goes back to 0.
			case "previous" -> { saveItem(); selectedItem = null; step = step == 2 ? 0 : step - 1; page = 0; if (step != 2) fetch(); }
			// Each visible row gets allowance equal to its shown stock and reserve 0; hitting the
			// 128 limit partway keeps the rows already added.
			case "pageStock" -> { saveItem(); selectedItem = null; for (CompoundTag r : rows) { CompoundTag e = entry(r); if (e == null) { if (budget.size() >= 128) throw new IllegalArgumentException("Maximum 128 allowance items"); e = new CompoundTag(); e.put("item", r.get("item").copy()); budget.add(e); } e.putInt("allowance", r.getInt("stock")); e.putInt("reserve", 0); } text("message", "Allowed the finite stock shown on this page. Review before approval."); }
			case "continue" -> {
				if (step == 4) { SupplyMenuClient.send(SupplyMenuPayloads.Action.APPROVE_REMOTE, new UUID(0L, 0L)); break; }
				// Unparseable coordinates throw before step advances, so the wizard stays on the
				// site step.
				if (step == 2) { form.putString("name", field("name")); form.putLong("center", RemoteMenuInput.center(field("x"), field("y"), field("z")).asLong()); }
				// Sends a snapshot of budget and breaks out, so step changes only when the reply
				// arrives.
				if (step == 3) { saveItem(); form.put("budget", budget.copy()); reviewing = true; SupplyMenuClient.remote(SupplyMenuPayloads.Action.REVIEW_REMOTE, form, new UUID(0L, 0L)); break; }
				step = step == 0 ? 2 : step + 1; page = 0; if (step != 2) fetch();
			}
		} render(); } catch (IllegalArgumentException e) { text("message", e instanceof NumberFormatException ? "Enter whole numbers for coordinates and supplies." : e.getMessage()); }
	}
}
