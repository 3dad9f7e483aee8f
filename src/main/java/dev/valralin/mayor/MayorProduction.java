/*
 * Once a warehouse-first development has completed every approved building, staffs and zones its
 * forester huts, moves the development to OPERATING, and then creates supply routes that send
 * surplus logs from the outpost warehouse to the Home supply. Each call makes at most one change
 * and returns it with progressed set to true. Hut changes are followed by a colony checkpoint.
 * When there is nothing to do, the call returns the idle result, which has no blockers, so
 * MayorPlanner moves on to its later stages.
 */
package dev.valralin.mayor;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.modules.LumberjackAssignmentModule;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingLumberjack;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;

import dev.valralin.remote.ConstructionJournal;
import dev.valralin.remote.FoundingConstructionSupplies;
import dev.valralin.remote.FoundingPlacement;
import dev.valralin.remote.FoundingRoster;
import dev.valralin.remote.NativeFoundingCheckpoint;
import dev.valralin.remote.RemoteConstruction;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteModels;
import dev.valralin.remote.RemoteTickets;
import dev.valralin.supply.NativeSupplyService;
import dev.valralin.supply.WarehouseInventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

public final class MayorProduction {
    private MayorProduction(){}
    public static RemoteModels.StepResult reconcile(ServerLevel level,UUID developmentId){
        RemoteDevelopmentData data=RemoteDevelopmentData.get(level);
        RemoteModels.Development development=data.find(developmentId).orElseThrow();
        ServerPlayer owner=level.getServer().getPlayerList().getPlayer(development.owner());
        // Any unmet precondition returns idle rather than a blocker, so production silently waits
        // for logistics, the owner and the phase.
        if(!FoundingConstructionSupplies.warehouseFirst(development)||owner==null||owner.isRemoved()||owner.serverLevel()!=level||!RemoteTickets.snapshot(level).containsKey(developmentId)||!MayorService.available(level,developmentId)||!MayorLogistics.ready(level,developmentId)||!Set.of(RemoteModels.Phase.BUILDING,RemoteModels.Phase.OPERATING).contains(development.phase()))return idle();
        // The count comparison catches approved buildings that have no construction journal yet;
        // otherwise every journal must be COMPLETE and no plan may remain.
        if(RemoteConstruction.next(level,developmentId).isPresent()||data.construction(developmentId).size()<development.draft().buildings().size()||data.construction(developmentId).values().stream().anyMatch(journal->journal.state()!=ConstructionJournal.State.COMPLETE))return idle();
        IColony colony=IColonyManager.getInstance().getColonyByDimension(development.draft().request().colonyId(),level.dimension());
        List<RemoteModels.BuildingPlan> lumberjacks=data.buildings(developmentId).stream().filter(plan->plan.role().equals("lumberjack")).toList();
        for(int index=0;index<lumberjacks.size();index++){
            RemoteModels.BuildingPlan plan=lumberjacks.get(index);
            // Each lumberjack plan must be a paid anchor whose building is a native forester hut;
            // the first that is not blocks the whole stage.
            if(!FoundingPlacement.isPaidAnchor(level,plan)||!(colony.getServerBuildingManager().getBuilding(plan.anchor()) instanceof BuildingLumberjack hut))return new RemoteModels.StepResult("Forester hut unavailable",List.of("Restore the approved forester hut"),false);
            LumberjackAssignmentModule module=hut.getModule(BuildingModules.FORESTER_WORK);
            // A citizen is chosen only for an unstaffed hut. Roster citizens are tried in order,
            // and each must match the approved party's UUID for that id and have no job; the first
            // successful assignment is saved and returned.
            if(module.getAssignedCitizen().isEmpty())for(int id:FoundingRoster.citizenIds(data,development.id())){
                var civilian=colony.getCitizenManager().getCivilian(id);
                if(civilian!=null&&civilian.getUUID().equals(data.approvedParty(developmentId).get(id))&&civilian.getJob()==null&&module.assignCitizen(civilian)){NativeFoundingCheckpoint.save(level,colony);return new RemoteModels.StepResult("Local forester assigned",List.of(),true);}
            }
            if(!hut.shouldRestrict()){
                // The work area is the block bounding box of the claimed chunks. Example: chunks
                // at x 0 to 3 give minX 0 and maxX 63; with a center X of 32, hut 0 gets X 0 to
                // 31, hut 1 gets X 32 to 63, and later huts get 0 to 63. The Y range always spans
                // the whole build height.
                int minX=development.draft().chunks().stream().mapToInt(ChunkPos::getMinBlockX).min().orElseThrow();
                int maxX=development.draft().chunks().stream().mapToInt(ChunkPos::getMaxBlockX).max().orElseThrow();
                int minZ=development.draft().chunks().stream().mapToInt(ChunkPos::getMinBlockZ).min().orElseThrow();
                int maxZ=development.draft().chunks().stream().mapToInt(ChunkPos::getMaxBlockZ).max().orElseThrow();
                // The first hut works west of the center, the second from the center eastward, any others the whole claim.
                hut.setRestrictedArea(new BlockPos(index==1?development.draft().request().center().getX():minX,level.getMinBuildHeight(),minZ),new BlockPos(index==0?development.draft().request().center().getX()-1:maxX,level.getMaxBuildHeight()-1,maxZ));
                NativeFoundingCheckpoint.save(level,colony);
                return new RemoteModels.StepResult("Forester work area assigned",List.of(),true);
            }
        }
        // Reached only when every forester hut exists and already has a restricted area. The phase
        // change is checkpointed, and later calls continue to the log-return section below.
        if(development.phase()!=RemoteModels.Phase.OPERATING){data.transition(developmentId,development.revision(),RemoteModels.Phase.OPERATING);data.checkpoint(level);return new RemoteModels.StepResult("Forestry outpost operating",List.of(),true);}
        BuildingWareHouse warehouse=MayorLogistics.warehouse(level,developmentId).orElseThrow();
        WarehouseInventory.View view;
        // An unresolvable warehouse inventory becomes a blocker carrying the exception message
        // instead of failing the tick.
        try{view=WarehouseInventory.resolve(level,warehouse.getTileEntity());}catch(WarehouseInventory.Unavailable e){return new RemoteModels.StepResult("Waiting for warehouse",List.of(e.getMessage()),false);}
        NativeSupplyService service=NativeSupplyService.get(level);
        if(!service.problem().isBlank())return new RemoteModels.StepResult("Supply recovery needed",List.of(service.problem()),false);
        LinkedHashMap<RemoteModels.ItemKey,Integer> totals=new LinkedHashMap<>();
        // Log-tagged stacks are summed per ItemKey across all slots. Example: two slots holding 40
        // and 10 oak logs total 50. The LinkedHashMap keeps the first-seen slot order, so routes
        // are created in that order.
        for(int slot=0;slot<view.inventory().getSlots();slot++){ItemStack stack=view.inventory().getStackInSlot(slot);if(stack.is(net.minecraft.tags.ItemTags.LOGS))totals.merge(new RemoteModels.ItemKey(stack),stack.getCount(),Integer::sum);}
        // Only item kinds with more than 16 in total get a route; exactly 16 is left alone.
        for(Map.Entry<RemoteModels.ItemKey,Integer> entry:totals.entrySet())if(entry.getValue()>16){
            // Both endpoints are created on demand and then looked up again, so the orElseThrow
            // calls below find the just-bound entries. The outpost endpoint is named with the
            // first 8 characters of the development id.
            if(service.endpointAt(development.owner(),warehouse.getPosition()).isEmpty())service.bind(development.owner(),warehouse.getPosition(),"Outpost "+developmentId.toString().substring(0,8),true);
            if(service.endpointAt(development.owner(),development.draft().request().homeSupply()).isEmpty())service.bind(development.owner(),development.draft().request().homeSupply(),"Home "+development.draft().request().colonyId(),false);
            NativeSupplyService.Endpoint source=service.endpointAt(development.owner(),warehouse.getPosition()).orElseThrow();
            NativeSupplyService.Endpoint destination=service.endpointAt(development.owner(),development.draft().request().homeSupply()).orElseThrow();
            // A route counts as existing only if it has the same source, the same destination, and
            // an item that matches in both type and components.
            boolean exists=service.routes(development.owner()).stream().anyMatch(route->route.source().equals(source.id())&&route.destination().equals(destination.id())&&ItemStack.isSameItemSameComponents(service.settings(route.id()).item(),entry.getKey().stack()));
            // At most one route is linked per call; any other surplus kinds wait for later calls,
            // and once every route exists the stage returns idle.
            if(!exists){service.link(development.owner(),source.name(),destination.name(),entry.getKey().stack(),64,16,8);return new RemoteModels.StepResult("Returning surplus logs Home",List.of(),true);}
        }
        return idle();
    }
    private static RemoteModels.StepResult idle(){return new RemoteModels.StepResult("Foresters working; couriers collect locally",List.of(),false);}
}
