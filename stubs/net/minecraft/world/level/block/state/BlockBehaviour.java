// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public static class Properties {
        public boolean hasCollision = true, replaceable, requiresCorrectToolForDrops, water;
        public float destroyTime;

        public static Properties of() { return new Properties(); }
        public Properties noCollission() { hasCollision = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        /**
         * Vanilla strength(float) also sets explosion resistance; this keeps only destroy time.
         */
        public Properties strength(float time) { destroyTime = time; return this; }
        public Properties water() { water = true; return this; }
    }
}
