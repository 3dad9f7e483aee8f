// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import com.minecolonies.api.inventory.InventoryCitizen;
import com.minecolonies.core.colony.jobs.AbstractJob;
import com.minecolonies.core.datalistener.model.Disease;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.item.Item;

public interface ICitizenData {
    int getId();
    UUID getUUID();
    String getName();
    IColony getColony();
    Optional<AbstractEntityCitizen> getEntity();
    void setEntity(AbstractEntityCitizen entity);
    AbstractJob<?, ?> getJob();
    void setJob(AbstractJob<?, ?> job);
    IBuilding getWorkBuilding();
    void setWorkBuilding(IBuilding building);
    IBuilding getHomeBuilding();
    void setHomeBuilding(IBuilding building);
    InventoryCitizen getInventory();
    DiseaseHandler getCitizenDiseaseHandler();
    FoodHandler getCitizenFoodHandler();
    double getSaturation();
    void setSaturation(double saturation);
    boolean isPaused();
    void setPaused(boolean paused);
    boolean isChild();
    boolean isFemale();
    void setGenderAndGenerateName(boolean female);
    void setVisibleStatus(VisibleCitizenStatus status);
    VisibleCitizenStatus getVisibleStatus();
    void markDirty(int delay);
    /** Spawns the citizen's entity when it has none (or it was removed). */
    void updateEntityIfNecessary();
    <R extends IRequestable> IToken<?> createRequestAsync(R request);

    /** Disease state of a citizen. */
    final class DiseaseHandler {
        private Disease disease;
        public Disease getDisease() { return disease; }
        public void setDisease(Disease disease) { this.disease = disease; }
    }

    /** Last foods eaten. */
    final class FoodHandler {
        private final java.util.ArrayDeque<Item> lastEaten = new java.util.ArrayDeque<>();
        public void addLastEaten(Item item) { lastEaten.addFirst(item); while (lastEaten.size() > 10) lastEaten.removeLast(); }
        public java.util.List<Item> getLastEaten() { return java.util.List.copyOf(lastEaten); }
    }
}
