// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The main hand reads the selected one of 36 inventory slots, armor and off hand sit in
 * LivingEntity's map rather than the inventory, and chat text is kept in a list instead of sent.
 */
public abstract class Player extends LivingEntity {
    /** What the player's chat shows, oldest first; the host prints and clears it. */
    public List<String> messages = new ArrayList<>();
    protected Inventory inventory = new Inventory();
    private final GameProfile profile;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    public GameProfile getGameProfile() { return profile; }

    public Inventory getInventory() { return inventory; }
    @Override public ItemStack getMainHandItem() { return inventory.getSelected(); }
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : super.getItemBySlot(slot); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.selected, stack); else super.setItemSlot(slot, stack); }
    @Override public Component getName() { return Component.literal(profile.getName()); }
    public String getScoreboardName() { return profile.getName(); }
    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message.getString()); }
}
