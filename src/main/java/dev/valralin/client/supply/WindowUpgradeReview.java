/*
 * Reviews a proposed upgrade or expansion held in the "upgrade" compound of the shared menu data,
 * listing its costs as rows. Approve and reject are enabled only in the PROPOSED state. The
 * "expansion" flag decides which of four actions is sent with the proposal id. After a success
 * message, or on back when nothing is pending, it returns to WindowMayor for the settlement
 * remembered from render.
 */
package dev.valralin.client.supply;

import com.ldtteam.blockui.controls.Button;

import dev.valralin.network.SupplyMenuPayloads;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class WindowUpgradeReview extends WindowSupplyBase
{
    /**
     * Kept from the last render that carried it; stays null if none did and is then passed to
     * WindowMayor as is.
     */
    private UUID settlement;

    public WindowUpgradeReview()
    {
        super("upgrade");
    }

    @Override
    String rowText(final CompoundTag row)
    {
        return row.getString("text");
    }

    @Override
    void select(final CompoundTag row)
    {
        // Cost rows can't be acted on; selecting one only repeats its text in the message area.
        text("message", row.getString("text"));
    }

    @Override
    void render()
    {
        final CompoundTag u = SupplyMenuClient.data.getCompound("upgrade");
        if (u.hasUUID("settlement"))
            settlement = u.getUUID("settlement");
        text("title", u.getString("title"));
        text("details", u.getString("details"));
        showRows(u.getList("costs", Tag.TAG_COMPOUND));
        enable("approve", u.getString("state").equals("PROPOSED"));
        enable("reject", u.getString("state").equals("PROPOSED"));
        text("message", u.getString("state").equals("PROPOSED")
            ? "Approval does not bypass research, staffing or supply limits." : u.getString("state"));
    }

    @Override
    public void reply(final SupplyMenuPayloads.MenuReply reply)
    {
        // Only these two exact success messages leave the window; anything else goes to the base
        // class.
        if (reply.ok() && (reply.message().equals("Upgrade decision saved") || reply.message().equals("Expansion decision saved")))
            SupplyMenuClient.show(new WindowMayor(settlement));
        else
            super.reply(reply);
    }

    @Override
    public void onButtonClicked(final Button b)
    {
        if (b.getID().equals("back"))
        {
            if (SupplyMenuClient.pending) SupplyMenuClient.finish();
            else SupplyMenuClient.show(new WindowMayor(settlement));
            return;
        }
        if (SupplyMenuClient.pending) return;
        final CompoundTag u = SupplyMenuClient.data.getCompound("upgrade");
        // The outer choice is expansion versus upgrade and the inner one approve versus reject,
        // giving four actions.
        if (b.getID().equals("approve") || b.getID().equals("reject"))
            SupplyMenuClient.send(u.getBoolean("expansion")
                ? b.getID().equals("approve") ? SupplyMenuPayloads.Action.APPROVE_EXPANSION : SupplyMenuPayloads.Action.REJECT_EXPANSION
                : b.getID().equals("approve") ? SupplyMenuPayloads.Action.APPROVE_UPGRADE : SupplyMenuPayloads.Action.REJECT_UPGRADE, u.getUUID("id"));
        // Redraws after every non-back button, even one that sent nothing.
        render();
    }
}
