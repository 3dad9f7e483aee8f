// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.requestsystem.data;

import com.minecolonies.api.colony.requestsystem.token.IToken;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public interface IRequestSystemDeliveryManJobDataStore {
    LinkedList<IToken<?>> getQueue();
    Set<IToken<?>> getOngoingDeliveries();

    record Simple(LinkedList<IToken<?>> getQueue, Set<IToken<?>> getOngoingDeliveries) implements IRequestSystemDeliveryManJobDataStore {
        public Simple() { this(new LinkedList<>(), new HashSet<>()); }
    }
}
