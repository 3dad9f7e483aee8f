/*
 * Keeps one registry per server level of MineColonies huts bound as supply endpoints, plus the
 * supply routes between home and outpost huts, and saves both to a compressed NBT file in the
 * dimension's data folder. The bind and link methods check colony ownership, claims and warehouse
 * rules, change the network, then persist. tick resolves the loaded endpoint huts, runs one
 * network step on a copy against a batch over their inventories, and saves the result before
 * swapping the copy in. When inventories change, it routes the save through SupplyCheckpoint. Any
 * load or tick failure is stored in problem, which stops ticking and makes every mutating call
 * throw.
 */
package dev.valralin.supply;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.claim.IChunkClaimData;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import dev.valralin.mayor.MayorLogistics;
import dev.valralin.mayor.MayorReservations;
import dev.valralin.mayor.MayorService;
import dev.valralin.remote.FoundingConstructionSupplies;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteModels;
import dev.valralin.remote.RemoteTickets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public final class NativeSupplyService {
    /**
     * Key in the hut block entity's persistent data that holds the endpoint id; resolve only
     * accepts a hut whose stored id equals the endpoint's, so a replaced hut block loses its
     * binding.
     */
    private static final String MARKER = "valralin:supply_endpoint";
    /**
     * Keyed by object identity, so each ServerLevel instance gets its own service until stop
     * clears the cache.
     */
    private static final Map<ServerLevel, NativeSupplyService> SERVICES = new IdentityHashMap<>();
    private final ServerLevel level;
    private final Path file;
    /**
     * The compact constructor stores an immutable copy of the position, so a mutable BlockPos
     * passed in cannot change a stored key later.
     */
    public record Endpoint(UUID id, UUID owner, int colony, String name, BlockPos position, boolean outpost) { public Endpoint { position = position.immutable(); } }
    private final Map<UUID, Endpoint> endpoints = new LinkedHashMap<>();
    /**
     * Route id to development id for routes made by linkManaged; a route with no entry here is
     * treated as a player route by managedActive and reconcileReservations.
     */
    private final Map<UUID, UUID> managedRoutes = new LinkedHashMap<>();
    /**
     * Replaced as a whole by load and by a successful tick, never edited in place during a tick.
     */
    private SupplyNetwork network = new SupplyNetwork();
    private final SupplyCheckpoint checkpoint;
    /**
     * Empty means healthy; no method in this class sets it back to empty once an error is
     * recorded.
     */
    private String problem = "";

    /**
     * The first call for a level runs the constructor, which reads any saved file.
     */
    public static NativeSupplyService get(ServerLevel level) { return SERVICES.computeIfAbsent(level, NativeSupplyService::new); }
    public static void stop() { SERVICES.clear(); }

    /**
     * Load failures are recorded in problem instead of thrown, so get still returns a service that
     * refuses work and reports the reason.
     */
    private NativeSupplyService(ServerLevel level) {
        this.level = level;
        this.file = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
                .resolve("data/valralin_native_supply.dat");
        this.checkpoint = new SupplyCheckpoint(this::write);
        // load also throws when the file still holds a pending handoff marker, so an interrupted
        // handoff surfaces here as a recovery problem.
        if (Files.exists(file)) try { load(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap())); }
        catch (Exception e) { problem = "Recovery needed: " + e.getMessage(); }
    }

    public SupplyNetwork.RouteSettings settings(UUID id) { return network.settings(id); }
    /**
     * Returns the first match in insertion order, though bind allows only one endpoint per
     * position.
     */
    public Optional<Endpoint> endpointAt(UUID actor, BlockPos pos) { return endpoints.values().stream().filter(e -> e.owner.equals(actor) && e.position.equals(pos)).findFirst(); }
    public String problem() { return problem; }
    public SupplyNetwork.RouteView route(UUID id) { return network.route(id); }
    public List<Endpoint> endpoints(UUID actor) { return endpoints.values().stream().filter(e -> e.owner.equals(actor)).toList(); }
    /**
     * A route is listed for the owner of its source endpoint; the destination's owner is not
     * checked here.
     */
    public List<SupplyNetwork.RouteView> routes(UUID actor) { return network.routeIds().stream().filter(id -> endpoints.get(network.route(id).source()).owner.equals(actor)).map(network::route).toList(); }
    public String availability(Endpoint endpoint) { return resolve(endpoint) == null ? "Unavailable: unloaded, replaced, claim or ownership changed" : "Ready"; }

    /**
     * Checks run from cheap to costly: name, duplicates, loaded hut block, colony ownership, then
     * the marker. The file is written before the hut is marked, so the hut only carries the id
     * once the endpoint has been saved.
     */
    public UUID bind(UUID actor, BlockPos position, String name, boolean outpost) {
        healthy();
        if (name.isBlank() || name.length() > 32) throw new IllegalArgumentException("Name must contain 1-32 characters");
        // Positions are unique across all owners, while names only need to be unique per owner.
        if (endpoints.values().stream().anyMatch(e -> e.position.equals(position) || (e.owner.equals(actor) && e.name.equals(name)))) throw new IllegalArgumentException("Hut or name already bound");
        if (!level.hasChunkAt(position) || !(level.getBlockEntity(position) instanceof TileEntityColonyBuilding hut)) throw new IllegalArgumentException("Choose a loaded MineColonies hut block");
        IColony colony = IColonyManager.getInstance().getColonyByPosFromWorld(level, position);
        if (colony == null || !actor.equals(colony.getPermissions().getOwner()) || colony.getServerBuildingManager().getBuilding(position) == null)
            throw new IllegalArgumentException("Only the colony owner can bind its registered huts");
        // A hut that already carries the marker is refused, even if no current endpoint uses that
        // id.
        if (hut.getPersistentData().hasUUID(MARKER)) throw new IllegalArgumentException("Hut already has an endpoint identity");
        UUID id = network.addDepot(actor, colony.getID());
        Endpoint endpoint = new Endpoint(id, actor, colony.getID(), name, position, outpost);
        endpoints.put(id, endpoint);
        persist();
        hut.getPersistentData().putUUID(MARKER, id);
        hut.setChanged();
        return id;
    }

    /**
     * Endpoints are looked up by name for this actor, and one of them must be an outpost and the
     * other a home hut.
     */
    public UUID link(UUID actor, String source, String destination, ItemStack item, int target, int reserve, int batch) {
        healthy();
        Endpoint from = named(actor, source), to = named(actor, destination);
        if (from.outpost == to.outpost) throw new IllegalArgumentException("Link a home hut and an outpost hut");
        if (resolve(from) == null || resolve(to) == null) throw new IllegalArgumentException("Both huts must be loaded and still owned by you");
        if (!warehouseRouteAllowed(from, to)) throw new IllegalArgumentException("Remote supplies require completed warehouses and their local courier");
        // Travel time in ticks: one second per 8 blocks, clamped to 200..72000
        int travel = (int) Math.min(72000, Math.max(200, Math.ceil(Math.sqrt(from.position.distSqr(to.position)) / 8) * 20));
        UUID id = network.addRoute(actor, from.id, to.id, item, target, reserve, batch, travel);
        persist();
        return id;
    }

    /**
     * Same checks as link, but endpoints are given by id, and a missing or foreign endpoint raises
     * SecurityException; the operation id and allowance are passed on to the network's budgeted
     * route.
     */
    public UUID linkBudgeted(UUID actor, UUID operation, UUID source, UUID destination, ItemStack item, int target, int reserve, int batch, int allowance) {
        healthy(); Endpoint from = endpoints.get(source), to = endpoints.get(destination);
        if (from == null || to == null || !from.owner.equals(actor) || !to.owner.equals(actor)) throw new SecurityException("Only the endpoint owner may create a supply route");
        if (from.outpost == to.outpost) throw new IllegalArgumentException("Link a home hut and an outpost hut");
        if (resolve(from) == null || resolve(to) == null) throw new IllegalArgumentException("Both huts must be loaded and still owned by you");
        if (!warehouseRouteAllowed(from, to)) throw new IllegalArgumentException("Remote supplies require completed warehouses and their local courier");
        // Same travel-time formula as link.
        int travel = (int) Math.min(72000, Math.max(200, Math.ceil(Math.sqrt(from.position.distSqr(to.position)) / 8) * 20));
        UUID id = network.addBudgetedRoute(operation, actor, source, destination, item, target, reserve, batch, travel, allowance);
        persist(); return id;
    }
    /**
     * load rejects a managed route whose remaining allowance here is Integer.MAX_VALUE.
     */
    public int allowanceRemaining(UUID route) { return network.allowanceRemaining(route); }

    /**
     * The reservation for this operation must be open, owned by the actor, tied to this
     * development and priced in exactly one item kind, whose reserved amount becomes the route's
     * allowance.
     */
    public UUID linkManaged(UUID actor, UUID development, UUID operation, UUID source, UUID destination, ItemStack item, int target, int batch) {
        healthy();
        MayorReservations ledger = MayorReservations.get(level);
        MayorReservations.Entry entry = ledger.entries().get(operation);
        if (entry == null || entry.closed() || !entry.owner().equals(actor) || !entry.development().equals(development) || entry.cost().size() != 1)
            throw new IllegalArgumentException("Missing approved supply reservation");
        RemoteModels.ItemKey key = new RemoteModels.ItemKey(item); Integer allowance = entry.cost().get(key);
        if (allowance == null || allowance <= 0) throw new IllegalArgumentException("Reserved item differs");
        // orElseThrow raises NoSuchElementException when the development record is missing.
        RemoteModels.Development record = RemoteDevelopmentData.get(level).find(development).orElseThrow();
        Endpoint from = endpoints.get(source), to = endpoints.get(destination);
        // The source must be a home hut at both the draft's home supply position and the
        // reservation's source; the destination must be an outpost hut at the anchor of one of the
        // draft's buildings.
        if (!record.owner().equals(actor) || from == null || to == null || from.outpost || !to.outpost || !from.position.equals(record.draft().request().homeSupply()) || !entry.source().equals(from.position)
                || record.draft().buildings().stream().noneMatch(b -> b.anchor().equals(to.position)))
            throw new IllegalArgumentException("Supply endpoints differ from approved settlement");
        // For warehouse-first developments, the home hut must be a warehouse, the outpost hut must
        // be the draft's warehouse, and the development's logistics must be ready.
        if (FoundingConstructionSupplies.warehouseFirst(record) && (resolve(from) == null || !(resolve(from).getBuilding() instanceof BuildingWareHouse)
                || record.draft().buildings().stream().noneMatch(b -> b.role().equals("warehouse") && b.anchor().equals(to.position)) || !MayorLogistics.ready(level, development)))
            throw new IllegalArgumentException("Managed supply requires ready Home and outpost warehouses and a local courier");
        // An existing route with this id may only be re-linked when it is already managed for the
        // same development, so player routes are never overwritten.
        if (network.routeIds().contains(operation) && !development.equals(managedRoutes.get(operation))) throw new IllegalArgumentException("Cannot replace a player route");
        // If no route exists yet but the ledger already records dispatched items, a route was
        // lost, and creating a fresh one would grant the allowance again.
        if (!network.routeIds().contains(operation) && entry.dispatched().values().stream().anyMatch(n -> n != 0)) throw new IllegalArgumentException("Missing previously dispatched route requires recovery");
        // The mapping is stored before linkBudgeted so its persist call saves it in the managed
        // list; fresh records whether this call added the mapping, so a failure removes only a
        // mapping it created.
        ledger.checkpoint(level); boolean fresh = !managedRoutes.containsKey(operation); managedRoutes.put(operation, development);
        try { return linkBudgeted(actor, operation, source, destination, item, target, entry.reserves().getOrDefault(key, 0), batch, allowance); }
        catch (RuntimeException e) { if (fresh) managedRoutes.remove(operation); throw e; }
    }

    /**
     * Returns true unless a warehouse-first remote record of the source's colony covers either
     * endpoint's chunk. In that case the covered endpoint must be the outpost warehouse, the other
     * must be the home supply hut, logistics must be ready, and both huts must be built warehouses
     * at level 1 or higher.
     */
    private boolean warehouseRouteAllowed(Endpoint from, Endpoint to) {
        if (from == null || to == null) return false;
        for (var r : NativeCourierDistricts.remoteRecords(level, from.colony)) if (FoundingConstructionSupplies.warehouseFirst(r) && (r.draft().chunks().contains(new ChunkPos(from.position)) || r.draft().chunks().contains(new ChunkPos(to.position)))) {
            // If both chunks are covered, from is taken as the remote endpoint.
            Endpoint remote = r.draft().chunks().contains(new ChunkPos(from.position)) ? from : to, home = remote == from ? to : from;
            if (!remote.outpost || home.outpost || !home.position.equals(r.draft().request().homeSupply())
                    || r.draft().buildings().stream().noneMatch(b -> b.role().equals("warehouse") && b.anchor().equals(remote.position)) || !MayorLogistics.ready(level, r.id()))
                return false;
            for (Endpoint e : List.of(from, to)) {
                var hut = resolve(e);
                if (hut == null || !(hut.getBuilding() instanceof BuildingWareHouse warehouse) || !warehouse.isBuilt() || warehouse.getBuildingLevel() < 1) return false;
            }
        }
        return true;
    }
    /**
     * Predicate handed to the trial network tick for each route. Player routes only need the
     * warehouse rule. Managed routes also need an open reservation keyed by the route id, ready
     * logistics, a ticket, mayor availability and their owner online in this level.
     */
    private boolean managedActive(UUID route) {
        SupplyNetwork.RouteView view = network.route(route);
        if (!warehouseRouteAllowed(endpoints.get(view.source()), endpoints.get(view.destination()))) return false;
        UUID id = managedRoutes.get(route); if (id == null) return true;
        RemoteModels.Development record = RemoteDevelopmentData.get(level).find(id).orElseThrow();
        MayorReservations.Entry entry = MayorReservations.get(level).entries().get(route); if (entry == null || entry.closed() || !entry.development().equals(id) || !entry.owner().equals(record.owner())) return false;
        if (FoundingConstructionSupplies.warehouseFirst(record) && !MayorLogistics.ready(level, id)) return false;
        // Managed routes only run while their real owner is online in this level
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(record.owner());
        // The owner must be a real, not removed player, not a FakePlayer, and in this same level
        // instance.
        return owner != null && !owner.isRemoved() && !(owner instanceof FakePlayer) && owner.serverLevel() == level
                && RemoteTickets.snapshot(level).containsKey(id)
                && MayorService.available(level, id);
    }
    /**
     * Keeps each managed reservation's dispatched count equal to the allowance spent so far.
     * Example: a reserved cost of 64 with 40 remaining gives spent 24, recorded only if the ledger
     * holds a different value. A missing entry or item throws, which tick turns into a recovery
     * problem.
     */
    private void reconcileReservations() {
        if (managedRoutes.isEmpty()) return; MayorReservations ledger = MayorReservations.get(level); boolean changed = false;
        for (UUID id : managedRoutes.keySet()) {
            MayorReservations.Entry entry = ledger.entries().get(id); if (entry == null) throw new IllegalStateException("Managed supply reservation missing");
            RemoteModels.ItemKey item = new RemoteModels.ItemKey(network.settings(id).item()); Integer total = entry.cost().get(item); if (total == null) throw new IllegalStateException("Managed item changed");
            int spent = total - network.allowanceRemaining(id); if (spent != entry.dispatched().getOrDefault(item, 0)) { ledger.recordDispatched(id, Map.of(item, spent)); changed = true; }
        }
        // The ledger is saved once, and only when some count changed.
        if (changed) ledger.checkpoint(level);
    }

    public void pause(UUID actor, UUID route, boolean value) { healthy(); authorize(actor, route); network.pause(actor, route, value); persist(); }
    public void cancel(UUID actor, UUID route) { healthy(); authorize(actor, route); network.cancel(actor, route); persist(); }
    /**
     * Both endpoints must still belong to the actor and their colonies must still be owned by the
     * actor, otherwise SecurityException.
     */
    private void authorize(UUID actor, UUID route) { SupplyNetwork.RouteView r = network.route(route); for (UUID id : List.of(r.source(), r.destination())) { Endpoint e = endpoints.get(id); IColony colony = IColonyManager.getInstance().getColonyByDimension(e.colony, level.dimension()); if (!e.owner.equals(actor) || colony == null || !actor.equals(colony.getPermissions().getOwner())) throw new SecurityException("Colony ownership changed"); } }
    public Endpoint named(UUID actor, String name) { return endpoints.values().stream().filter(e -> e.owner.equals(actor) && e.name.equals(name)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown endpoint: " + name)); }

    /**
     * Skips silently while a problem is recorded or nothing is bound.
     */
    public void tick(int ticks) {
        if (!problem.isEmpty() || endpoints.isEmpty()) return;
        try {
            LinkedHashMap<UUID, TileEntityColonyBuilding> huts = new LinkedHashMap<>(); LinkedHashMap<UUID, WarehouseInventory.View> views = new LinkedHashMap<>(); LinkedHashMap<UUID, IItemHandlerModifiable> handlers = new LinkedHashMap<>();
            // Endpoints whose hut does not resolve, or whose inventory is unavailable, are left
            // out of the handler map, so the network tick sees only reachable depots.
            for (Endpoint e : endpoints.values()) { TileEntityColonyBuilding hut = resolve(e); if (hut != null) try { WarehouseInventory.View view = WarehouseInventory.resolve(level, hut); huts.put(e.id, hut); views.put(e.id, view); handlers.put(e.id, view.inventory()); } catch (WarehouseInventory.Unavailable ignored) { } }
            // before captures the saved form of the current live state.
            SupplyInventoryBatch batch = new SupplyInventoryBatch(handlers); CompoundTag before = snapshot();
            // Simulate on a copy so the live network only changes once the new state is persisted
            SupplyNetwork trial = SupplyNetwork.load(network.save(level.registryAccess()), level.registryAccess());
            // Brings the ledger up to date with the live network before the trial step.
            reconcileReservations();
            // after is the previous snapshot with only the network replaced by the trial result.
            trial.tick(ticks, handlers.keySet(), batch, this::managedActive); CompoundTag after = before.copy(); after.put("network", trial.save(level.registryAccess()));
            // Nothing is written when neither the saved state nor any inventory changed.
            if (before.equals(after) && !batch.changed()) return;
            // Inside the checkpoint, the apply step first fails if any resolved hut was replaced
            // or unbound, then validates the inventory views, applies the batch and marks the
            // block entities changed; the flush step saves and verifies those entities.
            if (batch.changed()) checkpoint.commit(before, after, () -> { for (Endpoint e : endpoints.values()) if (huts.containsKey(e.id) && resolve(e) != huts.get(e.id)) throw new IllegalStateException("Endpoint identity changed during handoff"); views.values().forEach(v -> v.validate(level)); batch.apply(); views.values().forEach(v -> v.entities().forEach(BlockEntity::setChanged)); },
                    () -> NativeSupplyCheckpoint.flushAndVerify(level, views.values().stream().flatMap(v -> v.entities().stream()).distinct().toList()));
            else write(after);
            // The live network is swapped only after the write succeeded, then the ledger is
            // brought up to date with the new allowances; any earlier exception leaves the old
            // network and records a problem.
            network = trial; reconcileReservations();
        } catch (Exception e) { problem = "Recovery needed: " + e.getMessage(); }
    }

    /**
     * Returns null, never throws, when the chunk is unloaded, the colony is gone or has a new
     * owner, the building is unregistered, the chunk claim belongs to another colony, the block is
     * no hut, or its marker differs.
     */
    private TileEntityColonyBuilding resolve(Endpoint e) { if (!level.hasChunkAt(e.position)) return null;
        IColony colony = IColonyManager.getInstance().getColonyByDimension(e.colony, level.dimension());
        if (colony == null || !e.owner.equals(colony.getPermissions().getOwner()) || colony.getServerBuildingManager().getBuilding(e.position) == null) return null;
        IChunkClaimData claim = IColonyManager.getInstance().getClaimData(level.dimension(), new ChunkPos(e.position));
        if (claim == null || claim.getOwningColony() != e.colony) return null;
        if (!(level.getBlockEntity(e.position) instanceof TileEntityColonyBuilding hut)) return null;
        CompoundTag tag = hut.getPersistentData(); return tag.hasUUID(MARKER) && tag.getUUID(MARKER).equals(e.id) ? hut : null;
    }
    /**
     * A blocked checkpoint also counts as unhealthy, even when problem is empty.
     */
    private void healthy() { if (!problem.isEmpty() || checkpoint.blocked()) throw new IllegalStateException(problem.isEmpty() ? "Recovery needed" : problem); }
    /**
     * A failed write both records a problem and rethrows, so the caller's operation fails.
     */
    private void persist() { try { write(snapshot()); } catch (RuntimeException e) { problem = "Recovery needed: " + e.getMessage(); throw e; } }
    /**
     * Schema 1 layout: dimension id, network compound, endpoint list with positions packed as
     * longs, and the managed route list.
     */
    private CompoundTag snapshot() { CompoundTag tag = new CompoundTag(); tag.putInt("schema", 1); tag.putString("dimension", level.dimension().location().toString()); tag.put("network", network.save(level.registryAccess())); ListTag list = new ListTag();
        for (Endpoint endpoint : endpoints.values()) { CompoundTag t = new CompoundTag(); t.putUUID("id", endpoint.id); t.putUUID("owner", endpoint.owner); t.putInt("colony", endpoint.colony); t.putString("name", endpoint.name); t.putLong("pos", endpoint.position.asLong()); t.putBoolean("outpost", endpoint.outpost); list.add(t); }
        tag.put("endpoints", list); ListTag managed = new ListTag(); managedRoutes.forEach((route, development) -> { CompoundTag m = new CompoundTag(); m.putUUID("route", route); m.putUUID("development", development); managed.add(m); }); tag.put("managed", managed); return tag; }
    /**
     * A leftover pending key means the last handoff stopped between its two writes, so loading
     * refuses and leaves the file for review.
     */
    private void load(CompoundTag tag) { if (tag.contains("pending")) throw new IllegalStateException("Interrupted inventory handoff; retained before/after snapshots need operator review");
        if (tag.getInt("schema") != 1 || !level.dimension().location().toString().equals(tag.getString("dimension")) || !tag.contains("network", Tag.TAG_COMPOUND) || !tag.contains("endpoints", Tag.TAG_LIST)) throw new IllegalArgumentException("Invalid native supply save");
        // The element type is checked explicitly because getList returns an empty list for a
        // mismatched type, which would otherwise hide bad data.
        SupplyNetwork restored = SupplyNetwork.load(tag.getCompound("network"), level.registryAccess()); LinkedHashMap<UUID, Endpoint> loaded = new LinkedHashMap<>(); HashSet<BlockPos> positions = new HashSet<>(); HashSet<String> names = new HashSet<>(); ListTag raw = (ListTag) tag.get("endpoints"); if (!raw.isEmpty() && raw.getElementType() != Tag.TAG_COMPOUND) throw new IllegalArgumentException("Invalid endpoint list"); ListTag list = tag.getList("endpoints", Tag.TAG_COMPOUND);
        // Each saved endpoint must correspond to one network depot.
        if (list.size() != restored.depotIds().size()) throw new IllegalArgumentException("Endpoint/depot mismatch");
        for (int i = 0; i < list.size(); i++) { CompoundTag t = list.getCompound(i); if (!t.hasUUID("id") || !t.hasUUID("owner") || !t.contains("pos", Tag.TAG_LONG) || !t.contains("outpost", Tag.TAG_BYTE) || (t.getByte("outpost") != 0 && t.getByte("outpost") != 1)) throw new IllegalArgumentException("Malformed endpoint"); Endpoint e = new Endpoint(t.getUUID("id"), t.getUUID("owner"), t.getInt("colony"), t.getString("name"), BlockPos.of(t.getLong("pos")), t.getBoolean("outpost"));
            // Each endpoint must match its depot's owner and colony, have a 1 to 32 character
            // name, and be unique by position, owner plus name, and id.
            SupplyNetwork.DepotView d = restored.depotView(e.id); if (!d.owner().equals(e.owner) || d.colony() != e.colony || e.name.isBlank() || e.name.length() > 32 || !positions.add(e.position) || !names.add(e.owner + ":" + e.name) || loaded.putIfAbsent(e.id, e) != null) throw new IllegalArgumentException("Invalid endpoint identity"); }
        // At most 256 managed entries; each must name an existing budgeted route and appear only
        // once.
        if (tag.contains("managed")) { if (!tag.contains("managed", Tag.TAG_LIST)) throw new IllegalArgumentException("Invalid managed route list"); ListTag managed = (ListTag) tag.get("managed"); if (managed.size() > 256 || (!managed.isEmpty() && managed.getElementType() != Tag.TAG_COMPOUND)) throw new IllegalArgumentException("Invalid managed routes"); for (Tag element : managed) { CompoundTag m = (CompoundTag) element; if (!m.hasUUID("route") || !m.hasUUID("development") || !restored.routeIds().contains(m.getUUID("route")) || restored.allowanceRemaining(m.getUUID("route")) == Integer.MAX_VALUE || managedRoutes.putIfAbsent(m.getUUID("route"), m.getUUID("development")) != null) throw new IllegalArgumentException("Invalid managed route identity"); } }
        // Network and endpoints are only assigned after every check passes.
        network = restored; endpoints.putAll(loaded); }
    /**
     * IOException becomes IllegalStateException, which persist and tick turn into a recovery
     * problem.
     */
    private void write(CompoundTag tag) { try { Files.createDirectories(file.getParent()); SupplyFileWriter.write(() -> IOUtilities.writeNbtCompressed(tag, file)); } catch (IOException e) { throw new IllegalStateException("Could not persist supply custody", e); } }
}
