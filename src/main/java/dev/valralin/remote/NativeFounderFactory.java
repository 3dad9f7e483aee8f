/*
 * Registers a new civilian in the colony and passes true to setGenderAndGenerateName when fewer
 * than half of the other citizens are women, taking the count minus one as the others. With 7
 * citizens and 2 women, 2 < 3.0 gives true. It throws if the new citizen is a child.
 */
package dev.valralin.remote;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;

public final class NativeFounderFactory {
    private NativeFounderFactory() {}

    public static ICitizenData register(IColony colony) {
        ICitizenData citizen = colony.getCitizenManager().createAndRegisterCivilianData();
        long women = colony.getCitizenManager().getCitizens().stream()
                .filter(member -> member != citizen && member.isFemale()).count();
        citizen.setGenderAndGenerateName(
                women < (colony.getCitizenManager().getCurrentCitizenCount() - 1) / 2.0);
        if (citizen.isChild()) {
            throw new IllegalStateException("Native founding registration was not an adult");
        }
        return citizen;
    }
}
