// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.buildings.registry;

import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModuleView;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.buildings.views.IBuildingView;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** A building type: hut block, building and view producers, module producers. */
public class BuildingEntry {
    private final AbstractBlockHut<?> block;
    private final BiFunction<IColony, BlockPos, AbstractBuilding> producer;
    private final Supplier<BiFunction<IColonyView, BlockPos, IBuildingView>> viewProducer;
    private final ResourceLocation registryName;
    private final List<ModuleProducer> modules;

    BuildingEntry(Builder b) {
        block = b.block; producer = b.producer; viewProducer = b.viewProducer; registryName = b.registryName; modules = b.modules;
    }

    public AbstractBlockHut<?> getBuildingBlock() { return block; }
    public ResourceLocation getRegistryName() { return registryName; }
    public Supplier<BiFunction<IColonyView, BlockPos, IBuildingView>> getBuildingViewProducer() { return viewProducer; }
    /** The module producers (mutable, as in MineColonies, so mods can add modules in common setup). */
    public List<ModuleProducer> getModuleProducers() { return modules; }

    /** Makes the building with a fresh module from every producer that has one. */
    public AbstractBuilding produceBuilding(BlockPos pos, IColony colony) {
        AbstractBuilding building = producer.apply(colony, pos);
        building.setBuildingType(this);
        for (ModuleProducer<?, ?> m : modules) {
            if (m.moduleProducer == null) continue;
            IBuildingModule module = m.moduleProducer.get();
            module.setProducer(m);
            building.registerModule(module);
        }
        return building;
    }

    public static class ModuleProducer<M extends IBuildingModule, V extends AbstractBuildingModuleView> {
        private static int nextId = 1;
        public final String key;
        private final Supplier<M> moduleProducer;
        private final Supplier<Supplier<V>> viewProducer;
        private final int runtimeID = nextId++;

        public ModuleProducer(String key, Supplier<M> moduleProducer, Supplier<Supplier<V>> viewProducer) {
            this.key = key; this.moduleProducer = moduleProducer; this.viewProducer = viewProducer;
        }

        public int getRuntimeID() { return runtimeID; }
        public Supplier<Supplier<V>> getViewProducer() { return viewProducer; }
        public boolean hasServerModule() { return moduleProducer != null; }
    }

    public static class Builder {
        private AbstractBlockHut<?> block;
        private BiFunction<IColony, BlockPos, AbstractBuilding> producer;
        private Supplier<BiFunction<IColonyView, BlockPos, IBuildingView>> viewProducer;
        private ResourceLocation registryName;
        private final List<ModuleProducer> modules = new ArrayList<>();

        public Builder setBuildingBlock(AbstractBlockHut<?> block) { this.block = block; return this; }
        public Builder setBuildingProducer(BiFunction<IColony, BlockPos, AbstractBuilding> producer) { this.producer = producer; return this; }
        public Builder setBuildingViewProducer(Supplier<BiFunction<IColonyView, BlockPos, IBuildingView>> viewProducer) { this.viewProducer = viewProducer; return this; }
        public Builder setRegistryName(ResourceLocation name) { this.registryName = name; return this; }
        public Builder addBuildingModuleProducer(ModuleProducer<?, ?> module) { modules.add(module); return this; }
        public BuildingEntry createBuildingEntry() { return new BuildingEntry(this); }
    }
}
