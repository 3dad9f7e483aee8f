// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Calling create on PLAYER throws a NullPointerException here because its factory is null, where
 * Minecraft's player type creates nothing and returns null.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("minecraft:player", null, MobCategory.MISC);
    private final String id;
    private final EntityFactory<T> factory;
    private final MobCategory category;

    private EntityType(String id, EntityFactory<T> factory, MobCategory category) { this.id = id; this.factory = factory; this.category = category; }

    public T create(Level level) { return factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    @Override public String toString() { return id; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public EntityType<T> build(String id) { return new EntityType<>(id, factory, category); }
    }
}
