/*
 * Tests broadcasts started by players (dj) through client packets. It checks that broadcasting and
 * cache relays need a permission, that the nearest dj wins, and that quitting ends a dj's
 * broadcast. It also checks that track-end packets bring limited replays and that an approaching
 * listener gets a pre-cache.
 */
package vai.berlioz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vai.berlioz.network.BerliozNetwork.COMMAND_PERMISSION;
import static vai.berlioz.network.BerliozNetwork.PLAYLIST_PERMISSION;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class BroadcastManagerTest extends ServerTestBase {

    @Test
    void djBroadcastPlaysPausesResumesSeeksAndStops() throws Exception {
        Player dj = join("dj", true, 0, 0);
        Player alice = join("alice", true, 10, 0);
        Player far = join("far", true, 200, 0);
        // Without PLAYLIST_PERMISSION this request is ignored and alice hears nothing.
        send(dj, 9, "i:50", "s:http://dj");
        ticks(1);
        assertEquals(List.of(), take(alice));

        dj.grant(PLAYLIST_PERMISSION);
        send(dj, 9, "i:50", "s:http://dj");
        ticks(1);
        assertEquals(List.of("play0 http://dj @0"), take(alice));
        send(dj, 11);
        ticks(1);
        send(dj, 12);
        ticks(1);
        assertEquals(List.of("pause", "resume"), take(alice));
        // The seek reaches alice without a manager tick, and take truncates 42.5 to 42.
        send(dj, 14, "f:42.5");
        assertEquals(List.of("play0 http://dj @42"), take(alice));
        send(dj, 13);
        ticks(1);
        assertEquals(List.of("stop"), take(alice));
        assertEquals(List.of(), take(far));
    }

    @Test
    void nearestDjWinsAndQuittingStopsIt() throws Exception {
        Player one = join("one", true, 0, 0, PLAYLIST_PERMISSION);
        Player two = join("two", true, 30, 0, PLAYLIST_PERMISSION);
        Player alice = join("alice", true, 20, 0);
        // Alice at x 20 is 10 blocks from two and 20 from one, so two wins. After each quit, the
        // next manager tick falls back to one and then to stop.
        send(one, 9, "i:50", "s:http://one");
        send(two, 9, "i:50", "s:http://two");
        ticks(1);
        assertEquals(List.of("play0 http://two @0"), take(alice));
        server.quit(two);
        ticks(1);
        assertEquals(List.of("play0 http://one @0"), take(alice));
        server.quit(one);
        ticks(1);
        assertEquals(List.of("stop"), take(alice));
    }

    @Test
    void cacheRelayReachesOthersWithinClampedRadiusAndNeedsPermission() throws Exception {
        Player bob = join("bob", true, 0, 0);
        Player alice = join("alice", true, 10, 0);
        Player carol = join("carol", true, 300, 0);
        send(bob, 7, "i:1000", "s:http://r");
        assertTrue(output.contains("[Berlioz] INFO: Denied cache request from bob (no permission)"));
        assertEquals(List.of(), take(alice));

        bob.grant(PLAYLIST_PERMISSION);
        // The relay leaves out the sender, and 1000 is clamped below carol's 300 blocks.
        send(bob, 7, "i:1000", "s:http://r");
        assertEquals(List.of("cache http://r"), take(alice));
        assertEquals(List.of(), take(bob));
        assertEquals(List.of(), take(carol));
        assertTrue(output.contains("[Berlioz] INFO: bob asked 1 nearby player(s) to cache http://r"));
    }

    @Test
    void trackEndedResyncsDjListenerAtMostThreeTimes() throws Exception {
        Player dj = join("dj", true, 0, 0, PLAYLIST_PERMISSION);
        Player alice = join("alice", true, 10, 0);
        Player idle = join("idle", true, 500, 0);
        send(dj, 9, "i:50", "s:http://dj");
        ticks(1);
        take(alice);
        // Four track-end packets from the dj's listener bring only three replays from the start.
        // Idle, outside every broadcast, gets none.
        for (int i = 0; i < 4; i++) {
            send(alice, 23);
        }
        send(idle, 23);
        assertEquals(List.of("play0 http://dj @0", "play0 http://dj @0", "play0 http://dj @0"), take(alice));
        assertEquals(List.of(), take(idle));
    }

    @Test
    void trackEndedReplaysServerBroadcastFromStartAtMostEveryFiveSeconds() throws Exception {
        Player alice = join("alice", true, 0, 0, COMMAND_PERMISSION);
        server.dispatchCommand(alice, "berlioz play 20 http://s");
        ticks(1);
        take(alice);
        Thread.sleep(1100);
        // Of two track-end packets sent back to back, only the first replays the server broadcast.
        send(alice, 23);
        send(alice, 23);
        assertEquals(List.of("play2 http://s @0"), take(alice));
    }

    @Test
    void approachingListenerPreCachesOncePerApproach() throws Exception {
        Player dj = join("dj", true, 0, 0, PLAYLIST_PERMISSION);
        // Alice at x 65 is outside the radius of 50 but still gets a cache of the dj track. Two
        // manager ticks bring only one cache, while leaving to x 100 and coming back brings a
        // second.
        Player alice = join("alice", true, 65, 0);
        send(dj, 9, "i:50", "s:http://dj");
        ticks(2);
        assertEquals(List.of("cache http://dj"), take(alice));
        alice.teleport(at(100, 0));
        ticks(1);
        alice.teleport(at(65, 0));
        ticks(1);
        assertEquals(List.of("cache http://dj"), take(alice));
    }
}
