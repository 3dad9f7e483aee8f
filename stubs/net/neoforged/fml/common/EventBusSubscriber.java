// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/** The host registers each annotated class on the bus named by {@link #bus()}, when its dist is in {@link #value()}. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };
    String modid() default "";
    Bus bus() default Bus.GAME;

    enum Bus { GAME, MOD }
}
