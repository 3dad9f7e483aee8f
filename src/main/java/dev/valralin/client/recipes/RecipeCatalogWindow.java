/*
 * Client window that browses a building's recipe catalog through server round trips. send builds a
 * request from the current page, search text, selected recipe key and ingredient choices. reply
 * accepts only the answer to this window's latest request and stores its NBT in data, and render
 * redraws every control from data. While a request is pending, controls are disabled and further
 * sends are dropped; onUpdate gives up after ten seconds. The static RecipeCatalogNetwork.receiver
 * hook points at this window once it opens and is reset to a no-op whenever it hands off to
 * another screen.
 */
package dev.valralin.client.recipes;

import com.ldtteam.blockui.PaneBuilders;
import com.ldtteam.blockui.controls.Button;
import com.ldtteam.blockui.controls.ButtonHandler;
import com.ldtteam.blockui.controls.ItemIcon;
import com.ldtteam.blockui.controls.Text;
import com.ldtteam.blockui.controls.TextField;
import com.ldtteam.blockui.views.BOWindow;
import com.ldtteam.blockui.views.ScrollingList;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;

import dev.valralin.ValraLin;
import dev.valralin.network.RecipeCatalogNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class RecipeCatalogWindow extends BOWindow implements ButtonHandler {

    private final CraftingModuleView module;
    private final BOWindow parent;
    /**
     * Random per-window id sent with each request, so replies meant for another catalog window can
     * be told apart.
     */
    private final UUID id = UUID.randomUUID();

    /**
     * Key of the recipe whose detail is requested; empty means none, and a new search resets it.
     */
    private String selected = "";
    /**
     * Chosen alternative index per ingredient slot, sent with the request; emptied when a
     * different recipe is picked or a search starts.
     */
    private int[] choices = new int[0];
    private int page;
    /**
     * Bumped on each send; only a reply carrying the latest value is applied, so a slow answer to
     * an earlier request is discarded.
     */
    private int sequence;
    private boolean pending;
    /**
     * Time the pending request went out, in milliseconds, which onUpdate checks for the timeout.
     */
    private long sent;
    /**
     * Last full payload from the server ("rows", "detail", "page", "pages", "used", "capacity");
     * it starts empty, so render shows zeros before the first reply.
     */
    private CompoundTag data = new CompoundTag();

    public RecipeCatalogWindow(
        final CraftingModuleView module,
        final BOWindow parent
    ) {
        super(ResourceLocation.fromNamespaceAndPath(
            ValraLin.ID,
            "gui/recipes/catalog.xml"
        ));
        this.module = module;
        this.parent = parent;
    }

    private void text(
        final String id,
        final String value
    ) {
        // Sets the label and also a tooltip with the same text, so values too long for the pane
        // can still be read.
        final Text p = findPaneOfTypeByID(id, Text.class);
        p.setText(Component.literal(value));
        PaneBuilders.singleLineTooltip(Component.literal(value), p);
    }

    private void send(final boolean learn) {
        // One request at a time: a call while one is outstanding does nothing, including a learn
        // request.
        if (pending)
            return;
        pending = true;
        sent = System.currentTimeMillis();
        String query =
            findPaneOfTypeByID("query", TextField.class).getText();
        // The search text is capped at 64 characters; a 70-character query is sent as its first
        // 64.
        if (query.length() > 64)
            query = query.substring(0, 64);
        PacketDistributor.sendToServer(
            new RecipeCatalogNetwork.Request(
                id,
                ++sequence,
                module.getColony().getID(),
                module.getBuildingView().getID(),
                module.getProducer().getRuntimeID(),
                page,
                query,
                selected,
                choices,
                learn
            )
        );
        // Redraw at once so every control reflects pending while waiting.
        render();
    }

    @Override
    public void onOpened() {
        // Routes incoming catalog replies to this window; the first request fetches page 0 with no
        // query or selection.
        RecipeCatalogNetwork.receiver = this::reply;
        send(false);
    }

    // Replies for other windows or older requests are ignored.
    private void reply(final RecipeCatalogNetwork.Reply response) {
        if (!id.equals(response.window())
            || response.sequence() != sequence)
            return;
        pending = false;
        // An empty payload keeps the previous list and page but drops the recipe detail, clearing
        // the ingredient slots and the learn button; the message is still shown.
        if (!response.data().isEmpty()) {
            data = response.data();
            page = data.getInt("page");
        } else {
            data.remove("detail");
        }
        text("message", response.message());
        render();
    }

    private HolderLookup.Provider registry() {
        // Without a loaded level, item tags are parsed against an empty registry.
        return Minecraft.getInstance().level == null
            ? RegistryAccess.EMPTY
            : Minecraft.getInstance().level.registryAccess();
    }

    private void render() {
        text(
            "capacity",
            "Recipes: " + data.getInt("used")
            + " / " + data.getInt("capacity")
        );
        // Pages are zero-based internally; the label adds one and shows at least one page in
        // total, so with "pages" 0 it reads "1 / 1".
        text(
            "page",
            (page + 1) + " / "
            + Math.max(1, data.getInt("pages"))
        );
        final ListTag rows = data.getList("rows", Tag.TAG_COMPOUND);
        final ScrollingList list =
            findPaneOfTypeByID("entries", ScrollingList.class);
        // Row panes are filled lazily from the rows list captured for this render; the next render
        // installs a new provider over a new list.
        list.setDataProvider(rows::size, (index, pane) -> {
            final CompoundTag row = rows.getCompound(index);
            final Button b = pane.findPaneOfTypeByID(
                "row",
                Button.class
            );
            final String name = row.getString("name");
            // Names over 21 characters are cut to 19 plus an ellipsis: a 25-character name shows
            // 19 characters and "…", while the tooltip keeps the full name.
            b.setText(Component.literal(name.length() > 21
                ? name.substring(0, 19) + "…"
                : name));
            PaneBuilders.singleLineTooltip(
                Component.literal(name),
                b
            );
            b.setEnabled(!pending);
            pane.findPaneOfTypeByID("icon", ItemIcon.class).setItem(
                ItemStack.parseOptional(registry(), row.getCompound("item"))
            );
            // Picking a row asks for that recipe's detail with default ingredient choices.
            b.setHandler(clicked -> {
                if (pending)
                    return;
                selected = row.getString("key");
                choices = new int[0];
                send(false);
            });
        });
        list.refreshElementPanes();
        final CompoundTag detail =
            data.getCompound("detail");
        text("name", detail.getString("name"));
        text("note", detail.getString("note"));
        findPaneOfTypeByID("output", ItemIcon.class).setItem(
            ItemStack.parseOptional(registry(), detail.getCompound("output"))
        );
        final ListTag inputs = detail.getList("ingredients", Tag.TAG_COMPOUND);
        // Nine slots, panes "i0".."i8" and "v0".."v8". Slots beyond the recipe's ingredients get
        // an empty tag, which parseOptional turns into an empty stack, and their option count of 0
        // hides the cycle button.
        for (int i = 0; i < 9; i++) {
            final CompoundTag value = i < inputs.size()
                ? inputs.getCompound(i)
                : new CompoundTag();
            findPaneOfTypeByID("i" + i, ItemIcon.class).setItem(
                ItemStack.parseOptional(registry(), value.getCompound("item"))
            );
            final Button button =
                findPaneOfTypeByID("v" + i, Button.class);
            // The cycle button shows only where there is more than one alternative. Its tooltip is
            // one-based: choice 0 of 3 reads "(1/3)".
            button.setVisible(value.getInt("options") > 1);
            button.setEnabled(!pending);
            PaneBuilders.singleLineTooltip(
                Component.literal(
                    "Change ingredient ("
                    + (value.getInt("choice") + 1)
                    + "/" + value.getInt("options") + ")"
                ),
                button
            );
        }
        // Learning needs the server to have flagged the shown recipe as learnable.
        findPaneByID("learn").setEnabled(
            !pending && detail.getBoolean("learn")
        );
        findPaneByID("search").setEnabled(!pending);
        findPaneByID("prev").setEnabled(!pending && page > 0);
        // Next is enabled only when a later page exists: on page 2 with "pages" 3, 2+1 < 3 fails,
        // so it is disabled.
        findPaneByID("next").setEnabled(
            !pending && page + 1 < data.getInt("pages")
        );
    }

    @Override
    public void onButtonClicked(final Button button) {
        final String key = button.getID();
        // "back" and "manual" work even while a request is pending; both detach this window from
        // the reply hook first, so a late reply no longer redraws a window that has been left.
        if (key.equals("back")) {
            RecipeCatalogNetwork.receiver = response -> {};
            parent.open();
            return;
        }
        if (key.equals("manual")) {
            RecipeCatalogNetwork.receiver = response -> {};
            module.openCraftingGUI();
            return;
        }
        if (pending)
            return;
        if (key.equals("learn")) {
            send(true);
            return;
        }
        // Ingredient buttons "v0".."v8" cycle that slot's alternative.
        if (key.startsWith("v")) {
            // The slot digit follows the "v" prefix.
            final int slot = Integer.parseInt(key.substring(1));
            final ListTag inputs =
                data.getCompound("detail")
                    .getList("ingredients", Tag.TAG_COMPOUND);
            // Rebuilds choices from the server's current choice per ingredient, so unchanged slots
            // are sent as shown. Then only the clicked slot advances, wrapping around: choice 2 of
            // 3 options becomes (2+1)%3 = 0.
            choices = new int[inputs.size()];
            for (int i = 0; i < choices.length; i++)
                choices[i] =
                    inputs.getCompound(i).getInt("choice");
            choices[slot] =
                (choices[slot] + 1)
                % inputs.getCompound(slot).getInt("options");
            send(false);
            return;
        }
        // Previous stops at page 0; next is not capped here, and a non-empty reply sets the page
        // actually shown.
        if (key.equals("prev"))
            page = Math.max(0, page - 1);
        else if (key.equals("next"))
            page++;
        else if (key.equals("search")) {
            // A new search starts at the first page with no recipe selected.
            page = 0;
            selected = "";
            choices = new int[0];
        }
        send(false);
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // After ten seconds without a reply the window unlocks and drops the detail. The sequence
        // is unchanged, so a reply to that request that arrives later is still applied.
        if (pending
            && System.currentTimeMillis() - sent > 10_000L) {
            pending = false;
            data.remove("detail");
            text(
                "message",
                "Server did not reply. Refresh or reopen the catalog."
            );
            render();
        }
    }

    @Override
    public boolean onUnhandledKeyTyped(
        final int key,
        final int scan
    ) {
        // Key code 256 acts like "back": it detaches the reply hook and reopens the parent list.
        // Other keys get the default handling.
        if (key == 256) {
            RecipeCatalogNetwork.receiver = response -> {};
            parent.open();
            return true;
        }
        return super.onUnhandledKeyTyped(key, scan);
    }
}
