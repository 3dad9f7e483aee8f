// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** A module with assigned citizens (workers, residents, couriers). */
public abstract class AbstractAssignedCitizenModule extends AbstractBuildingModule {
    protected final List<ICitizenData> assignedCitizen = new ArrayList<>();

    public abstract int getModuleMax();
    protected void onAssignment(ICitizenData citizen) {}
    protected void onRemoval(ICitizenData citizen) {}

    public boolean assignCitizen(ICitizenData citizen) {
        if (assignedCitizen.contains(citizen) || isFull()) return false;
        assignedCitizen.add(citizen);
        onAssignment(citizen);
        markDirty();
        return true;
    }

    public boolean removeCitizen(ICitizenData citizen) {
        if (!assignedCitizen.remove(citizen)) return false;
        onRemoval(citizen);
        markDirty();
        return true;
    }

    public List<ICitizenData> getAssignedCitizen() { return List.copyOf(assignedCitizen); }
    public boolean hasAssignedCitizen(ICitizenData citizen) { return assignedCitizen.contains(citizen); }
    public boolean isFull() { return assignedCitizen.size() >= getModuleMax(); }

    @Override
    public void serializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        tag.putIntArray("assigned", assignedCitizen.stream().mapToInt(ICitizenData::getId).toArray());
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        for (int id : tag.getIntArray("assigned")) {
            ICitizenData citizen = building.getColony().getCitizenManager().getCivilian(id);
            if (citizen != null && !assignedCitizen.contains(citizen)) { assignedCitizen.add(citizen); onAssignment(citizen); }
        }
    }
}
