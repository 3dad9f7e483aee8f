/*
 * Checks whether a player may harvest one block for a survey resource and, if so, captures a Plan
 * holding the expected drops; the Plan later removes the block. prepare checks permission, the
 * block, the tool kind and wear, and persistent leaves, then posts a break event and computes
 * drops that must fit freeSpace and include the target item. Plan.commit runs at most once: it
 * re-checks permission, the block state and the tool, and re-posts the break event. It then runs
 * durableIntent, removes the block, damages the tool, runs durableReceipt and returns copies of
 * the drops.
 */
package dev.valralin.surveyor;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.claim.IChunkClaimData;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Runtime harvest boundary; the block is removed between the durable intent and durable receipt callbacks. */
public final class SurveyHarvest {
    private SurveyHarvest() {}
    public static Optional<Plan> prepare(ServerLevel level, ServerPlayer actor, BlockPos pos, SurveyResource resource, ItemStack tool, int freeSpace) {
        // freeSpace must lie in 1..16; a zero, negative or larger value yields empty before the
        // world is consulted.
        if (freeSpace <= 0 || freeSpace > 16 || !permitted(level, actor, pos) || !resource.matches(level.getBlockState(pos))) return Optional.empty();
        // HAND resources add no tool rule here, so any stack, including an empty one, passes this
        // check.
        if ((resource.tool() == SurveyResource.Tool.SHEARS && !tool.is(Items.SHEARS)) || (resource.tool() == SurveyResource.Tool.AXE && !(tool.getItem() instanceof AxeItem))) return Optional.empty();
        // A damageable tool whose damage has reached its maximum is refused; an empty stack skips
        // this check.
        if (!tool.isEmpty() && tool.isDamageableItem() && tool.getDamageValue() >= tool.getMaxDamage()) return Optional.empty();
        BlockState state = level.getBlockState(pos);
        if (state.hasProperty(LeavesBlock.PERSISTENT) && state.getValue(LeavesBlock.PERSISTENT)) return Optional.empty();
        if (state.is(Blocks.KELP_PLANT)) return Optional.empty();
        // Other event listeners can veto the break; a cancelled event yields empty here, whereas
        // the same veto in commit throws.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, actor);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return Optional.empty();
        // Drops are computed with no block entity, which matches permitted's rule that none may
        // exist at pos.
        List<ItemStack> drops = Block.getDrops(state, level, pos, null, actor, tool).stream().map(ItemStack::copy).toList();
        int count = drops.stream().mapToInt(ItemStack::getCount).sum();
        // Example: freeSpace 2 with drops of one sapling and two sticks sums to 3, so the plan is
        // refused; at least one drop must also be the resource's item.
        if (count > freeSpace || drops.stream().noneMatch(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(resource.item()))) return Optional.empty();
        return Optional.of(new Plan(level, actor, pos.immutable(), state, tool, drops));
    }
    private static boolean permitted(ServerLevel level, ServerPlayer actor, BlockPos pos) {
        if (actor.serverLevel() != level || !level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos) || level.getBlockEntity(pos) != null || !level.mayInteract(actor, pos)) return false;
        IChunkClaimData claim = IColonyManager.getInstance().getClaimData(level.dimension(), new ChunkPos(pos));
        // A position counts as free only when the colony manager has no claim data for its chunk
        // or reports owning colony 0.
        return claim == null || claim.getOwningColony() == 0;
    }
    public static final class Plan {
        private final ServerLevel level; private final ServerPlayer actor; private final BlockPos pos; private final BlockState before;
        /**
         * originalTool is a snapshot taken at prepare, so commit can detect any change to the live
         * tool stack; attempted makes each Plan single-use even when commit throws.
         */
        private final ItemStack tool, originalTool; private final List<ItemStack> drops; private boolean attempted;
        private Plan(ServerLevel level, ServerPlayer actor, BlockPos pos, BlockState before, ItemStack tool, List<ItemStack> drops) { this.level=level; this.actor=actor; this.pos=pos; this.before=before; this.tool=tool; originalTool=tool.copy(); this.drops=drops; }
        /**
         * Fresh copies keep callers from altering the stored drop list.
         */
        public List<ItemStack> drops() { return drops.stream().map(ItemStack::copy).toList(); }
        public List<ItemStack> commit(Runnable durableIntent, Runnable durableReceipt) {
            if (attempted) throw new IllegalStateException("Harvest already attempted"); attempted=true;
            // The block must still be exactly the captured state, not merely the same block.
            if (!permitted(level, actor, pos) || !level.getBlockState(pos).equals(before) || !ItemStack.matches(tool, originalTool)) throw new IllegalStateException("Harvest source or tool changed");
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, before, actor);
            NeoForge.EVENT_BUS.post(event); if (event.isCanceled()) throw new IllegalStateException("Harvest permission changed");
            // durableIntent runs before removal, and the block becomes its fluid's block, so a
            // waterlogged source leaves water and a dry one leaves air. If setBlock fails, this
            // throws after the intent has run and durableReceipt is never called.
            durableIntent.run(); if (!level.setBlock(pos, before.getFluidState().createLegacyBlock(), Block.UPDATE_ALL)) throw new IllegalStateException("Harvest block was not removed");
            // The receipt runs only after the block is gone and the main-hand tool has taken its
            // one point of damage.
            if (tool.isDamageableItem()) tool.hurtAndBreak(1, actor, EquipmentSlot.MAINHAND); durableReceipt.run(); return drops();
        }
    }
}
