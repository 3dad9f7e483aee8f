/*
 * Serves a paged, searchable recipe catalog for one crafting module through two custom payloads. A
 * client sends a Request, and the server answers it on the main thread with handle. handle applies
 * a per-player tick rate limit, can teach the selected recipe, and then builds a CompoundTag
 * snapshot. The snapshot holds the module's capacity, one page of matching recipes and the
 * selected recipe's details. The Reply echoes the request's window and sequence, and on the client
 * it goes to whatever consumer is stored in receiver. An IllegalArgumentException becomes a Reply
 * with empty data and the exception's message.
 */
package dev.valralin.network;

import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import dev.valralin.recipes.RecipeCatalog;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "valralin", bus = EventBusSubscriber.Bus.MOD)
public final class RecipeCatalogNetwork {
    /**
     * Starts as a no-op, so client replies are dropped until other code assigns a consumer.
     */
    public static Consumer<Reply> receiver = reply -> { };
    /**
     * Holds the last request tick per player; weak keys mean an entry does not keep its player
     * object alive.
     */
    private static final java.util.Map<ServerPlayer, Long> LAST = new java.util.WeakHashMap<>();
    private RecipeCatalogNetwork() {}

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar r = event.registrar("recipe-catalog-1");
        // enqueueWork moves the reply building onto the main game thread; a context without a
        // server player gets no answer.
        r.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(player, handle(player, request));
            }
        }));
        r.playToClient(Reply.TYPE, Reply.CODEC, (reply, context) -> context.enqueueWork(() -> receiver.accept(reply)));
    }

    /**
     * Learning runs before the snapshot is built, so the used count and the known flag already
     * include a newly taught recipe. Any IllegalArgumentException inside, such as the rate check
     * or ingredient validation, turns the whole reply into an error; other exception types are not
     * caught.
     */
    public static Reply handle(ServerPlayer player, Request request) {
        try {
        // Requests closer than 4 game ticks to the previous one from the same player are rejected
        long tick = player.serverLevel().getGameTime();
        // put stores the new tick before the check, so a rejected request also restarts the
        // window: with a previous tick of 100, a request at 102 is rejected, and one at 105 is
        // still rejected because it is compared with 102.
        Long previous = LAST.put(player, tick);
        if (previous != null && tick - previous < 4L) throw new IllegalArgumentException("Please wait a moment and try again.");
        AbstractCraftingBuildingModule module = RecipeCatalog.require(player, request.colony, request.hut, request.module);
        String message = "";
        if (request.learn) {
            RecipeCatalog.learn(player.serverLevel(), module, request.selected, request.choices);
            message = "Recipe learned. Workers still need the crafting ingredients.";
        }
        CompoundTag data = new CompoundTag();
        // The module must implement RecipeCapacityAccess, or this cast throws ClassCastException,
        // which the catch below does not handle.
        final dev.valralin.compat.mixin.RecipeCapacityAccess access = (dev.valralin.compat.mixin.RecipeCapacityAccess) module;
        data.putInt("used", access.valraLin$used());
        data.putInt("capacity", access.valraLin$capacity());
        java.util.List<RecipeCatalog.Entry> all = RecipeCatalog.entries(player.serverLevel(), module);
        // Matching is case-insensitive and accepts a substring of either the output's display name
        // or the recipe id text.
        String query = request.query.toLowerCase(java.util.Locale.ROOT);
        java.util.List<RecipeCatalog.Entry> filtered = all.stream().filter(e -> e.recipe().getPrimaryOutput().getHoverName().getString().toLowerCase(java.util.Locale.ROOT).contains(query)
                || String.valueOf(e.recipe().getRecipeId()).toLowerCase(java.util.Locale.ROOT).contains(query)).toList();
        // Six rows per page, rounded up, with at least one page: 13 matches give (13 + 5) / 6 = 3
        // pages, and 0 matches give 1.
        int pages = Math.max(1, (filtered.size() + 5) / 6);
        // Clamps a page past the end to the last page, so page 7 of 3 becomes 2; negative pages
        // are already rejected by the Request constructor.
        int page = Math.min(request.page, pages - 1);
        data.putInt("page", page); data.putInt("pages", pages);
        ListTag rows = new ListTag();
        // The end is capped at the list size, so page 2 of 13 matches covers index 12 only.
        for (int i = page * 6; i < Math.min(filtered.size(), page * 6 + 6); i++) {
            RecipeCatalog.Entry e = filtered.get(i);
            CompoundTag row = new CompoundTag(); row.putString("key", e.key());
            row.putString("name", e.recipe().getPrimaryOutput().getHoverName().getString());
            row.put("item", e.recipe().getPrimaryOutput().save(player.registryAccess()));
            rows.add(row);
        }
        data.put("rows", rows);
        // Searches the unfiltered list, so the selected recipe's details stay visible even when
        // the current query hides its row.
        java.util.Optional<RecipeCatalog.Entry> selected = all.stream().filter(e -> e.key().equals(request.selected)).findFirst();
        if (selected.isPresent()) {
            RecipeCatalog.Entry e = selected.get();
            CompoundTag detail = new CompoundTag();
            detail.putString("name", e.recipe().getPrimaryOutput().getHoverName().getString());
            detail.putString("note", e.restriction());
            detail.put("output", e.recipe().getPrimaryOutput().save(player.registryAccess()));
            boolean known = false;
            // For teachable entries, the output and name are replaced with those of the storage
            // built from the chosen ingredient options.
            if (e.teachable()) {
                IRecipeStorage storage = RecipeCatalog.storage(player.serverLevel(), e, request.choices);
                known = RecipeCatalog.known(module, storage);
                detail.put("output", storage.getPrimaryOutput().save(player.registryAccess()));
                detail.putString("name", storage.getPrimaryOutput().getHoverName().getString());
            }
            // Learning is offered only when the recipe is teachable, not yet known and a slot is
            // free; the notes below replace the restriction text when it is known or the hut is
            // full.
            detail.putBoolean("learn", e.teachable() && !known && access.valraLin$used() < access.valraLin$capacity());
            if (known) detail.putString("note", "Already learned; manage it in the normal recipe list.");
            else if (e.teachable() && access.valraLin$used() >= access.valraLin$capacity()) detail.putString("note", "Recipe limit reached. Upgrade the hut or free a slot.");
            ListTag ingredients = new ListTag();
            // Shows at most nine inputs, matching the nine choices a Request can carry; an input
            // with no choice sent uses option 0.
            for (int i = 0; i < Math.min(9, e.recipe().getInputs().size()); i++) {
                java.util.List<ItemStack> choices = e.recipe().getInputs().get(i);
                CompoundTag item = new CompoundTag();
                int choice = i < request.choices.length ? request.choices[i] : 0;
                // An index outside the current options aborts the reply with an error; an input
                // with no options still accepts 0 and then leaves out its item.
                if (choice < 0 || choice >= Math.max(1, choices.size())) throw new IllegalArgumentException("Ingredient options changed; select the recipe again.");
                item.putInt("options", choices.size()); item.putInt("choice", choice);
                if (!choices.isEmpty()) item.put("item", choices.get(choice).save(player.registryAccess()));
                ingredients.add(item);
            }
            detail.put("ingredients", ingredients);
            data.put("detail", detail);
        }
        return new Reply(request.window, request.sequence, data, message);
        } catch (final IllegalArgumentException exception) {
            // Error replies carry an empty tag, so no rows, pages or details are sent; a null
            // message is replaced by generic text.
            return new Reply(request.window, request.sequence, new CompoundTag(), exception.getMessage() == null ? "Recipe unavailable." : exception.getMessage());
        }
    }

    /**
     * Client-to-server catalog query; the codec caps the strings at 64 and 384 characters and
     * reads at most nine choices.
     */
    public record Request(UUID window, int sequence, int colony, BlockPos hut, int module, int page, String query, String selected, int[] choices, boolean learn) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("valralin", "recipe_catalog_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = StreamCodec.of((buf, request) -> {
            buf.writeUUID(request.window); buf.writeVarInt(request.sequence); buf.writeVarInt(request.colony); buf.writeBlockPos(request.hut); buf.writeVarInt(request.module);
            buf.writeVarInt(request.page); buf.writeUtf(request.query, 64); buf.writeUtf(request.selected, 384); buf.writeVarIntArray(request.choices); buf.writeBoolean(request.learn);
        }, buf -> new Request(buf.readUUID(), buf.readVarInt(), buf.readVarInt(), buf.readBlockPos(), buf.readVarInt(),
                buf.readVarInt(), buf.readUtf(64), buf.readUtf(384), buf.readVarIntArray(9), buf.readBoolean()));
        public Request {
            // Cloning keeps later changes to the caller's array out of the record; the range
            // checks also run inside the codec's decoder, before handle sees the request.
            choices = choices.clone();
            if (query.length() > 64 || selected.length() > 384 || choices.length > 9 || page < 0 || page > 10_000) throw new IllegalArgumentException("Invalid catalog request");
        }
        @Override public Type<Request> type() { return TYPE; }
    }

    /**
     * Server-to-client result; data carries the snapshot keys built in handle, and message carries
     * status or error text of up to 512 characters on the wire.
     */
    public record Reply(UUID window, int sequence, CompoundTag data, String message) implements CustomPacketPayload {
        public static final Type<Reply> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("valralin", "recipe_catalog_reply"));
        @SuppressWarnings("null")
        public static final StreamCodec<FriendlyByteBuf, Reply> CODEC = StreamCodec.of((buf, reply) -> {
            buf.writeUUID(reply.window); buf.writeVarInt(reply.sequence); buf.writeNbt(reply.data); buf.writeUtf(reply.message, 512);
        }, buf -> new Reply(buf.readUUID(), buf.readVarInt(), Objects.requireNonNull(buf.readNbt()), buf.readUtf(512)));
        @Override public Type<Reply> type() { return TYPE; }
    }
}
