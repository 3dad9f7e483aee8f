/*
 * Tracks what a gathering expedition holds: whether it was paid, a single tool, a reward of up to
 * sixteen items, and the earned and delivered flags. Cargo moves through earn and then
 * deliveredCargo, each returning a new instance. Because the constructor rejects every forbidden
 * combination, loaded cargo is also consistent. verify checks the cargo against a
 * GatheringRecord's timer, state and offer. Stacks are copied on entry and on access, so no caller
 * can change the held items.
 */
package dev.valralin.surveyor;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Custody of a gathering expedition: payment, tool and a reward of up to sixteen goods. */
public record GatheringCargo(boolean paid, ItemStack tool, ItemStack reward,
        boolean earned, boolean delivered) {
    public GatheringCargo {
        // A null stack fails here through copy().
        tool = tool.copy(); reward = reward.copy();
        // Rules: earned but undelivered cargo needs a reward; a tool is exactly one item; a reward
        // has at most 16 items and needs earned; unpaid cargo must be fully empty; delivered cargo
        // holds nothing. For example, paid with an 8-item reward, earned and undelivered is valid,
        // but the same cargo marked delivered is rejected.
        if ((earned && !delivered && reward.isEmpty()) || (!tool.isEmpty() && tool.getCount() != 1)
                || (!reward.isEmpty() && (reward.getCount() > 16 || !earned))
                || (!paid && (!tool.isEmpty() || !reward.isEmpty() || earned || delivered))
                || (delivered && (!tool.isEmpty() || !reward.isEmpty()))) {
            throw new IllegalArgumentException("Invalid gathering custody");
        }
    }
    @Override public ItemStack tool() { return tool.copy(); }
    @Override public ItemStack reward() { return reward.copy(); }
    /**
     * Empty cargo is unpaid, so verify always rejects it.
     */
    public static GatheringCargo empty() {
        return new GatheringCargo(false, ItemStack.EMPTY, ItemStack.EMPTY, false, false);
    }

    /** Confirms this custody exactly explains the persisted gathering lifecycle. */
    public void verify(GatheringRecord record) {
        // Earned must match a remaining timer of exactly zero in both directions, and delivered
        // cargo is only valid in the RETURNING state.
        if (!paid || earned != (record.remaining() == 0)
                || (delivered && record.state() != GatheringRecord.State.RETURNING)) {
            throw new IllegalStateException("Gathering custody disagrees with timer");
        }
        // Only undelivered rewards are compared; ItemStack.matches needs the same item, count and
        // components as a fresh stack made from the offer.
        if (earned && !delivered) {
            var expected = new ItemStack(BuiltInRegistries.ITEM.get(record.offer().target()),
                    record.offer().count());
            if (!ItemStack.matches(reward, expected)) {
                throw new IllegalStateException("Gathering reward disagrees with offer");
            }
        }
        // With no tool held this check is skipped; any tool is rejected for a HAND offer, an AXE
        // offer needs an AxeItem, and a SHEARS offer needs shears.
        if (!tool.isEmpty() && (record.offer().tool() == SurveyResource.Tool.HAND
                || record.offer().tool() == SurveyResource.Tool.AXE && !(tool.getItem() instanceof AxeItem)
                || record.offer().tool() == SurveyResource.Tool.SHEARS && !tool.is(Items.SHEARS))) {
            throw new IllegalStateException("Gathering tool disagrees with offer");
        }
    }
    /** Adds the offered reward to paid cargo that has not earned one yet. */
    public GatheringCargo earn(GatheringOffer offer) {
        // Only paid cargo that is neither earned nor delivered can earn.
        if (!paid || earned || delivered) {
            throw new IllegalStateException("Reward already earned or unpaid");
        }
        var reward = new ItemStack(BuiltInRegistries.ITEM.get(offer.target()), offer.count());
        // The tool stays in custody alongside the new reward.
        return new GatheringCargo(true, tool, reward, true, false);
    }
    /** Marks the cargo delivered, clearing its tool and reward. */
    public GatheringCargo deliveredCargo() {
        // The earned flag is carried over as it is, so unearned paid cargo can also be marked
        // delivered.
        if (!paid || delivered) {
            throw new IllegalStateException("Cargo already delivered or unpaid");
        }
        return new GatheringCargo(true, ItemStack.EMPTY, ItemStack.EMPTY, earned, true);
    }
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag(); tag.putInt("version", 1);
        tag.putBoolean("paid", paid); tag.putBoolean("earned", earned);
        tag.putBoolean("delivered", delivered);
        // Empty stacks are not written; stack() reads a missing key back as empty.
        if (!tool.isEmpty()) { tag.put("tool", tool.save(registries)); }
        if (!reward.isEmpty()) { tag.put("reward", reward.save(registries)); }
        return tag;
    }

    public static GatheringCargo load(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag with a pending key is refused with IllegalStateException before any schema check.
        if (tag.contains("pending")) {
            throw new IllegalStateException("Interrupted gathering custody needs recovery");
        }
        // A missing version reads as 0 and fails; the three flags must be stored as byte tags.
        if (tag.getInt("version") != 1 || !tag.contains("paid", Tag.TAG_BYTE)
                || !tag.contains("earned", Tag.TAG_BYTE) || !tag.contains("delivered", Tag.TAG_BYTE)) {
            throw new IllegalArgumentException("Invalid gathering cargo schema");
        }
        return new GatheringCargo(tag.getBoolean("paid"), stack(tag, "tool", registries),
                stack(tag, "reward", registries), tag.getBoolean("earned"), tag.getBoolean("delivered"));
    }
    private static ItemStack stack(CompoundTag tag, String key, HolderLookup.Provider registries) {
        // A present key that cannot be parsed fails instead of becoming empty.
        return tag.contains(key) ? ItemStack.parse(registries, tag.get(key))
                .orElseThrow(() -> new IllegalArgumentException("Unknown gathering item")) : ItemStack.EMPTY;
    }
}
