/*
 * Runs the free founding grant for an outpost: deciding whether four settlers may be granted,
 * reserving the places, creating the settlers one by one, and recalling them Home on cancel. Every
 * step reads and updates the grant journal and development records in RemoteDevelopmentData, and
 * checkpoints after each persisted change so an interrupted step can be resumed or detected. The
 * expected order is reserve while the outpost is proposed, advance during staging, and cancel (or
 * resumeReturns for a recall already under way) after a grant was consumed. Any ambiguous creation
 * moves the grant to recovery, after which no step hands out replacement settlers.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.colony.buildings.modules.LivingBuildingModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class FoundingGrantService {
    private FoundingGrantService() {}

    /**
     * Throws if the outpost has no development record.
     */
    public static RemoteModels.StepResult review(ServerLevel level, UUID outpost) {
        return review(level, RemoteDevelopmentData.get(level).find(outpost).orElseThrow());
    }

    /**
     * Checks run in order, and the first blocker is returned. The colony lookup throws if the
     * colony is gone or has changed owner.
     */
    public static RemoteModels.StepResult review(ServerLevel level, RemoteModels.Development development) {
        var data = RemoteDevelopmentData.get(level);
        var outpost = development.id();
        var request = development.draft().request();
        var colony = colony(level, development);
        if (!FoundingRoster.free(request)) return blocked("This outpost uses its original selected citizens");
        // Another development in the same colony whose grant was consumed and whose chunks overlap
        // this draft blocks a second grant for the same ground.
        for (var other : data.all()) {
            if (other.id().equals(outpost) || other.draft().request().colonyId() != request.colonyId()
                    || data.grant(other.id()).filter(FoundingGrantJournal::consumed).isEmpty()
                    || Collections.disjoint(development.draft().chunks(), other.draft().chunks())) continue;
            return blocked("This site already received its founding settlers; recover the original outpost");
        }
        var grant = data.grant(outpost);
        // A journal in recovery, or one with a creation that started but was never receipted,
        // blocks the grant.
        if (grant.filter(g -> g.state() == FoundingGrantJournal.State.RECOVERY_REQUIRED
                || g.intent().isPresent()).isPresent())
            return blocked("Settler creation needs recovery; no replacement settlers granted");
        // Only the slots still to be created count. A development without a journal needs all
        // four.
        int needed = 4 - grant.map(g -> g.receipts().size()).orElse(0);
        int otherReserved = 0;
        // Every other non-cancelled development in the colony holds room for its own unfilled
        // slots. Developments without a journal add nothing.
        for (var other : data.all()) if (!other.id().equals(outpost)
                && other.draft().request().colonyId() == request.colonyId()
                && other.phase() != RemoteModels.Phase.CANCELLED)
            otherReserved += data.grant(other.id()).map(g -> 4 - g.receipts().size()).orElse(0);
        // Widened to long before adding. For example, 20 citizens + 4 needed + 4 reserved
        // elsewhere = 28, which is over a limit of 27 and so blocked.
        if ((long) colony.getCitizenManager().getCurrentCitizenCount() + needed + otherReserved
                > colony.getCitizenManager().maxCitizensFromResearch()) {
            return blocked("Needs room for " + needed + " settlers within the colony population limit");
        }
        return new RemoteModels.StepResult("Four free settlers available", List.of(), false);
    }

    /**
     * Only the owner may call this, and only against the proposed revision the caller saw.
     */
    public static RemoteModels.StepResult reserve(ServerPlayer actor, UUID outpost, long revision) {
        var level = actor.serverLevel();
        var data = RemoteDevelopmentData.get(level);
        var development = data.find(outpost).orElseThrow();
        if (!actor.getUUID().equals(development.owner()))
            throw new SecurityException("Only the owner may reserve settlers");
        if (development.phase() != RemoteModels.Phase.PROPOSED || development.revision() != revision)
            return blocked("Founding review changed");
        var result = review(level, outpost);
        if (!result.blockers().isEmpty()) return result;
        // An existing journal is kept as is, so repeating a reservation never resets creation
        // progress.
        if (data.grant(outpost).isEmpty()) {
            var originals = new HashSet<UUID>();
            // Snapshots every current citizen's UUID; the journal will refuse these ids as granted
            // settlers.
            colony(level, development).getCitizenManager().getCitizens().forEach(citizen -> originals.add(citizen.getUUID()));
            data.putGrant(outpost, FoundingGrantJournal.reserved(development.draft().request(), originals));
        }
        data.enableFreeFounding(outpost);
        data.checkpoint(level);
        return new RemoteModels.StepResult("Four founding places reserved", List.of(), true);
    }

    /**
     * Creates whichever of the four settlers are still missing, once the outpost is staging,
     * managed, ticketed and its owner is online.
     */
    public static RemoteModels.StepResult advance(ServerLevel level, UUID outpost) {
        var data = RemoteDevelopmentData.get(level);
        var development = data.find(outpost).orElseThrow();
        var grant = data.grant(outpost).orElseThrow();
        var colony = colony(level, development);
        if (development.phase() != RemoteModels.Phase.STAGING || !data.foundingManaged(outpost)
                || !RemoteTickets.snapshot(level).containsKey(outpost)
                || level.getServer().getPlayerList().getPlayer(development.owner()) == null)
            return blocked("Waiting for owner and active outpost");
        if (grant.state() == FoundingGrantJournal.State.RECOVERY_REQUIRED || grant.intent().isPresent())
            return blocked("Settler creation requires recovery");
        // Each recorded settler must still exist under the same citizen id and entity UUID.
        // Otherwise the grant goes to recovery instead of being refilled.
        for (var member : grant.receipts()) {
            var civilian = colony.getCitizenManager().getCivilian(member.citizenId());
            if (civilian == null || !member.entityId().equals(civilian.getUUID()))
                return recover(level, data, development, grant, "Original settler missing; no replacement granted");
        }
        // Everything was already created, so only the roster is stored, and the result reports
        // nothing new.
        if (grant.receipts().size() == 4) {
            data.putFounderRoster(outpost, grant.receipts());
            return new RemoteModels.StepResult("Four settlers registered", List.of(), false);
        }
        var check = review(level, outpost);
        if (!check.blockers().isEmpty()) return check;
        // Throws if no founding cargo is stored or it fails to load. This happens outside the try
        // below, so nothing is journaled or marked for recovery.
        FoundingCargo.load(data.foundingCargo(outpost).orElseThrow(() -> new IllegalStateException("Founding supplies not secured")),
                level.registryAccess());
        // A prepared founding has its own readiness check. Otherwise every draft building needs a
        // completed anchor receipt.
        if (development.draft().preparation().isPresent()) {
            if (!PreparedFounding.readyForArrival(level, outpost)) return blocked("Founding huts must be placed before settlers arrive");
        } else {
            var receipts = data.anchorReceipts(outpost);
            if (receipts.size() != development.draft().buildings().size()
                    || receipts.values().stream().anyMatch(anchor -> !anchor.complete()))
                return blocked("Founding huts must be placed before settlers arrive");
        }
        // All four arrival spots must pass the safety check before any settler is created.
        for (int i = 0; i < 4; i++)
            if (!FoundingTravel.safe(level, colony.getID(), PreparedFounding.arrival(development.draft(), i)))
                return blocked("Founding arrival needs dry supported space");
        try {
            // The intent is persisted before each registration so an interruption is detected as needing recovery.
            while (grant.receipts().size() < 4) {
                // The intent is saved and checkpointed before registration. After a crash between
                // the two saves, the stored journal still has an intent, which review, advance and
                // cancel all treat as needing recovery.
                grant = grant.begin();
                data.putGrant(outpost, grant);
                data.checkpoint(level);
                var citizen = NativeFounderFactory.register(colony);
                var member = new FoundingRoster.Member(grant.intent().orElseThrow(), citizen.getId(),
                        citizen.getUUID());
                grant = grant.receipt(member);
                data.putGrant(outpost, grant);
                data.checkpoint(level);
                NativeFoundingCheckpoint.save(level, colony);
            }
            data.putFounderRoster(outpost, grant.receipts());
            data.checkpoint(level);
            return new RemoteModels.StepResult("Four free settlers registered", List.of(), true);
        } catch (RuntimeException failure) {
            return recover(level, data, data.find(outpost).orElseThrow(), data.grant(outpost).orElseThrow(),
                    "Settler registration interrupted; recovery required");
        }
    }

    /**
     * Picks up a recall that cancel had started, which is marked by stored return targets. It only
     * proceeds while the owner is online in this level.
     */
    public static void resumeReturns(ServerLevel level, UUID outpost) {
        var data = RemoteDevelopmentData.get(level);
        var development = data.find(outpost).orElseThrow();
        if (development.phase() != RemoteModels.Phase.RECOVERY_NEEDED || data.grant(outpost)
                .filter(g -> !g.returnTargets().isEmpty()).isEmpty()) return;
        var owner = level.getServer().getPlayerList().getPlayer(development.owner());
        // Passes the current revision, so cancel's revision check passes.
        if (owner != null && owner.serverLevel() == level) cancel(owner, outpost, development.revision());
    }

    public static RemoteModels.StepResult cancel(ServerPlayer actor, UUID outpost, long revision) {
        var level = actor.serverLevel();
        var data = RemoteDevelopmentData.get(level);
        var development = data.find(outpost).orElseThrow();
        var colony = colony(level, development);
        if (!development.owner().equals(actor.getUUID())) throw new SecurityException("Only the owner can recall founders");
        if (development.revision() != revision)
            return blocked("Outpost changed; refresh before cancelling");
        var grant = data.grant(outpost).orElseThrow();
        // Requires a consumed grant with no half-finished creation. Note that this checks the
        // journal state, not the development phase, which cancel itself sets to RECOVERY_NEEDED.
        if (!grant.consumed() || grant.intent().isPresent()
                || grant.state() == FoundingGrantJournal.State.RECOVERY_REQUIRED)
            return blocked("Ambiguous founding needs recovery before recall");
        // Targets are chosen once and persisted. A resumed recall reuses the same spot for each
        // settler, with index i matching receipt i.
        if (grant.returnTargets().isEmpty()) {
            var targets = new ArrayList<BlockPos>();
            var center = development.draft().request().homeSupply();
            // Scans up to 5 heights times 9 x 9 offsets (405 spots) around the Home supply point,
            // stopping as soon as there is one spot per settler.
            for (int dy = 0; dy <= 4 && targets.size() < grant.receipts().size(); dy++)
                for (int x = -12; x <= 12 && targets.size() < grant.receipts().size(); x += 3)
                    for (int z = -12; z <= 12 && targets.size() < grant.receipts().size(); z += 3) {
                        var pos = center.offset(x, dy, z);
                        if (FoundingTravel.safe(level, colony.getID(), pos)) targets.add(pos);
                    }
            if (targets.size() != grant.receipts().size())
                return blocked("Make dry supported space near the Home warehouse for returning settlers");
            grant = grant.returning(targets);
            data.putGrant(outpost, grant);
            if (development.phase() != RemoteModels.Phase.RECOVERY_NEEDED)
                data.transition(outpost, development.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
            data.checkpoint(level);
        }
        // Progress is saved after each settler, so a resumed recall starts at the first one not
        // yet returned.
        while (grant.returned() < grant.receipts().size()) {
            int index = grant.returned();
            var member = grant.receipts().get(index);
            var target = grant.returnTargets().get(index);
            // A blocked target stops the recall here, keeping what was done so far.
            if (!FoundingTravel.safe(level, colony.getID(), target))
                return blocked("Home return space is blocked; settlers and supplies retained");
            var citizen = colony.getCitizenManager().getCivilian(member.citizenId());
            // A missing settler is simply counted as returned. One whose citizen id now belongs to
            // a different entity stops the recall.
            if (citizen != null && !member.entityId().equals(citizen.getUUID()))
                return blocked("Original settler identity changed; recovery required");
            if (citizen != null) {
                // The job and home links are cleared before the settler is sent to the target.
                if (citizen.getJob() != null && citizen.getJob().getWorkModule() != null)
                    citizen.getJob().getWorkModule().removeCitizen(citizen);
                citizen.setJob(null);
                if (citizen.getHomeBuilding() != null)
                    citizen.getHomeBuilding().getFirstModuleOccurance(LivingBuildingModule.class).removeCitizen(citizen);
                citizen.setHomeBuilding(null);
                FoundingTravel.returnGranted(level, citizen, target);
                NativeFoundingCheckpoint.save(level, colony);
            }
            grant = grant.returnedOne();
            data.putGrant(outpost, grant);
            data.checkpoint(level);
        }
        // Re-read because the transition above can change the revision.
        var current = data.find(outpost).orElseThrow();
        if (current.phase() != RemoteModels.Phase.CANCELLED)
            data.transition(outpost, current.revision(), RemoteModels.Phase.CANCELLED);
        data.checkpoint(level);
        RemoteActivityService.tick(level);
        return new RemoteModels.StepResult("Settlers returned Home; site supplies retained", List.of(), true);
    }

    /**
     * Stores the journal as RECOVERY_REQUIRED and moves the development to RECOVERY_NEEDED,
     * transitioning only if it is not already there.
     */
    private static RemoteModels.StepResult recover(ServerLevel level, RemoteDevelopmentData data,
                                                   RemoteModels.Development development,
                                                   FoundingGrantJournal grant, String message) {
        data.putGrant(development.id(), grant.recovery());
        if (development.phase() != RemoteModels.Phase.RECOVERY_NEEDED)
            data.transition(development.id(), development.revision(), RemoteModels.Phase.RECOVERY_NEEDED);
        data.checkpoint(level);
        return blocked(message);
    }

    /**
     * Looked up by colony id within this level's dimension. A missing colony, or an owner who
     * differs from the development's owner, throws.
     */
    private static IColony colony(ServerLevel level, RemoteModels.Development development) {
        var colony = IColonyManager.getInstance().getColonyByDimension(development.draft().request().colonyId(), level.dimension());
        if (colony == null || !development.owner().equals(colony.getPermissions().getOwner()))
            throw new SecurityException("Founding colony ownership changed");
        return colony;
    }

    /**
     * Every blocked result shares this summary, carries one reason, and has its flag false.
     */
    private static RemoteModels.StepResult blocked(String reason) {
        return new RemoteModels.StepResult("Founding settlers waiting", List.of(reason), false);
    }
}
