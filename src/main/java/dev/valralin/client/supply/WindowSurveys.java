/*
 * Runs the exploration hut's biome survey screen from the "survey" compound of the shared menu
 * data. A toggle switches the list between resources and past findings, and render rebuilds rows,
 * details, status and button states each time. Start, gather and repeat send a form holding the
 * selected target, and cancel sends the survey's revision with its id. onUpdate sends REFRESH
 * every 40 ticks when nothing is pending, and reply stores any non-blank message as lasting
 * feedback before redrawing.
 */
package dev.valralin.client.supply;

import com.ldtteam.blockui.controls.Button;

import dev.valralin.network.SupplyMenuPayloads;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class WindowSurveys extends WindowSupplyBase
{
    /**
     * An empty compound means nothing is selected; most enable checks and the detail text test for
     * that.
     */
    private CompoundTag selected = new CompoundTag();
    /**
     * Counts update calls, used only to space out refresh requests.
     */
    private int ticks;
    /**
     * True while the list shows findings instead of resources; starting work is disabled in that
     * mode.
     */
    private boolean findings;
    private String feedback = "";

    public WindowSurveys()
    {
        super("surveys");
    }

    @Override
    String rowText(final CompoundTag row)
    {
        // The star marks unlocked resources and is never shown on findings.
        final String marker = !findings && row.getBoolean("unlocked") ? " *" : "";
        return row.getString("name") + marker;
    }

    @Override
    void select(final CompoundTag row)
    {
        selected = row;
        render();
    }

    @Override
    void render()
    {
        final CompoundTag survey = SupplyMenuClient.data.getCompound("survey");
        text("title", "Exploration Hut - Biome Resources");
        final ListTag rows = survey.getList(findings ? "findings" : "resources", Tag.TAG_COMPOUND);
        final String previous = selected.getString("target");
        // Refreshed data brings new row tags, so the selection is matched again by "target" to
        // show the current unlock state; if that target is gone the selection clears, and in
        // findings mode the old tag is kept.
        if (!findings && !previous.isEmpty())
            selected = rows.stream().map(tag -> (CompoundTag) tag).filter(row -> row.getString("target").equals(previous)).findFirst().orElse(new CompoundTag());
        showRows(rows);
        label("findings", findings ? "Choose Resource" : "Findings");
        String details = "Choose a resource. Discover brings back a real sample and unlocks gathering.";
        if (!selected.isEmpty())
        {
            if (findings)
            {
                details = selected.getString("name") + "\n" + selected.getString("evidence") + "\n" + selected.getString("production");
                if (selected.contains("biome")) details += "\nBiome:\n" + selected.getString("biome");
            }
            else
            {
                details = selected.getString("name") + "\nDiscover: 8 bread\nTool: " + selected.getString("tool");
                if (selected.getBoolean("unlocked") && selected.getBoolean("gatherable"))
                    details += "\nGather: " + selected.getInt("yield") + " for " + selected.getInt("bread")
                        + " bread\n5 minutes per trip\nWear: " + selected.getInt("wear") + " (fixed, even enchanted)";
                else details += selected.getBoolean("gatherable") ? "\nDiscover to unlock gathering." : "\nDiscovery only.";
            }
        }
        text("details", details);
        String status = survey.getString("status");
        // Remaining ticks are rounded up to whole seconds: 41 ticks gives (41+19)/20 = 3, and 40
        // gives 2.
        if (survey.getBoolean("active") && survey.getString("kind").equals("gathering") && !survey.getBoolean("returning"))
            status += "\n" + ((survey.getInt("remainingTicks") + 19) / 20) + " seconds left"
                + (survey.getBoolean("repeat") ? "; repeating" : "");
        text("status", status);
        text("message", !feedback.isEmpty() ? feedback
            : findings ? "Historical reports may need rediscovery." : "Simulated gathering; distant blocks are not harvested.");
        // Work can start only with no active survey, in resources mode and with a row selected.
        final boolean idle = !survey.getBoolean("active") && !findings && !selected.isEmpty();
        enable("start", idle);
        enable("gather", idle && selected.getBoolean("unlocked") && selected.getBoolean("gatherable"));
        enable("repeat", idle && selected.getBoolean("unlocked") && selected.getBoolean("gatherable"));
        // Cancel needs an active survey that is not in recovery and not flagged otherHut, and a
        // returning trip can only be cancelled while repeating.
        enable("cancel", survey.getBoolean("active") && !survey.getBoolean("recovery")
            && !survey.getBoolean("otherHut") && (!survey.getBoolean("returning") || survey.getBoolean("repeat")));
    }

    @Override
    public void onButtonClicked(final Button b)
    {
        // Unlike the other buttons, back calls finish even when no request is pending.
        if (b.getID().equals("back"))
        {
            SupplyMenuClient.finish();
            return;
        }
        if (SupplyMenuClient.pending) return;
        final CompoundTag survey = SupplyMenuClient.data.getCompound("survey");
        switch (b.getID())
        {
            case "findings" -> { findings = !findings; selected = new CompoundTag(); render(); }
            case "start", "gather", "repeat" ->
            {
                // Repeats the render checks, so a click that arrives anyway sends nothing without
                // a selected resource.
                if (findings || selected.isEmpty()) return;
                final CompoundTag form = new CompoundTag();
                form.putString("target", selected.getString("target"));
                // Gather and repeat both send START_GATHERING and differ only in this flag.
                form.putBoolean("repeat", b.getID().equals("repeat"));
                SupplyMenuClient.remote(b.getID().equals("start") ? SupplyMenuPayloads.Action.START_SURVEY
                    : SupplyMenuPayloads.Action.START_GATHERING, form, new UUID(0, 0));
            }
            case "cancel" ->
            {
                // Without a survey id there is nothing to address, so the click does nothing.
                if (!survey.hasUUID("id")) return;
                final CompoundTag form = new CompoundTag();
                form.putLong("revision", survey.getLong("revision"));
                SupplyMenuClient.remote(survey.getString("kind").equals("gathering") ? SupplyMenuPayloads.Action.RECALL_GATHERING
                    : SupplyMenuPayloads.Action.CANCEL_SURVEY, form, survey.getUUID("id"));
            }
        }
    }

    @Override
    public void reply(final SupplyMenuPayloads.MenuReply reply)
    {
        // A blank reply keeps the earlier feedback on screen.
        if (!reply.message().isBlank()) feedback = reply.message();
        render();
    }

    @Override
    public void onUpdate()
    {
        super.onUpdate();
        // The counter advances even while a request is pending, so a skipped refresh waits for the
        // next multiple of 40.
        if (++ticks % 40 == 0 && !SupplyMenuClient.pending)
            SupplyMenuClient.send(SupplyMenuPayloads.Action.REFRESH, new UUID(0, 0));
    }
}
