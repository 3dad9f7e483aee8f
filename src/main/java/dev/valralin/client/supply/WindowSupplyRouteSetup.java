/*
 * Builds a supply route between two huts on the client. The player picks a source and then a
 * destination from a paged hut list, and the item in their main hand is shown. The route is
 * created by sending both positions with three numbers parsed from the text fields. select fills
 * whichever end is active and render redraws labels, item and button states from that state and
 * the shared menu data. A successful create reply returns to WindowOutpostsSupplies, and any other
 * reply goes to the base class.
 */
package dev.valralin.client.supply;

import com.ldtteam.blockui.controls.Button;
import com.ldtteam.blockui.controls.TextField;

import dev.valralin.network.SupplyMenuPayloads;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class WindowSupplyRouteSetup extends WindowSupplyBase
{
    /**
     * Both stay null until a row is chosen, and "create" stays disabled until both are set.
     */
    private BlockPos source, destination;
    private String sourceName = "Choose source", destinationName = "Choose destination";
    /**
     * Chooses which end a list click fills; picking a source flips it to destination, so two
     * clicks fill both ends, while later clicks keep replacing the destination until the source
     * label is pressed.
     */
    private boolean pickingSource = true;
    private boolean advanced;

    public WindowSupplyRouteSetup()
    {
        super("route");
        // Defaults used if the player edits nothing: keep 64 at the destination, leave 0 at the
        // source, ship 8 at a time.
        findPaneOfTypeByID("target", TextField.class).setText("64");
        findPaneOfTypeByID("reserve", TextField.class).setText("0");
        findPaneOfTypeByID("batch", TextField.class).setText("8");
    }

    @Override
    String rowText(final CompoundTag row)
    {
        return row.getString("district") + " · " + row.getString("name") + " · " + BlockPos.of(row.getLong("pos")).toShortString();
    }

    @Override
    void select(final CompoundTag row)
    {
        // An ineligible row only shows its status text and leaves both ends and the picking mode
        // unchanged.
        if (!row.getBoolean("eligible"))
        {
            text("message", row.getString("status"));
            return;
        }
        if (pickingSource)
        {
            source = BlockPos.of(row.getLong("pos"));
            sourceName = row.getString("name");
            pickingSource = false;
        }
        else
        {
            destination = BlockPos.of(row.getLong("pos"));
            destinationName = row.getString("name");
        }
        render();
    }

    @Override
    void render()
    {
        text("title", "New Supply Route");
        list("huts");
        label("source", pickingSource ? "> Source" : "Source");
        label("destination", pickingSource ? "Destination" : "> Destination");
        final LocalPlayer player = Minecraft.getInstance().player;
        // The held item is read again on every render, so the text follows whatever is in the main
        // hand when the window redraws.
        text("details", sourceName + " → " + destinationName + "\nItem: " + (player == null || player.getMainHandItem().isEmpty() ? "Hold an item" : player.getMainHandItem().getHoverName().getString()));
        text("targetLabel", "Keep at destination");
        text("reserveLabel", "Leave at source");
        // The batch field is only hidden, not cleared, so "create" still parses and sends its
        // value, the default 8 unless edited.
        findPaneByID("batch").setVisible(advanced);
        label("advanced", advanced ? "Shipment size" : "Advanced");
        enable("create", source != null && destination != null);
        // Paging state comes from the shared data: "hp" is the current page index and "hn" says
        // whether another page exists.
        enable("prev", SupplyMenuClient.data.getInt("hp") > 0);
        enable("next", SupplyMenuClient.data.getBoolean("hn"));
        text("message", "Uses hut inventories. Forester exports: set Pickup to Never.");
    }

    @Override
    public void reply(final SupplyMenuPayloads.MenuReply reply)
    {
        // Only this exact success message leaves the window; errors and other replies are handled
        // by the base class.
        if (reply.ok() && reply.message().equals("Supply route created"))
            SupplyMenuClient.show(new WindowOutpostsSupplies(true));
        else
            super.reply(reply);
    }

    @Override
    public void onButtonClicked(final Button b)
    {
        // While a request is pending, "back" calls finish and every other button is ignored.
        if (b.getID().equals("back") && SupplyMenuClient.pending)
            SupplyMenuClient.finish();
        else if (SupplyMenuClient.pending)
            return;
        else switch (b.getID())
        {
            case "back" -> SupplyMenuClient.show(new WindowOutpostsSupplies(true));
            // Shifts the "hp" page by one in either direction, for example from page 2 to page 3
            // on "next".
            case "prev", "next" -> SupplyMenuClient.page("hp", b.getID().equals("next") ? 1 : -1);
            case "source" -> { pickingSource = true; render(); }
            case "destination" -> { pickingSource = false; render(); }
            case "advanced" -> { advanced = !advanced; render(); }
            case "create" ->
            {
                try
                {
                    // All three fields must parse, so an empty or "8.5" entry aborts the whole
                    // send and only shows the message; the all-zero UUID fills the id argument.
                    SupplyMenuClient.send(SupplyMenuPayloads.Action.CREATE_ROUTE, "", List.of(source, destination), new UUID(0, 0),
                        Integer.parseInt(findPaneOfTypeByID("target", TextField.class).getText()),
                        Integer.parseInt(findPaneOfTypeByID("reserve", TextField.class).getText()),
                        Integer.parseInt(findPaneOfTypeByID("batch", TextField.class).getText()));
                }
                catch (final NumberFormatException e) { text("message", "Enter whole numbers for stock and shipment size"); }
            }
        }
    }
}
