/*
 * Supply-menu window for creating a local district outpost. The player names it and toggles
 * eligible Home huts from the paged "huts" list. Review sends the name and chosen positions, and a
 * "draft" reply switches the list to the huts the district would contain. Activation is allowed
 * only while reviewed is set and the current name still equals the reviewed one. An "Outpost
 * activated" reply returns to the outposts list.
 */
package dev.valralin.client.supply;

import com.ldtteam.blockui.controls.Button;
import com.ldtteam.blockui.controls.TextField;

import dev.valralin.network.SupplyMenuPayloads;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class WindowOutpostSetup extends WindowSupplyBase {

    /**
     * Chosen hut positions in selection order, capped at 32 by select.
     */
    private final Set<BlockPos> selected = new LinkedHashSet<>();
    /**
     * True while the list shows the server's draft instead of the selectable huts.
     */
    private boolean reviewed;
    /**
     * Set only while a review request is out, so an unrelated reply carrying a draft is not taken
     * as a review.
     */
    private boolean waitingReview;
    /**
     * Name the server used in the last review, compared with the field on create.
     */
    private String reviewedName = "";

    public WindowOutpostSetup() {
        super("outpost");
    }

    @Override
    String rowText(final CompoundTag r) {
        // Draft rows show only name and position, with no tick or district.
        if (reviewed)
            return r.getString("name") + " · "
                + BlockPos.of(r.getLong("pos"))
                    .toShortString();
        return (
            selected.contains(BlockPos.of(r.getLong("pos"))) ? "✓ " : ""
        ) + r.getString("name") + " · "
            + r.getString("district") + " · "
            + BlockPos.of(r.getLong("pos")).toShortString();
    }

    @Override
    void select(final CompoundTag r) {
        // While the draft is shown, rows cannot be toggled.
        if (reviewed) {
            text(
                "message",
                "Reviewed huts shown. Change the name or return to start over."
            );
            return;
        }
        // Only eligible huts in the "Home" district can be picked.
        if (r.getBoolean("eligible")
            && r.getString("district").equals("Home")) {
            final BlockPos pos =
                BlockPos.of(r.getLong("pos"));
            // remove doubles as the toggle: a selected hut is removed, otherwise it is added. The
            // cap therefore blocks only adding, so with 32 selected, clicking a selected hut still
            // removes it.
            if (!selected.remove(pos)) {
                if (selected.size() == 32) {
                    text("message", "Maximum 32 huts");
                    return;
                }
                selected.add(pos);
            }
            // Any change to the selection invalidates a previous review.
            reviewed = false;
            render();
        } else
            text("message", "Choose a completed Home hut");
    }

    @Override
    void render() {
        text("title", "Local District");
        text("hint", "Name it, then select its huts");
        if (reviewed)
            showRows(SupplyMenuClient.data.getCompound("draft")
                .getList("buildings", Tag.TAG_COMPOUND));
        else
            list("huts");
        text(
            "details",
            reviewed
                ? reviewText()
                : selected.size()
                    + " huts selected. Review includes any other huts inside the boundary. Couriers and their warehouses must stay together."
        );
        // Create needs a review and review needs at least one hut; paging follows the "hp" offset
        // and the server's "hn" flag.
        enable("create", reviewed);
        enable("review", !selected.isEmpty());
        enable("prev", SupplyMenuClient.data.getInt("hp") > 0);
        enable("next", SupplyMenuClient.data.getBoolean("hn"));
    }

    private String reviewText() {
        final CompoundTag d =
            SupplyMenuClient.data.getCompound("draft");
        return d.getInt("huts") + " huts / "
            + d.getInt("chunks") + " chunks\n"
            + "Scroll the list to review ALL included huts. Activate when ready. "
            + "Couriers stay within this district.";
    }

    @Override
    public void reply(final SupplyMenuPayloads.MenuReply response) {
        if (response.ok()
            && response.message()
                .equals("Outpost activated")) {
            SupplyMenuClient.show(new WindowOutpostsSupplies());
            return;
        }
        // The review only counts if the name was not edited while it was pending.
        if (waitingReview
            && response.ok()
            && response.data().contains("draft")) {
            reviewed = true;
            // The name the server returned is kept for the check when creating.
            reviewedName = response.data()
                .getCompound("draft")
                .getString("name");
            if (!reviewedName.equals(findPaneOfTypeByID(
                "name",
                TextField.class
            ).getText().trim()))
                reviewed = false;
        }
        // Any reply ends the wait, including a failed review.
        waitingReview = false;
        super.reply(response);
    }

    @Override
    public void onButtonClicked(final Button b) {
        // Back while pending abandons the session via finish; otherwise it only returns to the
        // outposts list.
        if (b.getID().equals("back")
            && SupplyMenuClient.pending) {
            SupplyMenuClient.finish();
            return;
        }
        if (SupplyMenuClient.pending)
            return;
        // Names are trimmed before review or create, so "  North " and "North" count as the same
        // name.
        final String name =
            findPaneOfTypeByID("name", TextField.class)
                .getText()
                .trim();
        switch (b.getID()) {
            case "back" ->
                SupplyMenuClient.show(
                    new WindowOutpostsSupplies()
                );
            // Both paging buttons shift the "hp" offset through SupplyMenuClient.page, which rolls
            // back if the refresh fails.
            case "prev", "next" ->
                SupplyMenuClient.page(
                    "hp",
                    b.getID().equals("next") ? 1 : -1
                );
            case "review" -> {
                // Marks the review as outstanding; the positions are copied, so later toggles do
                // not change the request already sent.
                reviewed = false;
                waitingReview = true;
                SupplyMenuClient.send(
                    SupplyMenuPayloads.Action.REVIEW_OUTPOST,
                    name,
                    List.copyOf(selected),
                    new UUID(0, 0),
                    64,
                    0,
                    8
                );
            }
            case "create" -> {
                // Editing the name after a review forces a new review before activation.
                if (!name.equals(reviewedName)) {
                    reviewed = false;
                    render();
                    text(
                        "message",
                        "Name changed; review again"
                    );
                    return;
                }
                // The create request carries no name or huts of its own.
                SupplyMenuClient.send(
                    SupplyMenuPayloads.Action.CREATE_OUTPOST,
                    new UUID(0, 0)
                );
            }
        }
    }
}
