// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.requestsystem.manager;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import java.util.function.Predicate;

public interface IRequestManager {
    IColony getColony();
    IRequest<?> getRequestForToken(IToken<?> token);
    <R extends IRequestable> IToken<?> createRequest(IRequester requester, R request);
    /** Re-resolves the open requests the predicate selects. */
    void onColonyUpdate(Predicate<IRequest<?>> shouldTriggerReassign);
}
