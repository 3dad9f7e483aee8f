// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    static int[] uuidToInts(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
    static UUID uuidFromInts(int[] v) {
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public static Tag createUUID(UUID id) { return new IntArrayTag(uuidToInts(id)); }
    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof ArrayTag a) || !(a.array instanceof int[] v) || v.length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with length 4, but found " + tag);
        return uuidFromInts(v);
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", state.getBlock().toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((p, v) -> properties.putString(p.getName(), v.toString()));
            tag.put("Properties", properties);
        }
        return tag;
    }

    /** Unknown blocks read as air; unknown or invalid property values keep the default. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        // A malformed Name reads as air here, where Minecraft's parse throws.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null) return Blocks.AIR.defaultBlockState();
        var block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().value().defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(state.getValues());
        // An unparsable property value keeps the default silently, where Minecraft also logs a
        // warning.
        for (Property<?> p : state.getValues().keySet())
            if (properties.contains(p.getName(), Tag.TAG_STRING)) p.getValue(properties.getString(p.getName())).ifPresent(v -> values.put(p, v));
        return new BlockState(state.getBlock(), values);
    }
}
