// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.colony.requestsystem.request;

import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;

public interface IRequest<R extends IRequestable> {
    IToken<?> getId();
    R getRequest();
    IRequester getRequester();
    RequestState getState();

    /** What is requested, for display. */
    default net.minecraft.network.chat.Component getLongDisplayString() {
        // This stub spells out plain English text for each requestable kind, while MineColonies
        // requests give translated text instead.
        return net.minecraft.network.chat.Component.literal(switch (getRequest()) {
            case com.minecolonies.api.colony.requestsystem.requestable.Food f -> f.getCount() + " food";
            case com.minecolonies.api.colony.requestsystem.requestable.Tool t -> "Tool: " + t.type().getRegistryName().getPath();
            case com.minecolonies.api.colony.requestsystem.requestable.StackList s -> s.getCount() + " " + s.getDescription();
            case com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery d -> "Deliver " + d.getStack().getCount() + " " + d.getStack().getHoverName().getString();
            default -> getRequest().getClass().getSimpleName();
        });
    }

    /**
     * This stub has only four states, while MineColonies' RequestState has more.
     */
    enum RequestState { IN_PROGRESS, COMPLETED, RECEIVED, CANCELLED }
}
