/*
 * Runs the hut-upgrade workflow for an operating remote settlement. review checks ownership,
 * readiness, the level cap, the site and the material bill, then records a proposal in the
 * MayorProposals ledger. decide records the owner's verdict and rechecks everything first on
 * approval. tick drives the workflow: it finishes or queues an approved upgrade, else
 * auto-approves a pending proposal unless the settlement is in APPROVAL mode, else prepares a
 * review for the lowest-level hut. Each ledger change is followed by a checkpoint.
 */
package dev.valralin.mayor;

import com.ldtteam.structurize.placement.AbstractBlueprintIterator;
import com.ldtteam.structurize.placement.BlockPlacementResult;
import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.util.LoadOnlyStructureHandler;
import com.minecolonies.core.tileentities.TileEntityColonyBuilding;

import dev.valralin.remote.ConstructionJournal;
import dev.valralin.remote.FoundingCargo;
import dev.valralin.remote.FoundingPlacement;
import dev.valralin.remote.RemoteConstruction;
import dev.valralin.remote.RemoteDevelopmentData;
import dev.valralin.remote.RemoteModels;
import dev.valralin.remote.RemoteTickets;
import dev.valralin.supply.WarehouseInventory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

public final class MayorUpgrades {
  private MayorUpgrades() {}

  /**
   * Proves the actor may act on the development: the actor must be its recorded owner, and that
   * owner must still own the colony in the actor's dimension. An unknown id fails with
   * NoSuchElementException from orElseThrow, not SecurityException.
   */
  private static RemoteModels.Development owned(ServerPlayer actor, UUID id) { var r = RemoteDevelopmentData.get(actor.serverLevel()).find(id).orElseThrow();
    var colony = IColonyManager.getInstance().getColonyByDimension(r.draft().request().colonyId(), actor.level().dimension());
    if (colony == null || !actor.getUUID().equals(r.owner()) || !r.owner().equals(colony.getPermissions().getOwner())) throw new SecurityException("Only the current owner can review upgrades"); return r; }

  public static MayorProposals.Entry review(ServerPlayer actor, UUID id, UUID building) {
    var level = actor.serverLevel(); var r = owned(actor, id);
    // Upgrades are offered only once the settlement is OPERATING, the mayor is available, local
    // logistics are ready and a ticket exists for it.
    if (r.phase() != RemoteModels.Phase.OPERATING || !MayorService.available(level, id) || !MayorLogistics.ready(level, id) || !RemoteTickets.snapshot(level).containsKey(id)) throw new IllegalArgumentException("Complete the settlement and local logistics first");
    // The building argument is a plan's operationId, not a position; the plan's anchor then
    // locates the native hut.
    var plan = RemoteDevelopmentData.get(level).buildings(r.id()).stream().filter(p -> p.operationId().equals(building)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown local hut"));
    var colony = IColonyManager.getInstance().getColonyByDimension(r.draft().request().colonyId(), level.dimension());
    var nativeBuilding = colony.getServerBuildingManager().getBuilding(plan.anchor());
    // The native hut must exist, be built and still stand on its paid anchor, so a moved or
    // demolished hut cannot be upgraded.
    if (nativeBuilding == null || !nativeBuilding.isBuilt() || !FoundingPlacement.isPaidAnchor(level, plan)) throw new IllegalArgumentException("Original completed hut is unavailable");
    // Example: with a cap of 3, a level 2 hut may go to 3, while a level 3 hut is refused here.
    int from = nativeBuilding.getBuildingLevel(); if (from >= r.draft().request().maxBuildingLevel()) throw new IllegalArgumentException("Building has reached your approved level cap");
    // Derives the next blueprint by rewriting the level suffix, e.g. from = 2 turns hut1.blueprint
    // into hut3.blueprint; validate later demands exactly this path.
    var path = plan.blueprint().replace("1.blueprint", from + 1 + ".blueprint");
    // Site checks run before the bill, so an invalid site never yields a proposal; the cost and
    // plan hash are stored with the entry so later changes can be detected.
    validate(level, r, plan, from, path); var cost = bill(level, plan, path); var ledger = MayorProposals.get(level); var result = ledger.propose(id, r.owner(), building, from, path, plan.hash(), cost); ledger.checkpoint(level); return result; }

  public static void decide(ServerPlayer actor, UUID id, UUID proposal, long revision, boolean approve) {
    // The proposal must belong to this settlement, so an owner cannot decide another outpost's
    // entry by its id.
    var r = owned(actor, id); if (r.phase() != RemoteModels.Phase.OPERATING || !MayorService.available(actor.serverLevel(), id)) throw new IllegalArgumentException("Resume the operating outpost before deciding"); var ledger = MayorProposals.get(actor.serverLevel()); var entry = ledger.entries().get(proposal); if (entry == null || !entry.settlement().equals(id)) throw new IllegalArgumentException("Unknown outpost proposal");
    // Only approvals are revalidated; a rejection is recorded without checking the site or
    // materials.
    if (approve) validateApproved(actor.serverLevel(), r, entry); ledger.decide(actor.getUUID(), proposal, revision, approve); ledger.checkpoint(actor.serverLevel()); }

  /**
   * Rechecks a stored proposal against the current world; used when approving and before each
   * construction attempt in tick.
   */
  public static void validateApproved(ServerLevel level, RemoteModels.Development r, MayorProposals.Entry entry) {
    var plan = RemoteDevelopmentData.get(level).buildings(r.id()).stream().filter(p -> p.operationId().equals(entry.building())).findFirst().orElseThrow();
    // A changed plan hash invalidates the proposal, and the target is checked against the cap
    // again in case the cap was lowered.
    if (!entry.settlement().equals(r.id()) || !entry.owner().equals(r.owner()) || !entry.hash().equals(plan.hash()) || entry.target() > r.draft().request().maxBuildingLevel()) throw new IllegalArgumentException("Upgrade exceeds the reviewed plan");
    // The bill is recomputed and compared as a map, so any changed item or count forces a fresh
    // review.
    validate(level, r, plan, entry.from(), entry.blueprint()); if (!bill(level, plan, entry.blueprint()).equals(entry.cost())) throw new IllegalArgumentException("Upgrade materials changed; review before building"); }

  private static void validate(ServerLevel level, RemoteModels.Development r, RemoteModels.BuildingPlan plan, int from, String path) {
    // from must be at least 1 and below the cap, and path must equal the exact next-level
    // blueprint derived from the plan.
    FoundingPlacement.validatePack(level, r); if (!FoundingPlacement.isPaidAnchor(level, plan) || from < 1 || from >= r.draft().request().maxBuildingLevel() || !path.equals(plan.blueprint().replace("1.blueprint", from + 1 + ".blueprint"))) throw new IllegalArgumentException("Unapproved upgrade");
    // The hut level must still equal from, catching an upgrade done elsewhere. The builder hut
    // must be built and, unless it is the hut being upgraded, already at the target level; e.g.
    // taking a hut from 2 to 3 needs a level 3 builder.
    var colony = IColonyManager.getInstance().getColonyByDimension(r.draft().request().colonyId(), level.dimension()); var b = colony.getServerBuildingManager().getBuilding(plan.anchor()); if (b == null || !b.isBuilt() || b.getBuildingLevel() != from) throw new IllegalArgumentException("Hut changed since review"); RemoteConstruction.validateNativeRequirements(b); var builderPlan = RemoteDevelopmentData.get(level).buildings(r.id()).stream().filter(p -> p.role().equals("builder")).findFirst().orElseThrow(); var builder = colony.getServerBuildingManager().getBuilding(builderPlan.anchor()); if (builder == null || !builder.isBuilt() || (!plan.role().equals("builder") && builder.getBuildingLevel() < from + 1)) throw new IllegalArgumentException("Upgrade the local builder first");
    // Both blueprints are positioned so their primary block sits on the anchor, letting old and
    // new layouts be compared position by position.
    var oldBp = StructurePacks.getBlueprint(plan.pack(), plan.blueprint().replace("1.blueprint", from + ".blueprint"), level.registryAccess()); var newBp = StructurePacks.getBlueprint(plan.pack(), path, level.registryAccess()); var oldOrigin = plan.anchor().subtract(oldBp.getPrimaryBlockOffset()); var newOrigin = plan.anchor().subtract(newBp.getPrimaryBlockOffset()); var volume = plan.upgradeVolume();
    // Each column under the new footprint needs a loaded, fluid-free block just below the origin
    // whose top face is sturdy.
    for (int x = 0; x < newBp.getSizeX(); x++) for (int z = 0; z < newBp.getSizeZ(); z++) { var floor = newOrigin.offset(x, -1, z); if (!level.hasChunkAt(floor) || !level.getFluidState(floor).isEmpty() || !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) throw new IllegalArgumentException("Restore the supporting ground before upgrading"); }
    // Each position in the new bounding box must lie in the upgrade volume, be loaded, inside the
    // world border, and in a chunk this colony claims and the settlement confirmed. The anchor
    // then skips the block comparison. Elsewhere the expected block comes from the old blueprint
    // when the position is within its bounds, else air; a different block passes only if the world
    // holds air or a replaceable block there. Any fluid also blocks the upgrade.
    for (BlockPos pos : BlockPos.betweenClosed(newOrigin, newOrigin.offset(newBp.getSizeX() - 1, newBp.getSizeY() - 1, newBp.getSizeZ() - 1))) { var chunk = new ChunkPos(pos); var claim = IColonyManager.getInstance().getClaimData(level.dimension(), chunk); if (!volume.isInside(pos) || !level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos) || claim == null || claim.getOwningColony() != colony.getID() || !RemoteDevelopmentData.get(level).confirmedClaims(r.id()).contains(chunk)) throw new IllegalArgumentException("Upgrade land is unavailable"); if (pos.equals(plan.anchor())) continue; var p = pos.subtract(oldOrigin); var current = p.getX() >= 0 && p.getY() >= 0 && p.getZ() >= 0 && p.getX() < oldBp.getSizeX() && p.getY() < oldBp.getSizeY() && p.getZ() < oldBp.getSizeZ(); var actual = level.getBlockState(pos); var expected = current ? oldBp.getBlockState(p) : Blocks.AIR.defaultBlockState(); if (actual.getBlock() != expected.getBlock() && !actual.isAir() && !actual.canBeReplaced()) throw new IllegalArgumentException("Preserve changed building blocks; restore the original design before upgrading"); if (!level.getFluidState(pos).isEmpty()) throw new IllegalArgumentException("Clear the liquid hazard before upgrading"); }
  }

  /**
   * Dry-runs the placer in resource-requirement mode from the iterator's null position, carrying
   * the cursor forward each step until FINISHED, and sums required items per ItemKey, leaving out
   * empty stacks and hut blocks. addExact makes an overflowing count throw ArithmeticException.
   * After 10,000 steps without finishing it gives up; the result is an immutable copy.
   */
  public static Map<RemoteModels.ItemKey, Integer> bill(ServerLevel level, RemoteModels.BuildingPlan plan, String path) { var bp = StructurePacks.getBlueprint(plan.pack(), path, level.registryAccess()); var placer = new StructurePlacer(new LoadOnlyStructureHandler(level, plan.anchor(), bp, plan.transform())); BlockPos cursor = AbstractBlueprintIterator.NULL_POS; var result = new HashMap<RemoteModels.ItemKey, Integer>(); for (int guard = 0; guard < 10_000; guard++) { var step = placer.executeStructureStep(level, null, cursor, StructurePlacer.Operation.GET_RES_REQUIREMENTS, () -> placer.getIterator().increment((info, pos, handler) -> false), true); for (var item : step.getBlockResult().getRequiredItems()) if (!item.isEmpty() && !(item.getItem() instanceof BlockItem block && block.getBlock() instanceof AbstractBlockHut)) result.merge(new RemoteModels.ItemKey(item), item.getCount(), Math::addExact); cursor = step.getIteratorPos(); if (step.getBlockResult().getResult() == BlockPlacementResult.Result.FINISHED) return Map.copyOf(result); } throw new IllegalArgumentException("Upgrade review is too large"); }

  // Dry-runs the reservation on a copy of the ledger so the real reservations stay untouched.
  private static boolean affordable(ServerLevel level, RemoteModels.Development r, MayorProposals.Entry entry) { var hut = (TileEntityColonyBuilding) level.getBlockEntity(r.draft().request().homeSupply()); if (hut == null) return false; var stock = new HashMap<RemoteModels.ItemKey,Integer>(); var inventory = WarehouseInventory.resolve(level, hut).inventory(); for (int i=0;i<inventory.getSlots();i++) { var stack=inventory.getStackInSlot(i); if(!stack.isEmpty()) stock.merge(new RemoteModels.ItemKey(stack), stack.getCount(), Math::addExact);} var actual=MayorReservations.get(level); var trial=MayorReservations.load(actual.save(level.registryAccess()), level.registryAccess()); var founding=FoundingCargo.load(RemoteDevelopmentData.get(level).foundingCargo(r.id()).orElseThrow(), level.registryAccess()); return entry.cost().isEmpty() || trial.reserve(r.owner(), r.id(), r.draft().request().homeSupply(), entry.id(), r.draft().request().budget(), founding.items(), stock, entry.cost()); }

  /**
   * Does at most one thing per call and needs the owner online, since review and decide act as
   * that player. The first APPROVED entry found is completed if the journal shows a COMPLETE job
   * for its building and target, else revalidated, checked for supplies and queued. affordable
   * treats an empty cost as payable and otherwise reserves on a copy of the reservations against
   * Home warehouse stock, budget and founding cargo. Huts are considered lowest level first,
   * builder first on ties, skipping huts at the cap or already proposed from their level; a failed
   * review tries the next.
   */
  public static RemoteModels.StepResult tick(ServerLevel level, UUID id) { var data=RemoteDevelopmentData.get(level); var r=data.find(id).orElseThrow(); if(r.phase()!=RemoteModels.Phase.OPERATING) return idle(); var actor=level.getServer().getPlayerList().getPlayer(r.owner()); if(actor==null||!MayorService.available(level,id)||!MayorLogistics.ready(level,id)) return idle(); var ledger=MayorProposals.get(level); for(var entry:ledger.entries().values()) if(entry.settlement().equals(id)&&entry.state()==MayorProposals.State.APPROVED){ boolean done=data.construction(id).values().stream().anyMatch(e->e.building().equals(entry.building())&&e.target()==entry.target()&&e.state()==ConstructionJournal.State.COMPLETE); if(done){ledger.complete(entry.id());ledger.checkpoint(level);return new RemoteModels.StepResult("Upgrade complete",List.of(),true);} try{validateApproved(level,r,entry); if(!affordable(level,r,entry)) return new RemoteModels.StepResult("Upgrade needs supplies",List.of("Keep Home reserves and provide the approved upgrade materials"),false); return RemoteConstruction.queueUpgrade(level,id,entry.id());}catch(IllegalArgumentException e){return new RemoteModels.StepResult("Upgrade needs review",List.of(e.getMessage()),false);} } var pending=ledger.entries().values().stream().filter(e->e.settlement().equals(id)&&e.state()==MayorProposals.State.PROPOSED).findFirst(); if(pending.isPresent()){ if(r.mode()==RemoteModels.Mode.APPROVAL) return new RemoteModels.StepResult("Upgrade needs your approval",List.of(),false); var entry=pending.orElseThrow(); try{ if(!affordable(level,r,entry)) return new RemoteModels.StepResult("Upgrade needs supplies",List.of("Respecting the approved allowance and Home reserve"),false); decide(actor,id,entry.id(),entry.revision(),true); return new RemoteModels.StepResult("Upgrade approved within your limits",List.of(),true);}catch(IllegalArgumentException e){return new RemoteModels.StepResult("Upgrade needs review",List.of(e.getMessage()),false);} } var colony=IColonyManager.getInstance().getColonyByDimension(r.draft().request().colonyId(), level.dimension()); var candidates=new ArrayList<RemoteModels.BuildingPlan>(RemoteDevelopmentData.get(level).buildings(r.id())); candidates.removeIf(p->colony.getServerBuildingManager().getBuilding(p.anchor())==null); candidates.sort(Comparator.comparingInt((RemoteModels.BuildingPlan p)->colony.getServerBuildingManager().getBuilding(p.anchor()).getBuildingLevel()).thenComparingInt(p->p.role().equals("builder")?0:1)); for(var plan:candidates){var b=colony.getServerBuildingManager().getBuilding(plan.anchor()); if(b!=null&&b.getBuildingLevel()<r.draft().request().maxBuildingLevel()&&!ledger.entries().values().stream().anyMatch(e->e.settlement().equals(id)&&e.building().equals(plan.operationId())&&e.from()==b.getBuildingLevel())) try{review(actor,id,plan.operationId());return new RemoteModels.StepResult("Upgrade review prepared",List.of(),true);}catch(IllegalArgumentException ignored){}} return idle(); }
  /**
   * The shared result when nothing advanced this step, reported as no progress.
   */
  private static RemoteModels.StepResult idle(){return new RemoteModels.StepResult("No approved upgrade waiting",List.of(),false);} }
