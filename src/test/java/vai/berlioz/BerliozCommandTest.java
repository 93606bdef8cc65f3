/*
 * Runs /berlioz as players, the console and command blocks, and checks what reaches nearby
 * clients. play starts a broadcast fixed where it was run, stop ends the nearest broadcast
 * covering the sender, and cache sends a URL to everyone in range.
 */
package vai.berlioz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static vai.berlioz.network.BerliozNetwork.COMMAND_PERMISSION;
import static vai.berlioz.network.BerliozNetwork.PLAYLIST_PERMISSION;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class BerliozCommandTest extends ServerTestBase {

    /**
     * The chat line that a player without the mod gets when in range of a player's play. A command
     * block's play sends such a player nothing, as the last test checks.
     */
    private static final String MUSIC = "[♪ Music playing: Click here ♪] (link: http://a)";

    @Test
    void playReachesListenersInRangeAndWinsOverDj() throws Exception {
        Player alice = join("alice", true, 0, 0, COMMAND_PERMISSION);
        Player bob = join("bob", false, 5, 0);
        Player carol = join("carol", true, 100, 0);
        Player dj = join("dj", true, 3, 0, PLAYLIST_PERMISSION);
        send(dj, 9, "i:50", "s:http://dj");
        // This broadcast also reaches the dj, so it outranks the dj's own type 9 broadcast. Carol
        // at x 100 is outside the radius of 30.
        server.dispatchCommand(alice, "berlioz play 30 http://a");
        ticks(2);
        assertEquals(List.of("play2 http://a @0"), take(alice));
        assertEquals(List.of("play2 http://a @0"), take(dj));
        assertEquals(List.of(MUSIC), bob.getMessages());
        assertEquals(List.of(), take(carol));

        // The broadcast stays where it was started, so moving alice 100 blocks away drops her out
        // and she gets stop.
        alice.teleport(at(100, 0));
        ticks(1);
        assertEquals(List.of("stop"), take(alice));
    }

    @Test
    void refusesSendersAndArgumentsItCannotUse() throws Exception {
        Player dave = join("dave", true, 0, 0);
        Player alice = join("alice", true, 0, 0, COMMAND_PERMISSION);
        CommandSender console = server.getConsoleSender();
        server.dispatchCommand(dave, "berlioz play 10 http://a");
        server.dispatchCommand(console, "berlioz play 10 http://a");
        for (String line : List.of("berlioz play 10", "berlioz play x http://a", "berlioz play 0 http://a", "berlioz jump")) {
            server.dispatchCommand(alice, line);
        }
        assertEquals(List.of("You don't have permission to use /berlioz."), dave.getMessages());
        assertEquals(List.of("This must be run by a player or a command block."), console.getMessages());
        assertEquals(List.of("Usage: /berlioz play <radius> <url>", "Radius must be a number: x",
                "Radius must be a positive number.",
                "Usage: /berlioz <play <radius> <url> | stop | cache <radius> <url>>"), alice.getMessages());
        // No refused line started a broadcast, so a manager tick sends alice nothing.
        ticks(1);
        assertEquals(List.of(), take(alice));
    }

    @Test
    void stopEndsTheNearestCoveringBroadcast() throws Exception {
        Player alice = join("alice", true, 0, 0, COMMAND_PERMISSION);
        Player bob = join("bob", true, 5, 0);
        Player carol = join("carol", true, -20, 0);
        server.dispatchCommand(alice, "berlioz play 30 http://a");
        // Bob at x 5 is nearer a's centre (5 blocks) than b's (15), so he hears a. Carol at x -20
        // is inside a only. Alice's stop ends a, the broadcast nearest her, so bob moves to b and
        // carol gets stop.
        server.dispatchCommand(commandBlock(20, 0), "berlioz play 30 http://b");
        ticks(1);
        assertEquals(List.of("play2 http://a @0"), take(bob));
        take(carol);

        server.dispatchCommand(alice, "berlioz stop");
        ticks(1);
        assertEquals(List.of("play2 http://b @0"), take(bob));
        assertEquals(List.of("stop"), take(carol));
    }

    @Test
    void cacheReachesEveryoneInRangeCappedAt256() throws Exception {
        Player alice = join("alice", true, 0, 0, COMMAND_PERMISSION);
        Player bob = join("bob", true, 200, 0);
        Player carol = join("carol", true, 300, 0);
        Player erin = server.join("erin", true, new Location(server.getWorld("nether"), 5, 64, 0));
        // The 1000 is capped at 256, so bob at 200 gets the URL and carol at 300 does not. Erin,
        // in another world, gets nothing, while the sender herself is included.
        server.dispatchCommand(alice, "berlioz cache 1000 http://c");
        assertEquals(List.of("cache http://c"), take(alice));
        assertEquals(List.of("cache http://c"), take(bob));
        assertEquals(List.of(), take(carol));
        assertEquals(List.of(), take(erin));
    }

    @Test
    void commandBlockBroadcastKeepsItsTrackIsReplacedAndEndsWithItsLoadedBlock() throws Exception {
        Player alice = join("alice", true, 5, 0);
        Player bob = join("bob", false, 5, 0);
        BlockCommandSender block = commandBlock(0, 0);
        server.dispatchCommand(block, "berlioz play 20 track-1");
        ticks(1);
        // The same track sent again is not restarted, so alice gets one track-1 play and then the
        // track-2 replacement.
        server.dispatchCommand(block, "berlioz play 20 track-1");
        ticks(1);
        server.dispatchCommand(block, "berlioz play 20 track-2");
        ticks(1);
        assertEquals(List.of("play2 track-1 @0", "play2 track-2 @0"), take(alice));
        assertEquals(List.of(), bob.getMessages());

        World world = server.getWorld("world");
        // While the chunk is unloaded, 20 manager ticks bring no stop even though the block is now
        // stone. Once the chunk loads, the missing command block ends the broadcast.
        world.unloadChunk(0, 0);
        block.getBlock().setType(Material.STONE);
        ticks(20);
        assertEquals(List.of(), take(alice));
        world.loadChunk(0, 0);
        ticks(20);
        assertEquals(List.of("stop"), take(alice));
    }

    private BlockCommandSender commandBlock(int x, int z) {
        Block block = server.getWorld("world").getBlockAt(x, 64, z);
        block.setType(Material.COMMAND_BLOCK);
        return new BlockCommandSender(server, block);
    }
}
