/*
 * Each tick, works out which chunks remote developments should keep tickets for, passes the full
 * map to RemoteTickets.replace, and then reconciles claims for the developments it kept. A
 * development counts only when its owner is an online real player and it has a claim journal. It
 * must also be in an active phase, its colony must be owned by that player, and it must fit the
 * RemoteLimits caps. Each owner's home-side chunks are collected across their kept developments
 * and stored under a UUID built from the owner. active reads the ticket snapshot to tell whether a
 * colony has any development holding tickets.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.workerbuildings.IWareHouse;
import com.minecolonies.api.colony.claim.IChunkClaimData;

import dev.valralin.supply.NativeSupplyService;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class RemoteActivityService {
    private RemoteActivityService() { }

    public static void tick(ServerLevel level) {
        Optional<RemoteDevelopmentData> existing = RemoteDevelopmentData.existing(level);
        // With no saved data, all tickets are released.
        if (existing.isEmpty()) { RemoteTickets.release(level); return; }
        RemoteDevelopmentData data = existing.orElseThrow();
        RemoteLimits cap = RemoteLimits.forServer(level.getServer());
        LinkedHashMap<UUID, Set<ChunkPos>> requested = new LinkedHashMap<>();
        HashMap<UUID, Integer> counts = new HashMap<>();
        HashMap<UUID, Integer> developing = new HashMap<>();
        HashMap<UUID, Set<ChunkPos>> endpoints = new HashMap<>();
        HashSet<UUID> online = new HashSet<>();
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers())
            if (!(player instanceof FakePlayer) && !player.isRemoved()) online.add(player.getUUID());
        // Sorting by id makes the caps pick the same developments every tick: lower ids are kept
        // first.
        for (var r : data.all().stream().sorted(Comparator.comparing(RemoteModels.Development::id)).toList()) {
            if (!online.contains(r.owner()) || !data.hasClaimJournal(r.id()) || !Set.of(RemoteModels.Phase.CLAIMING,
                    RemoteModels.Phase.STAGING, RemoteModels.Phase.BUILDING, RemoteModels.Phase.OPERATING).contains(r.phase())) continue;
            IColony colony = IColonyManager.getInstance().getColonyByDimension(r.draft().request().colonyId(), level.dimension());
            // Caps cover chunks per development, kept developments per owner, and non-operating
            // developments per owner. The counters grow only for developments that pass every
            // check.
            if (colony == null || !r.owner().equals(colony.getPermissions().getOwner())
                    || r.draft().chunks().size() > cap.chunks()
                    || counts.getOrDefault(r.owner(), 0) >= cap.active()
                    || r.phase() != RemoteModels.Phase.OPERATING && developing.getOrDefault(r.owner(), 0) >= cap.developing()) continue;
            // Starts from the endpoint chunks already kept for this owner, so the endpointChunks
            // cap applies to the union over all of the owner's developments.
            HashSet<ChunkPos> homeChunks = new HashSet<>(endpoints.getOrDefault(r.owner(), Set.of()));
            homeChunks.add(new ChunkPos(r.draft().request().homeSupply()));
            NativeSupplyService supplies = NativeSupplyService.get(level);
            HashMap<UUID, NativeSupplyService.Endpoint> bound = new HashMap<>();
            for (var endpoint : supplies.endpoints(r.owner())) if (endpoint.colony() == colony.getID()) bound.put(endpoint.id(), endpoint);
            for (var route : supplies.routes(r.owner())) {
                var settings = supplies.settings(route.id());
                // A disabled or paused route still counts while it carries cargo.
                if ((settings.disabled() || settings.paused()) && route.cargo().isEmpty()) continue;
                var source = bound.get(route.source()); var destination = bound.get(route.destination());
                if (source == null || destination == null) continue;
                // A route between an outpost endpoint in this development's chunks and a home
                // endpoint adds the home endpoint's chunk, in either direction.
                if (source.outpost() && r.draft().chunks().contains(new ChunkPos(source.position())) && !destination.outpost())
                    homeChunks.add(new ChunkPos(destination.position()));
                if (destination.outpost() && r.draft().chunks().contains(new ChunkPos(destination.position())) && !source.outpost())
                    homeChunks.add(new ChunkPos(source.position()));
            }
            // Iterates over a copy because homeChunks grows inside the loop. Only chunks present
            // before this loop are expanded by their warehouse containers.
            for (ChunkPos chunk : new HashSet<>(homeChunks))
                for (IWareHouse building : colony.getServerBuildingManager().getWareHouses())
                    if (new ChunkPos(building.getPosition()).equals(chunk))
                        for (BlockPos pos : building.getContainers()) homeChunks.add(new ChunkPos(pos));
            if (homeChunks.size() > cap.endpointChunks()) continue;
            boolean valid = true;
            for (ChunkPos chunk : r.draft().chunks()) {
                IChunkClaimData claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunk);
                // Every development chunk must be unclaimed (0) or claimed by this colony, and
                // must already have a ticket; otherwise the development is left out this tick.
                if (claim != null && claim.getOwningColony() != 0 && claim.getOwningColony() != colony.getID() || !RemoteTickets.exists(level, chunk)) {
                    valid = false;
                    break;
                }
            }
            for (ChunkPos chunk : homeChunks) if (!RemoteTickets.exists(level, chunk)) valid = false;
            if (!valid) continue;
            requested.put(r.id(), r.draft().chunks());
            endpoints.put(r.owner(), Set.copyOf(homeChunks));
            counts.merge(r.owner(), 1, Integer::sum);
            if (r.phase() != RemoteModels.Phase.OPERATING) developing.merge(r.owner(), 1, Integer::sum);
        }
        // nameUUIDFromBytes on "<owner>:remote-home-endpoints" gives the same key every tick, so
        // each owner's endpoint entry is replaced rather than added again.
        endpoints.forEach((owner, chunks) -> requested.put(UUID.nameUUIDFromBytes((owner + ":remote-home-endpoints")
                .getBytes(StandardCharsets.UTF_8)), chunks));
        RemoteTickets.replace(level, requested);
        // Only developments kept in the map are reconciled.
        for (var r : data.all()) if (requested.containsKey(r.id())) RemoteClaimService.reconcile(level, r.id());
    }

    /**
     * True when any development of this colony has an entry in the current ticket snapshot under
     * its id.
     */
    public static boolean active(ServerLevel level, int colonyId) {
        Map<UUID, Set<ChunkPos>> held = RemoteTickets.snapshot(level);
        return RemoteDevelopmentData.get(level).all().stream().anyMatch(r ->
                r.draft().request().colonyId() == colonyId && held.containsKey(r.id()));
    }
}
