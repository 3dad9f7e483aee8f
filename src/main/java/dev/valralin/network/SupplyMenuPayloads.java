/*
 * Defines the wire format for the supply menu: a request tagged with an Action, and a reply
 * carrying a status flag, a message and an NBT snapshot. Both records copy their CompoundTag on
 * construction and on access, so references held elsewhere cannot change a payload's tag. Size
 * limits are checked in the decoders, in the reply encoder, and in the compact constructors. Those
 * constructors also run during decoding.
 */
package dev.valralin.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class SupplyMenuPayloads {
    private SupplyMenuPayloads() {}
    /**
     * writeEnum sends the constant's ordinal, so client and server must list these in the same
     * order; reordering or inserting constants changes what each number means.
     */
    public enum Action { OPEN, REFRESH, REVIEW_OUTPOST, CREATE_OUTPOST, PAUSE_OUTPOST, RESUME_OUTPOST, CREATE_ROUTE, PAUSE_ROUTE, RESUME_ROUTE, STOP_ROUTE, CLOSE, REMOTE_OPTIONS, REVIEW_REMOTE, APPROVE_REMOTE, VIEW_MAYOR, PAUSE_REMOTE, RESUME_REMOTE, REVIEW_UPGRADE, APPROVE_UPGRADE, REJECT_UPGRADE, REVIEW_EXPANSION, APPROVE_EXPANSION, REJECT_EXPANSION, START_SURVEY, CANCEL_SURVEY, START_GATHERING, RECALL_GATHERING }

    public record MenuRequest(UUID session, long number, Action action, int colony, int hutPage, int districtPage, int routePage,
                              String name, List<BlockPos> huts, UUID selected, int target, int reserve, int batch, CompoundTag remote) implements CustomPacketPayload {
        public static final Type<MenuRequest> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("valralin", "menu_request"));
        public static final StreamCodec<FriendlyByteBuf, MenuRequest> CODEC = StreamCodec.of((buf, request) -> {
            buf.writeUUID(request.session); buf.writeLong(request.number); buf.writeEnum(request.action); buf.writeInt(request.colony);
            buf.writeInt(request.hutPage); buf.writeInt(request.districtPage); buf.writeInt(request.routePage); buf.writeUtf(request.name, 32);
            buf.writeVarInt(request.huts.size()); request.huts.forEach(buf::writeBlockPos); buf.writeUUID(request.selected);
            buf.writeInt(request.target); buf.writeInt(request.reserve); buf.writeInt(request.batch); buf.writeNbt(request.remote);
        }, buf -> {
            // Rejects an oversized buffer before any field is read.
            if (buf.readableBytes() > 65_536) throw new IllegalArgumentException("Menu packet too large");
            final UUID session = buf.readUUID(); final long number = buf.readLong(); final Action action = buf.readEnum(Action.class);
            final int colony = buf.readInt(); final int hp = buf.readInt(); final int dp = buf.readInt(); final int rp = buf.readInt();
            final String name = buf.readUtf(32); final int count = buf.readVarInt();
            // The hut count is checked before the loop, so a large claimed count cannot drive many
            // reads or a large list.
            if (count < 0 || count > 32) throw new IllegalArgumentException("Too many huts");
            final List<BlockPos> huts = new ArrayList<>(); for (int i = 0; i < count; i++) huts.add(buf.readBlockPos());
            return new MenuRequest(session, number, action, colony, hp, dp, rp, name, huts, buf.readUUID(), buf.readInt(), buf.readInt(), buf.readInt(), Objects.requireNonNull(buf.readNbt()));
        });

        /**
         * Convenience form for requests without remote data; it supplies an empty tag.
         */
        public MenuRequest(final UUID session, final long number, final Action action, final int colony, final int hutPage,
                           final int districtPage, final int routePage, final String name, final List<BlockPos> huts,
                           final UUID selected, final int target, final int reserve, final int batch) {
            this(session, number, action, colony, hutPage, districtPage, routePage, name, huts, selected, target, reserve, batch, new CompoundTag());
        }

        public MenuRequest {
            remote = remote.copy();
            // A missing key yields an empty array or list, so absent remote data passes these
            // limits.
            if (remote.getIntArray("citizens").length > 32 || remote.getList("budget", Tag.TAG_COMPOUND).size() > 128) throw new IllegalArgumentException("Remote input is too long");
            // List.copyOf gives an immutable list that is independent of the caller's and throws
            // on null elements.
            huts = List.copyOf(huts);
            if (huts.size() > 32 || name.length() > 32) throw new IllegalArgumentException("Menu input is too long");
        }
        /**
         * Returns a copy so callers cannot edit the tag held by the record.
         */
        public CompoundTag remote() { return remote.copy(); }
        /**
         * Goes through the constructor again, so remote is copied once more and every limit is
         * rechecked.
         */
        public MenuRequest withSession(final UUID id) { return new MenuRequest(id, number, action, colony, hutPage, districtPage, routePage, name, huts, selected, target, reserve, batch, remote); }

        @Override public Type<MenuRequest> type() { return TYPE; }
    }

    public record MenuReply(UUID session, long number, boolean ok, String message, CompoundTag data) implements CustomPacketPayload {
        public static final Type<MenuReply> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("valralin", "menu_reply"));
        public static final StreamCodec<FriendlyByteBuf, MenuReply> CODEC = StreamCodec.of((buf, reply) -> {
            // Records the start position so the check below measures only this packet's bytes and
            // not data already in the buffer.
            final int start = buf.writerIndex(); buf.writeUUID(reply.session); buf.writeLong(reply.number); buf.writeBoolean(reply.ok);
            buf.writeUtf(reply.message, 256); buf.writeNbt(reply.data);
            if (buf.writerIndex() - start > 65_536) throw new IllegalArgumentException("Menu snapshot too large");
        }, buf -> {
            if (buf.readableBytes() > 65_536) throw new IllegalArgumentException("Menu snapshot too large");
            return new MenuReply(buf.readUUID(), buf.readLong(), buf.readBoolean(), buf.readUtf(256), Objects.requireNonNull(buf.readNbt()));
        });
        public MenuReply {
            data = data.copy();
            // Truncating to 256 characters keeps the encoder's writeUtf limit of 256 from throwing
            // on long messages.
            message = message.length() > 256 ? message.substring(0, 256) : message;
        }
        /**
         * Like remote(), this hands out a copy.
         */
        public CompoundTag data() { return data.copy(); }
        @Override public Type<MenuReply> type() { return TYPE; }
    }
}
