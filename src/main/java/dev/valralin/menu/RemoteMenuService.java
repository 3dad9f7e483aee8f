/*
 * Serves a menu for planning and watching remote outposts of a MineColonies colony, turning form
 * tags into validated requests and game state into CompoundTag views. choices pages warehouses,
 * idle adult citizens and one warehouse's stock. review snaps the chosen site to chunks and asks
 * RemoteSitePlanner for a SiteDraft, reviewView prices that draft against its allowance, and
 * approve stores it as a PROPOSED development and hands it to RemoteFoundingService. pause and
 * mayor then act on the stored development held in RemoteDevelopmentData. Except reviewView, each
 * public method first checks colony ownership through SupplyMenuService.owned, directly or through
 * a helper.
 */
package dev.valralin.menu;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.Food;
import com.minecolonies.api.colony.requestsystem.requestable.Tool;
import com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.datalistener.model.Disease;

import dev.valralin.mayor.MayorLogistics;
import dev.valralin.mayor.MayorReservations;
import dev.valralin.mayor.MayorService;
import dev.valralin.remote.ExpansionProposal;
import dev.valralin.remote.FoundingCargo;
import dev.valralin.remote.FoundingConstructionSupplies;
import dev.valralin.remote.FoundingGrantService;
import dev.valralin.remote.FoundingPlacement;
import dev.valralin.remote.FoundingRoster;
import dev.valralin.remote.FoundingSupplies;
import dev.valralin.remote.FoundingTravel;
import dev.valralin.remote.PreparationProgress;
import dev.valralin.remote.PreparedFounding;
import dev.valralin.remote.RemoteActivityService;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteFoundingService;
import dev.valralin.remote.RemoteModels;
import dev.valralin.remote.RemoteSitePlanner;
import dev.valralin.remote.RemoteWorkerLocality;
import dev.valralin.supply.WarehouseInventory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class RemoteMenuService {
    private RemoteMenuService() {}
    /**
     * Reuses one filter tag for both lists and changes only kind. With no page key getInt yields
     * 0, so each list holds at most the first 16 entries.
     */
    public static CompoundTag options(ServerPlayer actor, int colony) {
        CompoundTag r = new CompoundTag(); CompoundTag f = new CompoundTag(); f.putString("kind", "warehouses");
        r.put("warehouses", choices(actor, colony, f).getList("entries", Tag.TAG_COMPOUND));
        f.putString("kind", "citizens"); r.put("citizens", choices(actor, colony, f).getList("entries", Tag.TAG_COMPOUND));
        return r; }

    /**
     * Collects every matching row into one list, then returns the 16-row slice for the requested
     * page. For example, page 2 gives rows 32 to 47 and sets next only if a row 48 exists. The cap
     * of 4096 keeps page times 16 far below int overflow.
     */
    public static CompoundTag choices(ServerPlayer actor, int colonyId, CompoundTag f) {
        IColony colony = SupplyMenuService.owned(actor, colonyId); int page = f.getInt("page");
        if (page < 0 || page > 4096) throw new IllegalArgumentException("Invalid page");
        ArrayList<CompoundTag> all = new ArrayList<>(); String kind = f.getString("kind");
        // A warehouse qualifies only if it is built, above level 0, in a loaded chunk and outside
        // any active outpost. Sorting by packed position keeps pages stable between requests.
        if (kind.equals("warehouses")) colony.getServerBuildingManager().getBuildings().values().stream()
                .filter(b -> b instanceof BuildingWareHouse && b.isBuilt() && b.getBuildingLevel() > 0
                        && actor.serverLevel().hasChunkAt(b.getPosition())
                        && isHome(actor, b.getPosition()))
                .sorted(Comparator.comparingLong(b -> b.getPosition().asLong()))
                .forEach(b -> { var e = new CompoundTag(); e.putLong("pos", b.getPosition().asLong());
                    // A blank custom name falls back to a fixed label. The packed position is what
                    // later calls send back as home.
                    e.putString("name", SupplyMenuModels.text(b.getCustomName().isBlank()
                            ? "Home warehouse" : b.getCustomName())); all.add(e); });
        else if (kind.equals("citizens")) colony.getCitizenManager().getCitizens().stream()
                .filter(c -> !c.isChild() && c.getJob() == null && RemoteWorkerLocality.settlement(c).isEmpty())
                .sorted(Comparator.comparingInt(c -> c.getId())).forEach(c -> { var e = new CompoundTag();
                    // Citizens listed are adults with no job and no settlement from
                    // RemoteWorkerLocality, ordered by id.
                    e.putInt("id", c.getId()); e.putString("name", SupplyMenuModels.text(c.getName())); all.add(e); });
        else if (kind.equals("budget")) {
            // The home position comes from the client, so warehouse re-runs the same checks as the
            // list before the inventory is read.
            BuildingWareHouse w = warehouse(actor, colonyId, BlockPos.of(f.getLong("home")));
            var handler = WarehouseInventory.resolve(actor.serverLevel(), w.getTileEntity()).inventory();
            LinkedHashMap<RemoteModels.ItemKey, Integer> totals = new LinkedHashMap<>();
            for (int i = 0; i < handler.getSlots(); i++) { ItemStack s = handler.getStackInSlot(i);
                // Counts of the same ItemKey spread over several slots are summed. addExact throws
                // instead of wrapping past Integer.MAX_VALUE.
                if (!s.isEmpty()) totals.merge(new RemoteModels.ItemKey(s), s.getCount(), Math::addExact); }
            // Rows are ordered by display name so the pages read alphabetically. Each row carries
            // the saved stack plus its total stock.
            totals.entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().stack().getHoverName().getString()))
                    .forEach(e -> { var item = new CompoundTag(); item.put("item", e.getKey().stack().save(actor.registryAccess()));
                        item.putString("name", SupplyMenuModels.text(e.getKey().stack().getHoverName().getString()));
                        item.putInt("stock", e.getValue()); all.add(item); });
        } else throw new IllegalArgumentException("Choose warehouse, founders or supplies");
        CompoundTag r = new CompoundTag(); ListTag rows = new ListTag(); int start = Math.multiplyExact(page, 16);
        // Page 0 of an empty list still succeeds with no entries. Only a later page that now
        // starts past the end is refused, as when the list shrank since the last view.
        if (start > 0 && start >= all.size()) throw new IllegalArgumentException("Page changed; return to the first page");
        for (int i = start; i < Math.min(start + 16, all.size()); i++) rows.add(all.get(i));
        r.put("entries", rows); r.putBoolean("next", start + 16 < all.size()); r.putInt("page", page);
        r.putString("kind", kind); r.putLong("player", actor.blockPosition().asLong()); return r; }

    /**
     * A position is Home unless some development past PROPOSED and not CANCELLED already claims
     * its chunk, so mere proposals never hide a warehouse.
     */
    private static boolean isHome(ServerPlayer p, BlockPos home) { return RemoteDevelopmentData.get(p.serverLevel()).all().stream()
            .noneMatch(r -> r.phase() != RemoteModels.Phase.CANCELLED && r.phase() != RemoteModels.Phase.PROPOSED
                    && r.draft().chunks().contains(new ChunkPos(home))); }

    /**
     * Applies the warehouse filter of choices to one position. It throws when the building is
     * missing, unfinished, unloaded or inside an active outpost.
     */
    private static BuildingWareHouse warehouse(ServerPlayer p, int colonyId, BlockPos pos) {
        IColony c = SupplyMenuService.owned(p, colonyId);
        IBuilding b = c.getServerBuildingManager().getBuilding(pos);
        if (b instanceof BuildingWareHouse w && b.isBuilt() && b.getBuildingLevel() >= 1 && p.serverLevel().hasChunkAt(pos)
                && isHome(p, pos)) return w;
        throw new IllegalArgumentException("Choose a completed Home warehouse");
    }

    /**
     * Refuses any field that would pick existing identities; a citizens key is tolerated only as
     * an empty int array. The budget rows are parsed into allowance and reserve maps keyed by
     * ItemKey.
     */
    public static RemoteModels.SiteDraft review(ServerPlayer actor, int colonyId, CompoundTag form) {
        SupplyMenuService.owned(actor, colonyId);
        if (form.contains("citizens") && (!form.contains("citizens", Tag.TAG_INT_ARRAY)
                || form.getIntArray("citizens").length != 0) || form.contains("mayor")
                || form.contains("founderRoster") || form.contains("foundingPolicy")) throw new IllegalArgumentException(
                        "New outposts receive four free settlers; existing identities cannot be selected");
        BlockPos home = BlockPos.of(form.getLong("home")); warehouse(actor, colonyId, home);
        LinkedHashMap<RemoteModels.ItemKey, Integer> allowances = new LinkedHashMap<>();
        LinkedHashMap<RemoteModels.ItemKey, Integer> reserves = new LinkedHashMap<>();
        // A missing budget list is refused, while an empty list passes and yields empty maps.
        if (!form.contains("budget", Tag.TAG_LIST)) throw new IllegalArgumentException("Review a finite supply allowance");
        ListTag budget = form.getList("budget", Tag.TAG_COMPOUND);
        if (budget.size() > 128) throw new IllegalArgumentException("Maximum 128 allowance items");
        for (var value : budget) { var row = (CompoundTag) value;
            ItemStack stack = ItemStack.parseOptional(actor.registryAccess(), row.getCompound("item"));
            // Each budget row names an item as a single stack of count 1, the form used as the
            // ItemKey. Both numbers must be stored as ints.
            if (stack.isEmpty() || stack.getCount() != 1 || !row.contains("allowance", Tag.TAG_INT)
                    || !row.contains("reserve", Tag.TAG_INT)) throw new IllegalArgumentException("Invalid allowance item");
            var key = new RemoteModels.ItemKey(stack);
            // putIfAbsent returns the earlier value on a repeated key, so the second row for the
            // same item is rejected before its reserve is stored.
            if (allowances.putIfAbsent(key, row.getInt("allowance")) != null) throw new IllegalArgumentException("Duplicate allowance item");
            reserves.put(key, row.getInt("reserve")); }
        if (!form.contains("center", Tag.TAG_LONG) || !form.contains("home", Tag.TAG_LONG)) throw new IllegalArgumentException("Choose the site and warehouse");
        // Snaps the center down to its chunk's corner: x = -37 gives -37 >> 4 = -3, then -48. The
        // box below spans x - 48 to x + 63, which is 112 blocks or seven chunks per axis centered
        // on that chunk, over the full build height.
        BlockPos center = BlockPos.of(form.getLong("center")); int x = (center.getX() >> 4) << 4, z = (center.getZ() >> 4) << 4;
        ServerLevel level = actor.serverLevel();
        // The request carries no chosen citizens, the cap from the form and the FREE_FOUR_V1
        // roster policy that the checks above enforce.
        return RemoteSitePlanner.reviewPrepared(level, actor.getUUID(), new RemoteModels.SiteRequest(colonyId,
                form.getString("name").trim(), center, new BoundingBox(x - 48, level.getMinBuildHeight(),
                z - 48, x + 63, level.getMaxBuildHeight() - 1, z + 63), home, List.of(), 0,
                form.getInt("cap"), new RemoteModels.Budget(allowances, reserves),
                FoundingRoster.Policy.FREE_FOUR_V1)); }

    /**
     * ready starts as "no blockers" and is also cleared when any billed item's allowance falls
     * short. Costs are computed only for drafts with no blockers.
     */
    public static CompoundTag reviewView(ServerPlayer actor, RemoteModels.SiteDraft draft) {
        CompoundTag row = new CompoundTag(); row.putUUID("id", draft.id()); row.putString("name", draft.request().name());
        row.putInt("buildings", draft.buildings().size()); row.putInt("chunks", draft.chunks().size());
        row.putLong("center", draft.request().center().asLong());
        row.putString("problem", String.join("; ", draft.blockers())); row.putBoolean("ready", draft.blockers().isEmpty());
        row.putString("founders", FoundingRoster.free(draft.request())
                ? "4 free settlers: Mayor, Builder, Courier, Forester." : "Original selected settlers");
        row.putString("foundingPolicy", draft.request().foundingPolicy().name());
        ListTag costs = new ListTag(); if (draft.blockers().isEmpty()) {
            // An unsaved PROPOSED development at revision 0, built so the placement and
            // construction bill calculators can be called before approval.
            var temporary = new RemoteModels.Development(draft.id(), actor.getUUID(), draft,
                    RemoteModels.Mode.APPROVAL, RemoteModels.Phase.PROPOSED, 0L);
            // The four bills are merged per item with addExact, so an item needed by several
            // stages is priced once at its combined count.
            HashMap<RemoteModels.ItemKey, Integer> bill = new HashMap<>(FoundingPlacement.bill(actor.serverLevel(), temporary));
            FoundingConstructionSupplies.bill(actor.serverLevel(), temporary).forEach((k, v) -> bill.merge(k, v, Math::addExact));
            FoundingSupplies.bill(draft.request()).forEach((k, v) -> bill.merge(k, v, Math::addExact));
            PreparedFounding.bill(draft).forEach((k, v) -> bill.merge(k, v, Math::addExact));
            for (var e : bill.entrySet()) { var cost = new CompoundTag(); cost.putString("name",
                        SupplyMenuModels.text(e.getKey().stack().getHoverName().getString())); cost.putInt("needed", e.getValue());
                // Items missing from the allowance count as 0. For example, 64 planks needed
                // against 48 allowed leaves ready false.
                cost.putInt("allowance", draft.request().budget().allowances().getOrDefault(e.getKey(), 0)); costs.add(cost);
                if (cost.getInt("allowance") < e.getValue()) row.putBoolean("ready", false); } }
        row.put("costs", costs); return row; }

    /**
     * Records the draft as a PROPOSED development only when no record with its id exists, so a
     * repeated approval reuses the stored one.
     */
    public static RemoteModels.StepResult approve(ServerPlayer actor, int colonyId, RemoteModels.SiteDraft draft, RemoteModels.Mode mode) {
        SupplyMenuService.owned(actor, colonyId);
        if (draft == null || draft.request().colonyId() != colonyId) throw new IllegalArgumentException("Review a valid site first");
        if (!draft.blockers().isEmpty()) throw new IllegalArgumentException("Review a valid site first");
        var data = RemoteDevelopmentData.get(actor.serverLevel()); if (data.find(draft.id()).isEmpty()) data.create(
                new RemoteModels.Development(draft.id(), actor.getUUID(), draft, mode,
                        RemoteModels.Phase.PROPOSED, 0L));
        RemoteModels.StepResult result = RemoteFoundingService.approve(actor, draft.id(), 0L);
        // When approval returns blockers and the founding never became managed, a record still
        // PROPOSED is dropped and saved at once. The draft can then be reviewed again without a
        // stale entry.
        if (!result.blockers().isEmpty() && !data.foundingManaged(draft.id()) && data.find(draft.id()).orElseThrow().phase()
                == RemoteModels.Phase.PROPOSED) { data.discardUnapproved(draft.id()); data.checkpoint(actor.serverLevel()); }
        return result; }

    /**
     * Returns the stored development only for its owner and matching colony. An unknown id throws
     * IllegalArgumentException and a mismatch throws SecurityException.
     */
    private static RemoteModels.Development owned(ServerPlayer p, int colony, UUID id) {
        SupplyMenuService.owned(p, colony); RemoteModels.Development r = RemoteDevelopmentData.get(p.serverLevel()).find(id)
                .orElseThrow(() -> new IllegalArgumentException("Unknown remote outpost"));
        if (!r.owner().equals(p.getUUID()) || r.draft().request().colonyId() != colony) throw new SecurityException("This is not your outpost");
        return r; }

    /**
     * revision works as an optimistic check. A stale revision is refused, as is a development not
     * under founding management or without a claim journal.
     */
    public static void pause(ServerPlayer p, int colony, UUID id, long revision, boolean pause) {
        var r = owned(p, colony, id); var data = RemoteDevelopmentData.get(p.serverLevel());
        if (r.revision() != revision || !data.foundingManaged(id) || !data.hasClaimJournal(id)) throw new IllegalArgumentException("Outpost changed; refresh before continuing");
        // Pausing is allowed from STAGING, BUILDING or OPERATING; resuming is allowed only from
        // PAUSED.
        if (pause ? !Set.of(RemoteModels.Phase.STAGING, RemoteModels.Phase.BUILDING,
                RemoteModels.Phase.OPERATING).contains(r.phase()) : r.phase() != RemoteModels.Phase.PAUSED)
            throw new IllegalArgumentException("Outpost is not ready for this action");
        // Preparation counts as unfinished when the draft has one and its progress is absent or
        // before HANDED_OVER.
        boolean preparing = r.draft().preparation().isPresent() && data.preparationProgress(id)
                .map(v -> v.stage().ordinal() < PreparationProgress.Stage.HANDED_OVER.ordinal()).orElse(true);
        // A resumed outpost goes back to STAGING while preparing or before its founders' journey
        // has ARRIVED, and otherwise to BUILDING. It never resumes straight to OPERATING.
        var next = pause ? RemoteModels.Phase.PAUSED : preparing ? RemoteModels.Phase.STAGING : data
                .journey(id).filter(j -> j.state() == FoundingTravel.State.ARRIVED).isEmpty()
                ? RemoteModels.Phase.STAGING : RemoteModels.Phase.BUILDING;
        // The new phase is checkpointed and one activity tick runs at once, so the change takes
        // effect without waiting for the next tick.
        data.transition(id, revision, next); data.checkpoint(p.serverLevel()); RemoteActivityService.tick(p.serverLevel()); }

    /**
     * Builds the status view for one outpost: phase, revision, head counts, building progress,
     * mayor, outstanding needs, remaining budget, upgrade offers and expansion choices.
     */
    public static CompoundTag mayor(ServerPlayer actor, int colonyId, UUID id) {
        var outpost = owned(actor, colonyId, id); var data = RemoteDevelopmentData.get(actor.serverLevel());
        var colony = SupplyMenuService.owned(actor, colonyId); CompoundTag out = new CompoundTag();
        out.putUUID("id", id); out.putString("name", outpost.draft().request().name());
        out.putString("phase", outpost.phase().name()); out.putLong("revision", outpost.revision());
        out.putString("mode", outpost.mode() == RemoteModels.Mode.APPROVAL
                ? "Ask before expanding" : "Automatic within approved limits");
        out.putInt("cap", outpost.draft().request().maxBuildingLevel());
        // The free policy always plans four settlers; otherwise the count is the number of
        // selected citizen ids.
        int plannedPeople = FoundingRoster.free(outpost.draft().request()) ? 4
                : outpost.draft().request().citizenIds().size();
        out.putInt("people", plannedPeople);
        out.putInt("plannedPeople", plannedPeople);
        // Arrived people stay 0 until the journey reaches ARRIVED, then equal its member count.
        out.putInt("arrivedPeople", data.journey(id).filter(j -> j.state() == FoundingTravel.State.ARRIVED)
                .map(j -> j.members().size()).orElse(0));
        out.putString("foundingPolicy", outpost.draft().request().foundingPolicy().name());
        out.putInt("total", data.buildings(id).size());
        // A planned building counts as completed only when it exists, is built and has reached its
        // target level.
        out.putInt("completed", (int) data.buildings(id).stream().filter(p -> {
            var b = colony.getServerBuildingManager().getBuilding(p.anchor());
            return b != null && b.isBuilt() && b.getBuildingLevel() >= p.targetLevel(); }).count());
        out.putBoolean("courierReady", MayorLogistics.ready(actor.serverLevel(), id));
        // orElseThrow on the mayor record runs only after MayorService reports a mayor available.
        // Otherwise a placeholder label is chosen by the roster policy.
        out.putString("mayor", MayorService.available(actor.serverLevel(), id)
                ? colony.getCitizenManager().getCivilian(data.mayor(id).orElseThrow().citizenId()).getName()
                : FoundingRoster.free(outpost.draft().request()) ? "Mayor arriving" : "Needs original Mayor");
        out.putLong("home", outpost.draft().request().homeSupply().asLong());
        // Population blockers are shown only under the free policy before a founder roster exists.
        // They are also joined into populationBlocker.
        ListTag needs = new ListTag(); if (FoundingRoster.free(outpost.draft().request())
                && data.founderRoster(id).isEmpty()) {
            var review = FoundingGrantService.review(actor.serverLevel(), id);
            out.putString("populationBlocker", String.join("; ", review.blockers()));
            for (String blocker : review.blockers()) {
                var row = new CompoundTag();
                row.putString("text", blocker);
                needs.add(row);
            }
        }
        // Each founder still known to the colony who carries a disease adds a row naming the cure.
        for (int citizenId : FoundingRoster.citizenIds(data, id)) {
            ICitizenData citizen = colony.getCitizenManager().getCivilian(citizenId);
            if (citizen == null) continue;
            Disease disease = citizen.getCitizenDiseaseHandler().getDisease();
            if (disease != null) {
                var row = new CompoundTag();
                row.putString("text", SupplyMenuModels.text(citizen.getName()
                        + ": " + disease.name().getString() + "; needs "
                        + disease.getCureString().getString()));
                needs.add(row);
            }
        }
        for (var plan : data.buildings(id)) {
            IBuilding building = colony.getServerBuildingManager().getBuilding(plan.anchor());
            if (building instanceof BuildingBuilder builder) {
                for (BuildingBuilderResource resource : builder.getNeededResources().values()) {
                    // Builder resource rows, and the food or tool rows below, stop being added
                    // once needs holds 32 rows. Blocker and disease rows added earlier are not
                    // capped, so the list may already be past 32.
                    if (needs.size() >= 32) break;
                    var row = new CompoundTag();
                    row.putString("text", SupplyMenuModels.text(resource.getAmount()
                            + " " + resource.getItemStack().getHoverName().getString()
                            + " for construction"));
                    needs.add(row);
                }
            }
        }
        for (int citizenId : FoundingRoster.citizenIds(data, id)) {
            ICitizenData citizen = colony.getCitizenManager().getCivilian(citizenId);
            if (citizen == null || citizen.getWorkBuilding() == null) continue;
            for (IRequest<?> request : citizen.getWorkBuilding().getOpenRequests(citizenId)) {
                if (needs.size() >= 32) break;
                // Only food and tool requests are surfaced; other open requests of the work
                // building are skipped.
                if (!(request.getRequest() instanceof Food)
                        && !(request.getRequest() instanceof Tool)) continue;
                var row = new CompoundTag();
                row.putString("text", SupplyMenuModels.text(citizen.getName()
                        + ": " + request.getLongDisplayString().getString()));
                needs.add(row);
            }
        }
        // Charged so far: founding cargo plus each reservation's dispatched items, or its full cost while still open.
        HashMap<RemoteModels.ItemKey, Integer> used = new HashMap<>();
        data.foundingCargo(id).ifPresent(cargo -> FoundingCargo.load(cargo, actor.registryAccess())
                .items().forEach((k, v) -> used.merge(k, v, Math::addExact)));
        for (MayorReservations.Entry e : MayorReservations.get(actor.serverLevel()).entries().values())
            if (e.development().equals(id)) (e.closed() ? e.dispatched() : e.cost())
                    .forEach((k, v) -> used.merge(k, v, Math::addExact));
        out.put("needs", needs); ListTag budget = new ListTag();
        // Remaining stock is the allowance minus what was charged, floored at 0. For example, 64
        // allowed with 80 charged shows "remaining 0 / 64".
        for (var e : outpost.draft().request().budget().allowances().entrySet()) {
            var row = new CompoundTag(); row.putString("text", SupplyMenuModels.text(
                    e.getKey().stack().getHoverName().getString() + ": remaining "
                            + Math.max(0, e.getValue() - used.getOrDefault(e.getKey(), 0))
                            + " / " + e.getValue() + ", leave Home "
                            + outpost.draft().request().budget().homeReserves()
                            .getOrDefault(e.getKey(), 0))); budget.add(row);
        }
        out.put("budget", budget);
        ListTag upgrades = new ListTag();
        for (var plan : data.buildings(id)) {
            IBuilding b = colony.getServerBuildingManager().getBuilding(plan.anchor());
            // An upgrade is offered for each built planned building still below the outpost's
            // level cap, at its current level plus one.
            if (b != null && b.isBuilt() && b.getBuildingLevel()
                    < outpost.draft().request().maxBuildingLevel()) {
                var row = new CompoundTag(); row.putUUID("building", plan.operationId());
                row.putString("text", plan.role() + " at "
                        + plan.anchor().toShortString() + ": review level "
                        + (b.getBuildingLevel() + 1)); upgrades.add(row);
            }
        }
        out.put("upgrades", upgrades);

        ListTag additions = new ListTag();
        for (var existing : data.expansions(id).values()) {
            var row = new CompoundTag(); row.putString("text",
                    existing.plan().role() + " at " + existing.plan().anchor().toShortString()
                            + ": " + existing.state().name().toLowerCase(Locale.ROOT));
            // role is attached only to PROPOSED expansions, so only those rows carry an actionable
            // role.
            if (existing.state() == ExpansionProposal.State.PROPOSED)
                row.putString("role", existing.plan().role());
            additions.add(row);
        }
        // New home or forester expansions are offered only while OPERATING and while fewer than
        // three proposals are not REJECTED.
        if (outpost.phase() == RemoteModels.Phase.OPERATING && data.expansions(id).values().stream()
                .filter(e -> e.state() != ExpansionProposal.State.REJECTED).count() < 3) {
            for (String role : List.of("home", "lumberjack")) {
                var row = new CompoundTag(); row.putString("role", role);
                row.putString("text", role.equals("home")
                        ? "Review a new home" : "Review a new forester hut (staff separately)");
                additions.add(row);
            }
        }
        out.put("expansions", additions); return out; }
}
