/*
 * Keeps one menu session per player UUID and runs every menu request through it. An OPEN request,
 * or a call to open, checks access, builds a new Session and renders a snapshot, and only then
 * stores the session, so a failed render leaves any earlier session in place. Later requests must
 * match the stored session's id, colony and dimension and must come within 12000 ticks of the last
 * action. They then pass ownership, replay, ordering and rate checks before the action runs.
 * Review actions store drafts or proposals on the session, a later approve or decide action
 * consumes them, and snapshot adds their views to each NBT reply.
 */
package dev.valralin.menu;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.mojang.logging.LogUtils;

import dev.valralin.mayor.MayorProposals;
import dev.valralin.mayor.MayorUpgrades;
import dev.valralin.network.SupplyMenuPayloads;
import dev.valralin.outpost.OutpostRecord;
import dev.valralin.remote.ExpansionProposal;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteExpansion;
import dev.valralin.remote.RemoteModels;
import dev.valralin.surveyor.GatheringRecord;
import dev.valralin.surveyor.GatheringSavedData;
import dev.valralin.surveyor.GatheringService;
import dev.valralin.surveyor.SurveyService;
import dev.valralin.surveyor.SurveyorAccess;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/** Server-authoritative menu sessions, cooldowns and revalidated actions. */
public final class SupplyMenuSessions {
    private SupplyMenuSessions() {
    }

    /**
     * Keyed by player UUID, so each player has at most one session, and opening again replaces the
     * previous one.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Once the session is removed, the player's next non-OPEN request fails the expiry check until
     * the menu is reopened.
     */
    public static void close(UUID actor) {
        SESSIONS.remove(actor);
    }

    public static void clear() {
        SESSIONS.clear();
    }

    /**
     * Unlike the OPEN action, this path sets no survey hut, so the gathering and survey actions on
     * this session fail with "Open the Exploration Hut".
     */
    public static SupplyMenuPayloads.MenuReply open(ServerPlayer actor, int colony) {
        SupplyMenuService.owned(actor, colony);
        Session session = new Session(actor, colony);
        // The snapshot is rendered before the put, so a render that throws does not replace the
        // stored session.
        SupplyMenuPayloads.MenuReply reply = snapshot(actor, session, 0, 0, 0, 0, "");
        SESSIONS.put(actor.getUUID(), session);
        return reply;
    }

    public static SupplyMenuPayloads.MenuReply handle(ServerPlayer actor, SupplyMenuPayloads.MenuRequest request) {
        try {
            if (request.action() == SupplyMenuPayloads.Action.OPEN) {
                Session prior = SESSIONS.get(actor.getUUID());
                long openedAt = actor.serverLevel().getGameTime();
                // The reopen cooldown is measured from prior.lastTick, which is set when a session
                // is created and on each accepted action. Example: prior at tick 1000, reopen at
                // 1015 gives 15 < 20 and is refused; at 1020 it is allowed.
                if (prior != null && openedAt - prior.lastTick < 20) {
                    return error(request, "Please wait before reopening");
                }
                // The tag type is checked so that a missing or wrongly typed entry is rejected
                // here instead of being read as position 0.
                if (!request.remote().contains("surveyHut", Tag.TAG_LONG)) {
                    throw new IllegalArgumentException("Open this menu at the Exploration Hut");
                }
                BlockPos surveyHut = BlockPos.of(request.remote().getLong("surveyHut"));
                SurveyorAccess.require(actor, request.colony(), surveyHut);
                Session session = new Session(actor, request.colony());
                session.surveyHut = surveyHut;
                SupplyMenuPayloads.MenuReply opened = snapshot(actor, session, 0L, 0, 0, 0, "");
                SESSIONS.put(actor.getUUID(), session);
                CompoundTag data = opened.data();
                // The reply carries the new server session id in opened.session() and echoes the
                // client's id under "opening", so the client can pair them.
                data.putUUID("opening", request.session());
                return new SupplyMenuPayloads.MenuReply(opened.session(), 0L, true, opened.message(), data);
            }
            Session session = SESSIONS.get(actor.getUUID());
            long now = actor.serverLevel().getGameTime();
            // A session is rejected if it was replaced, belongs to another colony, the player
            // changed dimension, or 12000 game ticks (ten minutes at 20 ticks per second) passed
            // since the last accepted action.
            if (session == null || !session.id.equals(request.session())
                    || session.colony != request.colony()
                    || !session.dimension.equals(actor.level().dimension().location())
                    || now - session.lastTick > 12000) {
                throw new IllegalArgumentException("Menu expired; reopen it from the Exploration Hut");
            }
            // CLOSE only needs a valid session and skips the ownership, replay and rate checks
            // below.
            if (request.action() == SupplyMenuPayloads.Action.CLOSE) {
                close(actor.getUUID());
                return new SupplyMenuPayloads.MenuReply(session.id, request.number(), true, "", new CompoundTag());
            }
            // Ownership and hut access are checked again on every action, because they can change
            // while the menu stays open.
            SupplyMenuService.owned(actor, session.colony);
            if (session.surveyHut != null) {
                SurveyorAccess.require(actor, session.colony, session.surveyHut);
            }
            // A repeated request gets the cached reply instead of being applied again.
            if (request.equals(session.lastRequest)) {
                return session.lastReply;
            }
            // Numbers must strictly increase. Example: after request 7 was accepted, a different
            // request also numbered 7 is refused. An exact resend of request 7 was already
            // answered from the cache above.
            if (request.number() <= session.lastNumber) {
                throw new IllegalArgumentException("This action is outdated; refresh the menu");
            }
            // This is a fixed 20-tick window. Example: the window opens at tick 500 and actions at
            // 500, 502, 505 and 510 count 1 to 4. A fifth at 515 makes 5 > 4 and is refused, and
            // at tick 520 the count resets. Refused attempts still increase the count.
            if (now - session.windowTick >= 20) {
                session.windowTick = now;
                session.actions = 0;
            }
            if (++session.actions > 4) {
                throw new IllegalArgumentException("Please wait before trying again");
            }
            // refreshTick starts far below any real game time, so the first refresh of a session
            // always passes this check.
            if (request.action() == SupplyMenuPayloads.Action.REFRESH && now - session.refreshTick < 20) {
                throw new IllegalArgumentException("Please wait before refreshing");
            }
            // Session state is committed before the action runs, so a failed action still uses up
            // its number. A resend of it then gets the cached error instead of a second attempt.
            session.lastTick = now;
            session.lastNumber = request.number();
            session.lastRequest = request;
            // Until the action completes, a replay of this request asks the client to refresh.
            session.lastReply = error(request, "Action interrupted; refresh before retrying");
            // The reply from this pre-action snapshot is discarded. It only makes sure the
            // requested pages can render, so a failure aborts before anything is changed.
            snapshot(actor, session, request.number(), request.hutPage(), request.districtPage(), request.routePage(), "");
            String message = "";
            switch (request.action()) {
                case START_GATHERING -> {
                    if (session.surveyHut == null) {
                        throw new IllegalArgumentException("Open the Exploration Hut");
                    }
                    GatheringService.start(actor, session.colony, session.surveyHut,
                            ResourceLocation.parse(request.remote().getString("target")),
                            request.remote().getBoolean("repeat"));
                    message = "Gathering started";
                }
                case RECALL_GATHERING -> {
                    if (session.surveyHut == null) {
                        throw new IllegalArgumentException("Open the Exploration Hut");
                    }
                    // The expedition must belong to this session's hut and colony before it can be
                    // recalled.
                    GatheringRecord expedition = GatheringSavedData.get(actor.serverLevel())
                            .find(request.selected())
                            .orElseThrow(() -> new IllegalArgumentException("Unknown expedition"));
                    if (!expedition.hut().equals(session.surveyHut) || expedition.colony() != session.colony) {
                        throw new IllegalArgumentException("Open the expedition's hut");
                    }
                    GatheringService.recall(actor, request.selected(), request.remote().getLong("revision"));
                    message = "Explorer recalled";
                }
                case START_SURVEY -> {
                    if (session.surveyHut == null) {
                        throw new IllegalArgumentException("Open the Exploration Hut");
                    }
                    SurveyService.start(actor, session.colony, session.surveyHut,
                            ResourceLocation.parse(request.remote().getString("target")));
                    message = "Survey started";
                }
                case CANCEL_SURVEY -> {
                    if (session.surveyHut == null) {
                        throw new IllegalArgumentException("Open the Exploration Hut");
                    }
                    SurveyService.cancel(actor, request.selected(), request.remote().getLong("revision"));
                    message = "Explorer recalled";
                }
                case REFRESH -> {
                    session.refreshTick = now;
                    // The Mayor view is reloaded by its stored id, so a refresh shows current
                    // outpost data.
                    if (session.mayor != null) {
                        session.mayor = RemoteMenuService.mayor(actor, session.colony, session.mayor.getUUID("id"));
                    }
                }
                case REMOTE_OPTIONS -> session.remoteChoices = RemoteMenuService.choices(actor, session.colony, request.remote());
                case REVIEW_REMOTE -> {
                    // Both fields are cleared first, so if review throws, no earlier draft is left
                    // for APPROVE_REMOTE to act on.
                    session.remoteDraft = null;
                    session.remoteReview = null;
                    session.remoteDraft = RemoteMenuService.review(actor, session.colony,
                            request.remote());
                    // The mode is fixed at review time, and approval uses this stored value
                    // instead of anything in the approve request.
                    session.remoteMode = request.remote().getBoolean("automatic")
                            ? RemoteModels.Mode.AUTOMATIC : RemoteModels.Mode.APPROVAL;
                    session.remoteReview = RemoteMenuService.reviewView(actor, session.remoteDraft);
                    message = "Review the site and founding supplies";
                }
                case APPROVE_REMOTE -> {
                    // Approval uses the reviewed draft and mode held on the session. Any blockers
                    // are joined with "; " into one error for the player.
                    RemoteModels.StepResult approved = RemoteMenuService.approve(
                            actor, session.colony, session.remoteDraft, session.remoteMode);
                    if (!approved.blockers().isEmpty()) {
                        throw new IllegalArgumentException(String.join("; ", approved.blockers()));
                    }
                    // The Mayor view is loaded with the draft's id before the draft is cleared on
                    // the next line.
                    session.mayor = RemoteMenuService.mayor(actor, session.colony, session.remoteDraft.id());
                    session.remoteDraft = null;
                    session.remoteReview = null;
                    message = "Founding approved";
                }
                case REVIEW_EXPANSION -> {
                    if (session.mayor == null || !session.mayor.getUUID("id").equals(request.selected())) {
                        throw new IllegalArgumentException("Open the Mayor page first");
                    }
                    // Expansion and upgrade views are both written under the "upgrade" key in
                    // snapshot, so only one is kept at a time.
                    session.upgrade = null;
                    session.expansion = RemoteExpansion.review(
                            actor, request.selected(), request.remote().getString("role"));
                    session.expansionSettlement = request.selected();
                    message = "Review expansion";
                }
                case APPROVE_EXPANSION, REJECT_EXPANSION -> {
                    // The decision must name the operation that was reviewed, and it sends the
                    // revision captured at review time.
                    if (session.expansion == null
                            || !session.expansion.plan().operationId().equals(request.selected())) {
                        throw new IllegalArgumentException("Review this expansion first");
                    }
                    RemoteExpansion.decide(actor, session.expansionSettlement,
                            request.selected(), session.expansion.revision(),
                            request.action() == SupplyMenuPayloads.Action.APPROVE_EXPANSION);
                    // The view is reloaded for expansionSettlement, which is left set after the
                    // expansion is cleared.
                    session.mayor = RemoteMenuService.mayor(actor, session.colony, session.expansionSettlement);
                    session.expansion = null;
                    message = "Expansion decision saved";
                }
                case REVIEW_UPGRADE -> {
                    if (session.mayor == null || !session.mayor.getUUID("id").equals(request.selected())) {
                        throw new IllegalArgumentException("Open the Mayor page first");
                    }
                    // Clears the expansion for the same reason REVIEW_EXPANSION clears the
                    // upgrade: both share the "upgrade" key.
                    session.expansion = null;
                    session.upgrade = MayorUpgrades.review(actor, request.selected(), request.remote().getUUID("building"));
                    message = "Review upgrade";
                }
                case APPROVE_UPGRADE, REJECT_UPGRADE -> {
                    if (session.upgrade == null || !session.upgrade.id().equals(request.selected())) {
                        throw new IllegalArgumentException("Review this upgrade first");
                    }
                    MayorUpgrades.decide(actor, session.upgrade.settlement(), session.upgrade.id(),
                            session.upgrade.revision(),
                            request.action() == SupplyMenuPayloads.Action.APPROVE_UPGRADE);
                    session.mayor = RemoteMenuService.mayor(actor, session.colony, session.upgrade.settlement());
                    session.upgrade = null;
                    message = "Upgrade decision saved";
                }
                case VIEW_MAYOR -> session.mayor = RemoteMenuService.mayor(actor, session.colony, request.selected());
                case PAUSE_REMOTE, RESUME_REMOTE -> {
                    if (session.mayor == null || !session.mayor.getUUID("id").equals(request.selected())) {
                        throw new IllegalArgumentException("Open the Mayor page first");
                    }
                    // The revision comes from the cached Mayor view, so a view that has not been
                    // refreshed sends the revision it was loaded with.
                    RemoteMenuService.pause(actor, session.colony, request.selected(),
                            session.mayor.getLong("revision"),
                            request.action() == SupplyMenuPayloads.Action.PAUSE_REMOTE);
                    session.mayor = RemoteMenuService.mayor(actor, session.colony, request.selected());
                    message = "Outpost updated";
                }
                case REVIEW_OUTPOST -> {
                    // The draft is cleared first, so a failed review leaves nothing for
                    // CREATE_OUTPOST to activate.
                    session.draft = null;
                    session.draft = OutpostMenuPlanner.review(actor, session.colony, request.name(),
                            new HashSet<>(request.huts()));
                    message = "Review all included huts before activating";
                }
                case CREATE_OUTPOST -> {
                    if (session.draft == null) {
                        throw new IllegalArgumentException("Review the outpost first");
                    }
                    // The draft is cleared only after activate returns, so a failed activation
                    // keeps it for another attempt.
                    OutpostMenuPlanner.activate(actor, session.colony, session.draft);
                    session.draft = null;
                    message = "Outpost activated";
                }
                case PAUSE_OUTPOST, RESUME_OUTPOST -> SupplyMenuService.pauseOutpost(actor, session.colony, request.selected(),
                        request.action() == SupplyMenuPayloads.Action.PAUSE_OUTPOST);
                case CREATE_ROUTE -> {
                    // The first hut is the source and the second is the destination.
                    if (request.huts().size() != 2) {
                        throw new IllegalArgumentException("Choose source and destination huts");
                    }
                    SupplyRouteActions.create(actor, session.colony, request.huts().get(0), request.huts().get(1),
                            request.target(), request.reserve(), request.batch());
                    message = "Supply route created";
                }
                // Maps PAUSE_ROUTE and RESUME_ROUTE directly, and the only other action in this
                // case, STOP_ROUTE, to STOP.
                case PAUSE_ROUTE, RESUME_ROUTE, STOP_ROUTE -> SupplyRouteActions.change(actor, session.colony,
                        request.selected(), request.action() == SupplyMenuPayloads.Action.PAUSE_ROUTE
                                ? SupplyRouteActions.RouteAction.PAUSE
                                : request.action() == SupplyMenuPayloads.Action.RESUME_ROUTE
                                ? SupplyRouteActions.RouteAction.RESUME : SupplyRouteActions.RouteAction.STOP);
                default -> throw new IllegalArgumentException("Unsupported action");
            }
            SupplyMenuPayloads.MenuReply reply;
            // The action is already committed at this point. A render failure therefore still
            // returns success with empty data, so the client is not prompted to retry a change
            // that was applied.
            try {
                reply = snapshot(actor, session, request.number(), request.hutPage(), request.districtPage(),
                        request.routePage(), message);
            } catch (RuntimeException refreshFailure) {
                // For these two actions the rendered view is the result, so the failure becomes an
                // error reply through the catch blocks below.
                if (request.action() == SupplyMenuPayloads.Action.REFRESH
                        || request.action() == SupplyMenuPayloads.Action.REVIEW_OUTPOST) {
                    throw refreshFailure;
                }
                LOG.warn("Supply menu action committed, but refresh failed", refreshFailure);
                reply = new SupplyMenuPayloads.MenuReply(session.id, request.number(), true,
                        message.isEmpty() ? "Action saved. Reopen the menu to refresh." : message,
                        new CompoundTag());
            }
            // Stored so that an exact resend of this request gets the same reply without running
            // the action again.
            session.lastReply = reply;
            return reply;
        } catch (IllegalArgumentException | SecurityException e) {
            return cacheError(actor, request, e.getMessage());
        } catch (RuntimeException e) {
            LOG.error("Supply menu action failed", e);
            return cacheError(actor, request,
                    "Supply data needs attention; ask the server operator to check the log");
        }
    }

    /**
     * Overwrites the cached reply only when this request is the session's last accepted one.
     * Rejections made before acceptance, such as rate-limit or outdated errors, leave the reply of
     * the earlier request in place.
     */
    private static SupplyMenuPayloads.MenuReply cacheError(ServerPlayer actor,
            SupplyMenuPayloads.MenuRequest request, String message) {
        SupplyMenuPayloads.MenuReply reply = error(request, message);
        Session session = SESSIONS.get(actor.getUUID());
        if (session != null && request.equals(session.lastRequest)) {
            session.lastReply = reply;
        }
        return reply;
    }

    /**
     * Echoes the request's own session id and number, with success false and empty data.
     */
    private static SupplyMenuPayloads.MenuReply error(SupplyMenuPayloads.MenuRequest request, String message) {
        return new SupplyMenuPayloads.MenuReply(request.session(), request.number(), false, message, new CompoundTag());
    }

    /**
     * Builds the base colony model, then adds the survey view, a remote flag per district, and
     * each view stored on the session.
     */
    private static SupplyMenuPayloads.MenuReply snapshot(ServerPlayer actor, Session session, long number,
            int hutPage, int districtPage, int routePage, String message) {
        SupplyMenuModels.MenuSnapshot model = SupplyMenuService.snapshot(
                actor, session.colony, hutPage, districtPage, routePage);
        CompoundTag data = SupplyMenuWire.write(model, actor.registryAccess());
        if (session.surveyHut != null) {
            data.put("survey", SurveyMenuService.view(actor, session.colony, session.surveyHut));
        }
        // A district is marked remote when RemoteDevelopmentData holds a record with the same id
        // that is owned by this player and was requested for this colony.
        for (Tag tag : data.getList("districts", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) tag;
            row.putBoolean("remote", RemoteDevelopmentData.get(actor.serverLevel())
                    .find(row.getUUID("id"))
                    .filter(r -> r.owner().equals(actor.getUUID())
                            && r.draft().request().colonyId() == session.colony)
                    .isPresent());
        }
        if (session.remoteChoices != null) {
            data.put("remoteChoices", session.remoteChoices.copy());
        }
        if (session.mayor != null) {
            data.put("mayor", session.mayor.copy());
        }
        if (session.remoteReview != null) {
            data.put("remoteReview", session.remoteReview.copy());
        }
        // If expansion and upgrade were both set, the upgrade view written below would replace
        // this one. The review cases clear one when they set the other.
        if (session.expansion != null) {
            var expansion = session.expansion;
            CompoundTag view = new CompoundTag();
            view.putBoolean("expansion", true);
            view.putUUID("id", expansion.plan().operationId());
            view.putUUID("settlement", session.expansionSettlement);
            // Role "home" gives "New home", and any other role gives "New forester hut".
            view.putString("title", "New " + (expansion.plan().role().equals("home") ? "home"
                    : "forester hut"));
            view.putString("state", expansion.state().name());
            view.putString("details", "At " + expansion.plan().anchor().toShortString()
                    + " inside approved land. Native builder; warehouse supplies. "
                    + "No additional workers are recruited.");
            ListTag costs = new ListTag();
            // Each cost becomes a row whose text is the count followed by the item's display name,
            // for example "12 Oak Planks".
            expansion.cost().forEach((item, count) -> {
                CompoundTag row = new CompoundTag();
                row.putString("text", count + " " + item.stack().getHoverName().getString());
                costs.add(row);
            });
            view.put("costs", costs);
            data.put("upgrade", view);
        }
        if (session.upgrade != null) {
            MayorProposals.Entry upgrade = session.upgrade;
            CompoundTag view = new CompoundTag();
            view.putUUID("id", upgrade.id());
            view.putUUID("settlement", upgrade.settlement());
            // orElseThrow throws NoSuchElementException when the settlement no longer lists the
            // building, which ends this snapshot with an exception.
            RemoteModels.BuildingPlan plan = RemoteDevelopmentData.get(actor.serverLevel())
                    .buildings(upgrade.settlement()).stream()
                    .filter(candidate -> candidate.operationId().equals(upgrade.building()))
                    .findFirst().orElseThrow();
            view.putString("title", plan.role() + " - level " + upgrade.from() + " to " + upgrade.target());
            view.putString("state", upgrade.state().name());
            view.putString("details", "Hut at " + plan.anchor().toShortString()
                    + ". Local builder; existing allowance and Home reserves apply.");
            ListTag costs = new ListTag();
            upgrade.cost().forEach((item, count) -> {
                CompoundTag row = new CompoundTag();
                row.putString("text", count + " " + item.stack().getHoverName().getString());
                costs.add(row);
            });
            view.put("costs", costs);
            data.put("upgrade", view);
        }
        if (session.draft != null) {
            CompoundTag preview = new CompoundTag();
            preview.putString("name", session.draft.record().name());
            preview.putInt("huts", session.draft.record().buildings().size());
            preview.putInt("chunks", session.draft.record().approvedChunks().size());
            ListTag included = new ListTag();
            for (OutpostRecord.BuildingRef ref : session.draft.record().buildings().values()) {
                CompoundTag row = new CompoundTag();
                row.putLong("pos", ref.anchor().asLong());
                // A hut that can no longer be found at its anchor is listed as "Unavailable hut".
                // A blank custom name falls back to the translated building name.
                IBuilding building = SupplyMenuService.owned(actor, session.colony)
                        .getServerBuildingManager().getBuilding(ref.anchor());
                row.putString("name", building == null ? "Unavailable hut"
                        : SupplyMenuModels.text(building.getCustomName().isBlank()
                        ? Component.translatable(building.getBuildingDisplayName()).getString()
                        : building.getCustomName()));
                included.add(row);
            }
            preview.put("buildings", included);
            data.put("draft", preview);
        }
        SupplyMenuPayloads.MenuReply reply = new SupplyMenuPayloads.MenuReply(
                session.id, number, true, message, data);
        // Encode once so an oversized or invalid reply fails here rather than on send.
        FriendlyByteBuf scratch = new FriendlyByteBuf(Unpooled.buffer());
        try {
            SupplyMenuPayloads.MenuReply.CODEC.encode(scratch, reply);
        } finally {
            // The scratch buffer is released in finally, so it is freed even when encoding throws.
            scratch.release();
        }
        return reply;
    }

    /**
     * Holds per-player menu state, including the last accepted request, its cached reply and the
     * review drafts that later approve or decide actions need.
     */
    private static final class Session {
        /**
         * Random for each session. Every request except OPEN must echo it.
         */
        UUID id = UUID.randomUUID();
        int colony;
        ResourceLocation dimension;
        long lastTick;
        /**
         * Starts at 0, so the first action of a session must be numbered at least 1.
         */
        long lastNumber;
        long windowTick;
        /**
         * Set far below any real game time, so the first REFRESH is never throttled.
         */
        long refreshTick = -4611686018427387904L;
        int actions;
        BlockPos surveyHut;
        SupplyMenuPayloads.MenuRequest lastRequest;
        SupplyMenuPayloads.MenuReply lastReply;
        OutpostMenuPlanner.DistrictDraft draft;
        RemoteModels.SiteDraft remoteDraft;
        RemoteModels.Mode remoteMode;
        CompoundTag remoteChoices;
        CompoundTag mayor;
        CompoundTag remoteReview;
        MayorProposals.Entry upgrade;
        ExpansionProposal expansion;
        UUID expansionSettlement;

        /**
         * lastTick and windowTick start at creation, so the reopen cooldown, the expiry check and
         * the first rate window all count from this tick.
         */
        Session(ServerPlayer actor, int colony) {
            this.colony = colony;
            dimension = actor.level().dimension().location();
            lastTick = actor.serverLevel().getGameTime();
            windowTick = lastTick;
        }
    }
}
