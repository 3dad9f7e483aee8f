// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.entity.ai.statemachine.states;

public enum AIWorkerState implements IAIState {
    INIT, IDLE, START_WORKING, NEEDS_ITEM, DECIDE, PREPARE_DELIVERY, PICKUP, DELIVERY, DUMPING,
    MINER_MINING_SHAFT, MINER_MINING_NODE, MINE_BLOCK, LOAD_STRUCTURE, BUILDING_STEP, COMPLETE_BUILD
}
