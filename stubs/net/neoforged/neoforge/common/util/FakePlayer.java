// Stand-in for NeoForge 21.1 / FML (net.neoforged), not part of the mod: only what Colony Horizons calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client behind it, used by machines and workers acting in the world. */
public class FakePlayer extends ServerPlayer {
    /**
     * Overrides nothing; NeoForge's is invulnerable and never ticks.
     */
    public FakePlayer(ServerLevel level, GameProfile profile) { super(level.getServer(), level, profile, ClientInformation.createDefault()); }
}
