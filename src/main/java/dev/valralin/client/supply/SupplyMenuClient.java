/*
 * Client side of the supply menu protocol, kept as static state shared by the supply windows. open
 * or openSurvey sends an OPEN request under a fresh opening UUID with number 0. receive matches
 * the reply to that opening, adopts the server's session id and opens the survey or outposts
 * window. Later requests go through send, remote or page, which stamp the session, a rising number
 * and the current page offsets, and allow only one request in flight. receive forwards a reply to
 * the active window only if it matches the current session and number; finish closes the session
 * and returns to the parent screen.
 */
package dev.valralin.client.supply;

import com.ldtteam.blockui.views.BOWindow;

import dev.valralin.ValraLin;
import dev.valralin.network.SupplyMenuNetworking;
import dev.valralin.network.SupplyMenuPayloads;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(
    modid = ValraLin.ID,
    bus = EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT
)
public final class SupplyMenuClient {

    /**
     * Server-assigned session id; the all-zero UUID marks that no session is open.
     */
    static UUID session = new UUID(0, 0);
    /**
     * Number of the last request in this session; 0 belongs to the open request, so the first send
     * uses 1.
     */
    static long number;
    static int colony;
    /**
     * Latest page data from the server; its "hp", "dp" and "rp" values are echoed as page offsets
     * in every request.
     */
    static CompoundTag data = new CompoundTag();
    static boolean pending;
    static BOWindow parent;
    static WindowSupplyBase window;
    static long sentAt;
    /**
     * Id of the open request still awaiting its reply; cleared once an open reply is accepted.
     */
    static UUID opening;
    /**
     * Snapshot that page takes before changing an offset, restored if that refresh fails.
     */
    static CompoundTag priorPageData;

    private SupplyMenuClient() {}

    @SubscribeEvent
    public static void setup(final FMLClientSetupEvent event) {
        // Installs receive as the network layer's client receiver during client setup.
        event.enqueueWork(() ->
            SupplyMenuNetworking.clientReceiver = SupplyMenuClient::receive);
    }

    public static void open(final int id, final BOWindow back) {
        parent = back;
        colony = id;
        opening = UUID.randomUUID();
        pending = true;
        sentAt = System.currentTimeMillis();
        // The open request uses the opening id as its session and number 0, with the same defaults
        // as send: target 64, reserve 0, batch 8.
        PacketDistributor.sendToServer(
            new SupplyMenuPayloads.MenuRequest(
                opening,
                0,
                SupplyMenuPayloads.Action.OPEN,
                id,
                0,
                0,
                0,
                "",
                List.of(),
                new UUID(0, 0),
                64,
                0,
                8
            )
        );
    }

    public static void openSurvey(
        final int id,
        final BlockPos hut,
        final BOWindow back
    ) {
        parent = back;
        colony = id;
        opening = UUID.randomUUID();
        pending = true;
        sentAt = System.currentTimeMillis();
        // Same open request, plus a form carrying the hut position packed into a long.
        final CompoundTag form = new CompoundTag();
        form.putLong("surveyHut", hut.asLong());
        PacketDistributor.sendToServer(new SupplyMenuPayloads.MenuRequest(
            opening,
            0,
            SupplyMenuPayloads.Action.OPEN,
            id,
            0,
            0,
            0,
            "",
            List.of(),
            new UUID(0, 0),
            64,
            0,
            8,
            form
        ));
    }

    public static void receive(final SupplyMenuPayloads.MenuReply response) {
        // Number 0 answers an open request.
        if (response.number() == 0 && !response.ok()) {
            // A failed open counts only for the latest opening; it clears pending and shows the
            // message in chat.
            if (!response.session().equals(opening))
                return;
            pending = false;
            if (Minecraft.getInstance().player != null)
                Minecraft.getInstance().player.displayClientMessage(
                    Component.literal(response.message()),
                    false
                );
            return;
        }
        if (response.number() == 0 && response.ok()) {
            // A stale opening, or the player left the parent screen: close the session again.
            if (response.data().hasUUID("opening")
                && (
                    !response.data().getUUID("opening")
                        .equals(opening)
                    || parent == null
                    || Minecraft.getInstance().screen
                        != parent.getScreen()
                )) {
                PacketDistributor.sendToServer(new SupplyMenuPayloads.MenuRequest(
                    response.session(),
                    1,
                    SupplyMenuPayloads.Action.CLOSE,
                    response.data().getInt("colony"),
                    0,
                    0,
                    0,
                    "",
                    List.of(),
                    new UUID(0, 0),
                    64,
                    0,
                    8
                ));
                pending = false;
                return;
            }
            // A reply with no echoed opening id drops the parent, so finish later closes the
            // screen instead of reopening it.
            if (!response.data().hasUUID("opening"))
                parent = null;
            opening = null;
            // Adopt the server session and restart numbering, so the next request is number 1.
            session = response.session();
            number = 0;
            data = response.data();
            colony = data.getInt("colony");
            pending = false;
            // Which window opens depends only on whether the data has a "survey" entry.
            window = data.contains("survey")
                ? new WindowSurveys()
                : new WindowOutpostsSupplies();
            window.open();
            return;
        }
        // Every other reply must answer the latest request of the current session; answers to
        // older numbers are dropped.
        if (!response.session().equals(session)
            || response.number() != number)
            return;
        pending = false;
        // On failure, a page change made by page is undone by restoring the snapshot. On success,
        // a non-empty payload replaces data, while an empty one keeps it.
        if (!response.ok() && priorPageData != null)
            data = priorPageData;
        priorPageData = null;
        if (response.ok() && !response.data().isEmpty())
            data = response.data();
        if (window != null)
            window.reply(response);
    }

    static void send(
        final SupplyMenuPayloads.Action action,
        final String name,
        final List<BlockPos> huts,
        final UUID selected,
        final int target,
        final int reserve,
        final int batch
    ) {
        // Drops the call while a request is outstanding; the action is lost, not queued.
        if (pending)
            return;
        pending = true;
        sentAt = System.currentTimeMillis();
        PacketDistributor.sendToServer(
            new SupplyMenuPayloads.MenuRequest(
                session,
                ++number,
                action,
                colony,
                data.getInt("hp"),
                data.getInt("dp"),
                data.getInt("rp"),
                name,
                huts,
                selected,
                target,
                reserve,
                batch
            )
        );
    }

    /**
     * Variant of send that carries a form tag and a target id, leaving the name, huts and numeric
     * fields blank.
     */
    static void remote(
        final SupplyMenuPayloads.Action action,
        final CompoundTag form,
        final UUID id
    ) {
        if (pending)
            return;
        pending = true;
        sentAt = System.currentTimeMillis();
        PacketDistributor.sendToServer(
            new SupplyMenuPayloads.MenuRequest(
                session,
                ++number,
                action,
                colony,
                data.getInt("hp"),
                data.getInt("dp"),
                data.getInt("rp"),
                "",
                List.of(),
                id,
                0,
                0,
                0,
                form
            )
        );
    }

    static void send(
        final SupplyMenuPayloads.Action action,
        final UUID id
    ) {
        send(action, "", List.of(), id, 64, 0, 8);
    }

    // Keeps the previous data so a failed page change can be rolled back.
    static void page(final String key, final int delta) {
        if (pending)
            return;
        // Snapshot first so a failed refresh can roll back. Offsets are clamped at 0: "hp" 0 with
        // delta -1 stays 0.
        priorPageData = data.copy();
        data.putInt(
            key,
            Math.max(0, data.getInt(key) + delta)
        );
        send(SupplyMenuPayloads.Action.REFRESH, new UUID(0, 0));
    }

    static void show(final WindowSupplyBase next) {
        // Becoming the active window is what lets receive forward later replies here.
        window = next;
        next.open();
    }

    static void finish() {
        // pending is cleared before send so the CLOSE passes its guard, and cleared again
        // afterwards because send sets it back to true.
        pending = false;
        send(SupplyMenuPayloads.Action.CLOSE, new UUID(0, 0));
        window = null;
        // Reset to no session, so replies for the closed session fail the session match.
        session = new UUID(0, 0);
        pending = false;
        // Return to the screen that opened the menu if one is still recorded; otherwise close the
        // screen.
        if (parent != null) {
            final BOWindow p = parent;
            parent = null;
            p.open();
        } else
            Minecraft.getInstance().setScreen(null);
    }
}
