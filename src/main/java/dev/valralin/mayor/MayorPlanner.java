/*
 * Advances one Mayor-managed development by at most one stage per call and returns the result of
 * the first stage that either made progress or reported a blocker. The call stops early with
 * "Mayor waiting" unless the development is founding-managed, is in STAGING, BUILDING or
 * OPERATING, has a Mayor, has its owner online in this same level (not a FakePlayer), and has an
 * entry in the ticket snapshot. Past those gates, reviews are throttled per level through NEXT.
 * The stages then run in a fixed order: logistics, warehouse-first supplies, housing, production,
 * operating supplies, expansion, upgrades or construction, and finally queueing the next building
 * plan through MayorPolicy.
 */
package dev.valralin.mayor;

import dev.valralin.remote.ConstructionJournal;
import dev.valralin.remote.FoundingConstructionSupplies;
import dev.valralin.remote.RemoteConstruction;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteExpansion;
import dev.valralin.remote.RemoteModels;
import dev.valralin.remote.RemoteTickets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class MayorPlanner {
    private MayorPlanner(){}
    /**
     * Holds, for each level, each development's earliest game time for its next review. The map
     * lives only in memory, so it is empty again after a restart. Its weak level keys let the map
     * drop a level's entry once nothing else references that level.
     */
    private static final Map<ServerLevel,Map<UUID,Long>> NEXT=new WeakHashMap<>();
    public static RemoteModels.StepResult tick(ServerLevel level,UUID developmentId){
        RemoteDevelopmentData data=RemoteDevelopmentData.get(level);
        // An unknown development id throws NoSuchElementException here rather than returning a
        // blocked result.
        RemoteModels.Development development=data.find(developmentId).orElseThrow();
        if(!data.foundingManaged(developmentId)||!Set.of(RemoteModels.Phase.STAGING,RemoteModels.Phase.BUILDING,RemoteModels.Phase.OPERATING).contains(development.phase())||!MayorService.available(level,developmentId))return blocked("Needs an active settlement and Mayor");
        ServerPlayer owner=level.getServer().getPlayerList().getPlayer(development.owner());
        if(owner==null||owner.isRemoved()||owner instanceof FakePlayer||owner.serverLevel()!=level||!RemoteTickets.snapshot(level).containsKey(developmentId))return blocked("Waiting for owner and approved terrain");
        // Each development is reviewed at most once every 100 game ticks.
        Map<UUID,Long> due=NEXT.computeIfAbsent(level,dimension->new HashMap<>());
        long now=level.getGameTime();
        // A development with no entry defaults to Long.MIN_VALUE, so its first review always
        // proceeds. Example: a review at tick 1000 stores 1100, so a call at 1099 returns "Mayor
        // reviewing" with no blockers, and a call at 1100 runs the stages again.
        if(now<due.getOrDefault(developmentId,Long.MIN_VALUE))return new RemoteModels.StepResult("Mayor reviewing",List.of(),false);
        // The next due time is stored before any stage runs, so a stage that blocks or throws is
        // still retried only after 100 ticks.
        due.put(developmentId,now+100);
        RemoteModels.StepResult logistics=MayorLogistics.reconcile(level,developmentId);
        if(logistics.progressed()||!logistics.blockers().isEmpty())return logistics;
        if(FoundingConstructionSupplies.warehouseFirst(development)){
            RemoteModels.StepResult stores=FoundingConstructionSupplies.finish(level,developmentId);
            if(stores.progressed()||!stores.blockers().isEmpty())return stores;
        }
        RemoteModels.StepResult housing=MayorHousing.reconcile(level,developmentId);
        // Housing returns only when it made progress; its blockers are ignored and the later
        // stages still run.
        if(housing.progressed())return housing;
        RemoteModels.StepResult production=MayorProduction.reconcile(level,developmentId);
        if(production.progressed()||!production.blockers().isEmpty())return production;
        RemoteModels.StepResult supplies=MayorOperatingSupplies.reconcile(level,developmentId);
        if(supplies.progressed()||!supplies.blockers().isEmpty())return supplies;
        RemoteModels.StepResult expansion=RemoteExpansion.tick(level,developmentId);
        if(expansion.progressed()||!expansion.blockers().isEmpty())return expansion;
        // Operating developments end with upgrades, so the construction steps below are reached
        // only in STAGING or BUILDING.
        if(development.phase()==RemoteModels.Phase.OPERATING)return MayorUpgrades.tick(level,developmentId);
        if(data.construction(developmentId).values().stream().anyMatch(journal->journal.state()!=ConstructionJournal.State.COMPLETE)){
            RemoteModels.StepResult construction=RemoteConstruction.reconcile(level,developmentId);
            if(construction.progressed()||!construction.blockers().isEmpty())return construction;
            // When construction neither progressed nor reported a blocker, the supply controller's
            // result is returned instead, and no new plan is queued while any journal is still
            // unfinished.
            return MayorSupplyController.reconcile(level,developmentId);
        }
        Optional<RemoteModels.BuildingPlan> next=RemoteConstruction.next(level,developmentId);
        if(next.isEmpty())return new RemoteModels.StepResult("Approved buildings completed",List.of(),false);
        RemoteModels.BuildingPlan plan=next.orElseThrow();
        // The candidate is marked approved and within scope and has an empty cost, so scope,
        // approval mode and supplies cannot hold it back.
        MayorPolicy.Candidate candidate=new MayorPolicy.Candidate(plan.operationId(),MayorPolicy.Priority.CONSTRUCTION,true,true,java.util.Map.of());
        MayorPolicy.Decision decision=MayorPolicy.choose(development.mode(),java.util.List.of(candidate),java.util.Map.of());
        if(decision.action()!=MayorPolicy.Action.EXECUTE)return blocked(decision.reason());
        return RemoteConstruction.queue(level,developmentId,plan.operationId());
    }
    private static RemoteModels.StepResult blocked(String message){return new RemoteModels.StepResult("Mayor waiting",List.of(message),false);}
}
