/*
 * Checks and performs one terrain operation in two stages. prepare re-checks the world and plans
 * the builder's inventory change on copies: one dirt for a fill, wear on a suitable tool, and
 * drops merged into free or matching slots. It throws before any change if something is missing.
 * It returns an Attempt holding before and after snapshots. Attempt.commit repeats the checks
 * around a caller-supplied durable intent write, then sets the block, writes only changed slots
 * and runs the flush and receipt callbacks. toolBill uses the same tool rules to count the stone
 * tools a whole plan needs.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.claim.IChunkClaimData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Server-authoritative builder terrain work, validated in full before any change. */
public final class SitePreparationWork {
    private SitePreparationWork() {}

    public static Attempt prepare(
        ServerLevel level,
        ServerPlayer owner,
        SitePreparationPlan.Operation op,
        IItemHandlerModifiable inventory
    ) {
        if (!op.original().getFluidState().isEmpty()) {
            throw new IllegalArgumentException("Water requires its approved containment plan");
        }
        // Dry terrain has no containment check, so an empty runnable is passed.
        return prepare(level, owner, op, inventory, () -> {});
    }

    public static Attempt prepareContained(
        ServerLevel level,
        ServerPlayer owner,
        SitePreparationPlan plan,
        int cursor,
        IItemHandlerModifiable inventory
    ) {
        if (!plan.approved()) throw new IllegalArgumentException("Unapproved containment");
        // The water-containment check for this cursor is kept in the Attempt and re-run at every
        // check point in commit.
        return prepare(level, owner, plan.operations().get(cursor), inventory,
            () -> plan.validateWater(level, cursor));
    }

    private static Attempt prepare(
        ServerLevel level,
        ServerPlayer owner,
        SitePreparationPlan.Operation op,
        IItemHandlerModifiable inventory,
        Runnable containment
    ) {
        // Any throw here or in validate aborts before the inventory or the world is touched.
        containment.run();
        validate(level, owner, op);
        // Both lists copy every slot. "after" is edited into the planned result, while "before" is
        // later compared with the live inventory to detect changes made after prepare.
        ArrayList<ItemStack> before = new ArrayList<>(), after = new ArrayList<>();
        for (int i = 0; i < inventory.getSlots(); i++) {
            before.add(inventory.getStackInSlot(i).copy());
            after.add(inventory.getStackInSlot(i).copy());
        }
        if (op.kind() == SitePreparationPlan.Kind.FILL) {
            // Takes the first slot holding plain dirt (same components as a fresh dirt stack) from
            // which a simulated extraction yields one item.
            int slot = -1;
            for (int i = 0; i < after.size(); i++)
                if (ItemStack.isSameItemSameComponents(after.get(i), new ItemStack(net.minecraft.world.item.Items.DIRT))
                    && inventory.extractItem(i, 1, true).getCount() == 1) {
                    slot = i;
                    break;
                }
            if (slot < 0) throw new IllegalStateException("Builder needs dirt for the foundation");
            after.get(slot).shrink(1);
        }
        // The tool stays EMPTY for air or blocks needing no tool, and drops are then computed with
        // an empty hand.
        ItemStack tool = ItemStack.EMPTY;
        int toolSlot = -1;
        BlockState state = op.original();
        if (!state.isAir() && requiresTool(state)) {
            for (int i = 0; i < after.size(); i++)
                if (suitable(after.get(i), state) && inventory.extractItem(i, 1, true).getCount() == 1) {
                    toolSlot = i;
                    tool = after.get(i);
                    break;
                }
            if (toolSlot < 0) throw new IllegalStateException("Builder needs a usable tool for this terrain");
        }
        List<ItemStack> drops = state.isAir()
            ? List.of() : Block.getDrops(state, level, op.pos(), null, owner, tool);
        if (toolSlot >= 0 && tool.isDamageableItem()) {
            // Each operation costs exactly one durability point on a damageable tool.
            tool.hurtAndBreak(1, level, null, item -> {});
        }
        for (ItemStack drop : drops) {
            ItemStack rest = drop.copy();
            // The merge skips slots the handler rejects and slots holding a different item.
            // Capacity is the smaller of the slot limit and the max stack size. For example, with
            // 60 cobblestone, a limit of 64 and a drop of 10, 4 are added and 6 continue to later
            // slots.
            for (int i = 0; i < after.size() && !rest.isEmpty(); i++) {
                ItemStack current = after.get(i);
                if (!inventory.isItemValid(i, rest)
                    || !current.isEmpty() && !ItemStack.isSameItemSameComponents(current, rest)) continue;
                int amount = Math.min(rest.getCount(), Math.max(0, Math.min(
                    inventory.getSlotLimit(i), rest.getMaxStackSize()) - current.getCount()));
                if (amount > 0) {
                    after.set(i, rest.copyWithCount(current.getCount() + amount));
                    rest.shrink(amount);
                }
            }
            // Leftover items mean there is no room, so the whole attempt fails before any change.
            if (!rest.isEmpty()) {
                throw new IllegalStateException("Builder needs inventory space for recovered materials");
            }
        }
        return new Attempt(level, owner, op, inventory, before, after, containment);
    }

    /** Stone tools the plan needs, counting one durability per operation that requires a tool. */
    public static Map<RemoteModels.ItemKey, Integer> toolBill(SitePreparationPlan plan) {
        // Each operation that needs a tool counts one use against the first of stone axe, pickaxe
        // or shovel that suits its block. Math::addExact throws on overflow.
        HashMap<Item, Integer> uses = new HashMap<>();
        for (SitePreparationPlan.Operation op : plan.operations()) {
            if (op.original().isAir() || !requiresTool(op.original())) continue;
            Item item = List.of(net.minecraft.world.item.Items.STONE_AXE,
                    net.minecraft.world.item.Items.STONE_PICKAXE,
                    net.minecraft.world.item.Items.STONE_SHOVEL)
                .stream().filter(i -> suitable(new ItemStack(i), op.original())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Terrain requires an unsupported preparation tool"));
            uses.merge(item, 1, Math::addExact);
        }
        HashMap<RemoteModels.ItemKey, Integer> result = new HashMap<>();
        uses.forEach((item, count) -> {
            // Ceiling division: with durability 131, 250 uses give (250 + 130) / 131 = 2 tools.
            int durability = new ItemStack(item).getMaxDamage();
            result.put(new RemoteModels.ItemKey(new ItemStack(item)),
                (count + durability - 1) / durability);
        });
        return Map.copyOf(result);
    }

    /**
     * A block needs a tool if it is in any of the three mineable tags or needs the correct tool to
     * drop.
     */
    private static boolean requiresTool(BlockState s) {
        return s.is(BlockTags.MINEABLE_WITH_AXE) || s.is(BlockTags.MINEABLE_WITH_PICKAXE)
            || s.is(BlockTags.MINEABLE_WITH_SHOVEL) || s.requiresCorrectToolForDrops();
    }

    private static boolean suitable(ItemStack tool, BlockState s) {
        // Only a single, not fully worn item qualifies. It must be of the tool class for every
        // mineable tag on the block, and be the correct tool for drops when the block requires
        // one.
        if (tool.isEmpty() || tool.getCount() != 1
            || tool.isDamageableItem() && tool.getDamageValue() >= tool.getMaxDamage()) return false;
        if (s.is(BlockTags.MINEABLE_WITH_AXE) && !(tool.getItem() instanceof AxeItem)
            || s.is(BlockTags.MINEABLE_WITH_SHOVEL) && !(tool.getItem() instanceof ShovelItem)
            || s.is(BlockTags.MINEABLE_WITH_PICKAXE) && !(tool.getItem() instanceof net.minecraft.world.item.PickaxeItem)) {
            return false;
        }
        return !s.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(s);
    }

    /**
     * Signals every failure by throwing. The block must still equal the planned original and must
     * not hold a block entity. The original must be air, natural or water, and water is allowed
     * only for fills. Claimed chunks must belong to a colony owned by this player.
     */
    private static void validate(ServerLevel level, ServerPlayer owner, SitePreparationPlan.Operation op) {
        BlockPos p = op.pos();
        if (owner.serverLevel() != level || !level.hasChunkAt(p)
            || !level.getWorldBorder().isWithinBounds(p) || !level.mayInteract(owner, p)
            || level.getBlockEntity(p) != null || !level.getBlockState(p).equals(op.original())
            || !(op.original().getFluidState().isEmpty()
            || op.kind() == SitePreparationPlan.Kind.FILL && SitePreparationPlan.water(op.original()))
            || !(op.original().isAir() || SitePreparationPlan.natural(op.original())
            || SitePreparationPlan.water(op.original()))) {
            throw new IllegalStateException("Terrain changed or is protected; review this block");
        }
        IChunkClaimData claim = IColonyManager.getInstance()
            .getClaimData(level.dimension(), new ChunkPos(p));
        if ((claim != null) && claim.getOwningColony() != 0) {
            IColony c = IColonyManager.getInstance().getColonyByDimension(
                claim.getOwningColony(), level.dimension());
            if (c == null || !owner.getUUID().equals(c.getPermissions().getOwner())) {
                throw new IllegalStateException("Terrain belongs to another colony");
            }
        }
        if (op.kind() == SitePreparationPlan.Kind.FILL) {
            // A fill must place default dirt on a loaded, dry block with a sturdy top face.
            if (!op.target().equals(Blocks.DIRT.defaultBlockState())
                || !level.hasChunkAt(p.below())
                || !level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)
                || !level.getFluidState(p.below()).isEmpty()) {
                throw new IllegalStateException("Dirt foundation needs solid dry support");
            }
            if (!level.getEntities((Entity) null, new AABB(p),
                e -> !e.isSpectator() && !e.isRemoved()).isEmpty()) {
                throw new IllegalStateException("Wait for the foundation space to be clear");
            }
            // The anonymous subclass reports dirt as the placed block to event listeners, with the
            // block below as the block placed against.
            BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(
                BlockSnapshot.create(level.dimension(), level, p), level.getBlockState(p.below()), owner) {
                @Override public net.minecraft.world.level.block.state.BlockState getPlacedBlock() {
                    return op.target();
                }

                @Override public net.minecraft.world.level.block.state.BlockState getState() {
                    return op.target();
                }
            };
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) throw new IllegalStateException("Foundation placement is protected");
        } else if (!op.target().isAir() || op.original().isAir()) {
            throw new IllegalArgumentException("Invalid clearing operation");
        }
        // The break event is posted for every non-air original, including water under a fill.
        if (!op.original().isAir()) {
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, p, op.original(), owner);
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) throw new IllegalStateException("Terrain clearing is protected");
        }
    }

    /**
     * A single-use handle for one prepared operation, holding the snapshots and the containment
     * check taken by prepare.
     */
    public static final class Attempt {
        private final ServerLevel level;
        private final ServerPlayer owner;
        private final SitePreparationPlan.Operation op;
        private final IItemHandlerModifiable inventory;
        private final List<ItemStack> before, after;
        private final Runnable containment;
        private boolean attempted;

        private Attempt(ServerLevel level, ServerPlayer owner, SitePreparationPlan.Operation op,
            IItemHandlerModifiable inventory, List<ItemStack> before, List<ItemStack> after,
            Runnable containment) {
            this.containment = containment;
            this.level = level;
            this.owner = owner;
            this.op = op;
            this.inventory = inventory;
            this.before = before;
            this.after = after;
        }

        /**
         * Order matters. Checks run, then the durable intent is written, then everything is
         * checked again before the block is set. The inventory is written next, then the native
         * flush and the durable receipt. A throw after durableIntent leaves an intent with no
         * receipt.
         */
        public void commit(Runnable durableIntent, Runnable flushNative, Runnable durableReceipt) {
            // The flag is set before any check, so even a failed commit cannot be retried on the
            // same Attempt.
            if (attempted) throw new IllegalStateException("Terrain operation already attempted");
            attempted = true;
            containment.run();
            SitePreparationWork.validate(level, owner, op);
            checkInventory();
            durableIntent.run();
            containment.run();
            SitePreparationWork.validate(level, owner, op);
            containment.run();
            checkInventory();
            // If the block change fails, the inventory is left untouched.
            if (!level.setBlock(op.pos(), op.target(), Block.UPDATE_ALL)) {
                throw new IllegalStateException("Terrain block change failed");
            }
            // The live inventory was just confirmed equal to "before", so writing only the
            // differing slots yields exactly "after".
            for (int i = 0; i < after.size(); i++) {
                if (!ItemStack.matches(before.get(i), after.get(i))) {
                    inventory.setStackInSlot(i, after.get(i).copy());
                }
            }
            flushNative.run();
            durableReceipt.run();
        }

        private void checkInventory() {
            // The slot count and every stack (item, count and components) must still match the
            // snapshot taken by prepare.
            if (inventory.getSlots() != before.size()) throw new IllegalStateException("Builder inventory changed");
            for (int i = 0; i < before.size(); i++)
                if (!ItemStack.matches(before.get(i), inventory.getStackInSlot(i))) {
                    throw new IllegalStateException("Builder supplies changed");
                }
        }

    }
}
