/*
 * Supply-menu window for one outpost's mayor, identified by the UUID passed in. render reads the
 * "mayor" compound from SupplyMenuClient.data and shows status text plus one of four lists (needs,
 * budget, upgrades, expansions) chosen by three flags. The "view" button steps through the lists
 * locally, without a request. Clicking a row in the upgrades or expansions list asks the server
 * for a review, and a matching reply switches to WindowUpgradeReview. Refresh and pause/resume go
 * through SupplyMenuClient.send with this id.
 */
package dev.valralin.client.supply;

import com.ldtteam.blockui.controls.Button;

import dev.valralin.network.SupplyMenuPayloads;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class WindowMayor
    extends WindowSupplyBase {

    /**
     * Outpost id sent with requests from this window and compared with the "id" in the mayor data.
     */
    private final UUID id;
    /**
     * At most one of the three flags is set by the view cycle; all false means the needs list.
     */
    private boolean budget;
    private boolean upgrades;
    private boolean expansions;

    public WindowMayor(final UUID id) {
        super("mayor");
        this.id = id;
    }

    @Override
    String rowText(final CompoundTag row) {
        return row.getString("text");
    }

    @Override
    void select(final CompoundTag row) {
        // An expansion row with a role requests REVIEW_EXPANSION for that role; rows without a
        // role only show their text as a message.
        if (expansions) {
            if (!row.getString("role").isEmpty()) {
                final CompoundTag form = new CompoundTag();
                form.putString("role", row.getString("role"));
                SupplyMenuClient.remote(
                    SupplyMenuPayloads.Action.REVIEW_EXPANSION,
                    form,
                    id
                );
            } else
                text("message", row.getString("text"));
        } else if (upgrades) {
            // Every upgrades row is read as a building; its "building" UUID goes to the server
            // with REVIEW_UPGRADE.
            final CompoundTag form = new CompoundTag();
            form.putUUID("building", row.getUUID("building"));
            SupplyMenuClient.remote(
                SupplyMenuPayloads.Action.REVIEW_UPGRADE,
                form,
                id
            );
        } else
            text("message", row.getString("text"));
    }

    @Override
    void render() {
        final CompoundTag m =
            SupplyMenuClient.data.getCompound("mayor");
        // The data may still describe another outpost, or none, until the server answers for this
        // id, so the window shows a placeholder and disables pause.
        final boolean current = m.hasUUID("id")
            && m.getUUID("id").equals(id);
        text("title", current ? m.getString("name") : "Mayor");
        if (!current) {
            text("details", "Loading outpost...");
            enable("pause", false);
            return;
        }
        text(
            "details",
            m.getString("mayor") + "\n"
            + m.getString("phase")
                .replace('_', ' ')
            + " | Buildings "
            + m.getInt("completed") + "/"
            + m.getInt("total") + "\n"
            + m.getInt("arrivedPeople") + "/"
            + m.getInt("plannedPeople")
            + " settlers arrived | "
            + (
                m.getBoolean("courierReady")
                    ? "Local courier ready"
                    : "Waiting for local logistics"
            )
            + "\n" + m.getString("mode")
            + " | Level cap "
            + m.getInt("cap")
        );
        // The list key follows the flags in order: expansions, then upgrades, then budget, else
        // needs.
        showRows(m.getList(
            expansions ? "expansions"
                : upgrades ? "upgrades"
                    : budget ? "budget"
                        : "needs",
            10
        ));
        // The label names the view the next click shows: from needs it reads "Supply Allowance",
        // which opens the budget list.
        label(
            "view",
            expansions ? "Show Needs"
                : upgrades ? "New Buildings"
                : budget ? "Upgrades"
                    : "Supply Allowance"
        );
        label(
            "pause",
            m.getString("phase")
                .equals("PAUSED") ? "Resume"
                    : "Pause"
        );
        // Pausing or resuming is offered only in these four phases; in any other phase the button
        // is disabled.
        enable(
            "pause",
            Set.of(
                "STAGING",
                "BUILDING",
                "OPERATING",
                "PAUSED"
            ).contains(m.getString("phase"))
        );
        enable("refresh", true);
        enable("view", true);
    }

    @Override
    public void reply(final SupplyMenuPayloads.MenuReply response) {
        // Review replies are recognised only by their message text. On a match the review window
        // becomes the active window, and the reply is not passed to the base class.
        if (response.ok()
            && (
                response.message().equals("Review upgrade")
                || response.message().equals("Review expansion")
            )) {
            SupplyMenuClient.show(
                new WindowUpgradeReview()
            );
            return;
        }
        super.reply(response);
    }

    @Override
    public void onButtonClicked(
        final Button b
    ) {
        // Back while a request is pending ends the whole session via finish; otherwise it returns
        // to the outposts list and keeps the session.
        if (b.getID().equals("back")) {
            if (SupplyMenuClient.pending)
                SupplyMenuClient.finish();
            else
                SupplyMenuClient.show(
                    new WindowOutpostsSupplies()
                );
            return;
        }
        if (SupplyMenuClient.pending)
            return;
        switch (b.getID()) {
            case "refresh" ->
                SupplyMenuClient.send(
                    SupplyMenuPayloads.Action.VIEW_MAYOR,
                    id
                );
            // Cycles needs -> budget -> upgrades -> expansions -> needs.
            case "view" -> {
                 if (expansions) {
                     expansions = false;
                     budget = false;
                     upgrades = false;
                 } else if (upgrades) {
                     upgrades = false;
                     expansions = true;
                 } else if (budget) {
                     budget = false;
                     upgrades = true;
                 } else
                     budget = true;
                render();
            }
            // The action sent depends on whether the phase is currently PAUSED.
            case "pause" ->
                SupplyMenuClient.send(
                    SupplyMenuClient.data.getCompound("mayor")
                        .getString("phase")
                        .equals("PAUSED")
                    ? SupplyMenuPayloads.Action.RESUME_REMOTE
                    : SupplyMenuPayloads.Action.PAUSE_REMOTE,
                    id
                );
        }
        // Redraw after any click so controls reflect the new state at once.
        render();
    }
}
