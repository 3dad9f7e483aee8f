// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.core.colony.managers;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.CitizenData;
import com.minecolonies.core.colony.Colony;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;

/** The colony's citizens by id; ticks each citizen: entity upkeep, then its job AI. */
public class CitizenManager {
    private final Colony colony;
    private final TreeMap<Integer, ICitizenData> citizens = new TreeMap<>();
    private int maxCitizens = 25;

    public CitizenManager(Colony colony) { this.colony = colony; }

    public ICitizenData getCivilian(int id) { return citizens.get(id); }
    public List<ICitizenData> getCitizens() { return new ArrayList<>(citizens.values()); }
    public int getCurrentCitizenCount() { return citizens.size(); }
    /**
     * This is a plain field that starts at 25 and changes only through setMaxCitizens, so no
     * research effect raises it here, unlike MineColonies.
     */
    public int maxCitizensFromResearch() { return maxCitizens; }
    public void setMaxCitizens(int max) { maxCitizens = max; }

    /** Registers a new adult citizen with a generated name (its entity spawns on the next colony tick). */
    public ICitizenData createAndRegisterCivilianData() {
        int id = citizens.isEmpty() ? 1 : citizens.lastKey() + 1;
        CitizenData data = new CitizenData(id, colony);
        // Gender here follows whether the id is even, where MineColonies picks it at random.
        data.setGenderAndGenerateName(id % 2 == 0);
        citizens.put(id, data);
        colony.markDirty();
        return data;
    }

    public void removeCivilian(ICitizenData citizen) {
        citizens.remove(citizen.getId());
        citizen.getEntity().ifPresent(e -> e.discard());
        colony.markDirty();
    }

    public void tick(long ticks) {
        for (ICitizenData citizen : List.copyOf(citizens.values())) {
            citizen.updateEntityIfNecessary();
            var entity = citizen.getEntity().orElse(null);
            if (entity != null) entity.getNavigation().tick();
            if (entity != null && entity.isAlive() && !entity.isRemoved() && citizen.getJob() != null && !citizen.isPaused())
                citizen.getJob().getWorkerAI().tick(ticks);
        }
    }

    public ListTag write(HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (ICitizenData c : citizens.values()) list.add(((CitizenData) c).serializeNBT(provider));
        return list;
    }

    public void read(ListTag list, HolderLookup.Provider provider) {
        citizens.clear();
        for (int i = 0; i < list.size(); i++) {
            CitizenData data = new CitizenData(list.getCompound(i).getInt("id"), colony);
            data.deserializeNBT(provider, list.getCompound(i));
            citizens.put(data.getId(), data);
        }
    }
}
