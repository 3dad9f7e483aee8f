/*
 * Checks SupplyMenuSessions on a fresh level, owner and colony for each test. A session must be
 * named together with its own colony in every request. It expires after idling or on CLOSE, and
 * each request carries a number that must rise. Repeating the last number with the same action
 * returns the very same reply object, whether it succeeded or not, while a lower number, or the
 * same number with another action, is outdated. Refreshes have their own wait, and four review
 * actions within twenty ticks use up the rate limit.
 */
package dev.valralin.menu;

import static org.junit.jupiter.api.Assertions.*;

import com.minecolonies.core.colony.ColonyManager;
import com.mojang.authlib.GameProfile;

import dev.valralin.network.SupplyMenuPayloads.Action;
import dev.valralin.network.SupplyMenuPayloads.MenuReply;
import dev.valralin.network.SupplyMenuPayloads.MenuRequest;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SupplyMenuSessions' session rules: expiry, request numbers, the cached reply of a repeat, the rate limit. */
class SupplyMenuSessionsTest {
    private static final String EXPIRED = "Menu expired; reopen it from the Exploration Hut";
    private static final String NAME = "Choose an outpost name of 1–32 characters other than Home";
    private ServerLevel level;
    private ServerPlayer owner;
    private int colony;
    private UUID session;

    /**
     * JUnit runs this before each test, so every test starts with a freshly opened session whose
     * open call must succeed.
     */
    @BeforeEach void open() throws Exception {
        level = new ServerLevel(new MinecraftServer(Files.createTempDirectory("menu-sessions")), Level.OVERWORLD);
        owner = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "Owner"), ClientInformation.createDefault());
        BlockPos center = new BlockPos(16 * ThreadLocalRandom.current().nextInt(20_000, 1_000_000), 64, 16 * ThreadLocalRandom.current().nextInt(20_000, 1_000_000));
        colony = ColonyManager.INSTANCE.createColony(level, center, owner, "Test", "pack").getID();
        MenuReply opened = SupplyMenuSessions.open(owner, colony);
        assertTrue(opened.ok(), opened.message());
        session = opened.session();
    }

    private MenuReply send(UUID id, int colonyId, long number, Action action, String name) {
        // Only the session, colony, number, action and name vary; the other request fields stay
        // fixed.
        return SupplyMenuSessions.handle(owner, new MenuRequest(id, number, action, colonyId, 0, 0, 0, name, List.of(), new UUID(0, 0), 64, 0, 8));
    }

    private MenuReply send(long number, Action action) { return send(session, colony, number, action, ""); }

    private static void refused(String message, MenuReply reply) {
        assertFalse(reply.ok());
        assertEquals(message, reply.message());
    }

    /**
     * Advances the level n ticks; the supplier answers that time is left, so each tick runs in
     * full.
     */
    private void tick(int n) { for (int i = 0; i < n; i++) level.tick(() -> true); }

    @Test void aWrongOrIdleOrClosedSessionHasExpired() {
        // An unknown session id has expired, and so has the right session named together with
        // another colony.
        refused(EXPIRED, send(UUID.randomUUID(), colony, 1, Action.REFRESH, ""));
        refused(EXPIRED, send(session, colony + 1, 1, Action.REFRESH, ""));
        // After 12,000 idle ticks the session is still usable, but after 12,001 it is not.
        tick(12_000);
        assertTrue(send(1, Action.REFRESH).ok());
        tick(12_001);
        refused(EXPIRED, send(2, Action.REFRESH));

        session = SupplyMenuSessions.open(owner, colony).session();
        // CLOSE itself succeeds but ends the session.
        assertTrue(send(1, Action.CLOSE).ok());
        refused(EXPIRED, send(2, Action.REFRESH));
    }

    @Test void aRepeatGetsTheCachedReplyAndAnOlderNumberIsOutdated() {
        MenuReply refreshed = send(1, Action.REFRESH);
        assertTrue(refreshed.ok(), refreshed.message());
        // Applied again, a second refresh this soon would be refused; the repeat is answered from the cache.
        assertSame(refreshed, send(1, Action.REFRESH));
        // Number 1 with a different action is not a repeat but an outdated request.
        refused("This action is outdated; refresh the menu", send(1, Action.REVIEW_OUTPOST));
        refused("This action is outdated; refresh the menu", send(0, Action.REFRESH));
        // Number 2 is new, but refresh has a wait of its own, started by the first refresh.
        refused("Please wait before refreshing", send(2, Action.REFRESH));
        // A refused reply is cached too, so repeating number 3 returns the same object.
        MenuReply failed = send(3, Action.REVIEW_OUTPOST);
        refused(NAME, failed);
        assertSame(failed, send(3, Action.REVIEW_OUTPOST));
        // Number 1 is now below the last number, 3.
        refused("This action is outdated; refresh the menu", send(1, Action.REFRESH));
    }

    @Test void atMostFourActionsPerTwentyTicks() {
        // Each review fails on the empty name, yet all four still count toward the limit.
        for (int n = 1; n <= 4; n++) refused(NAME, send(n, Action.REVIEW_OUTPOST));
        refused("Please wait before trying again", send(5, Action.REVIEW_OUTPOST));
        // After 19 ticks the limit still applies; one more tick frees it.
        tick(19);
        refused("Please wait before trying again", send(6, Action.REVIEW_OUTPOST));
        tick(1);
        refused(NAME, send(7, Action.REVIEW_OUTPOST));
    }
}
