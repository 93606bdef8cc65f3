package vai.berlioz;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import vai.berlioz.command.BerliozCommand;
import vai.berlioz.network.BerliozChannel;
import vai.berlioz.network.BerliozNetwork;

class BerliozServerTest extends ServerTestBase {

    @Test
    void enablesWithConfigAndCommand() {
        assertTrue(folder.resolve("plugins/Berlioz/config.yml").toFile().isFile());
        assertInstanceOf(BerliozCommand.class, plugin.getCommand("berlioz").getExecutor());
        server.dispatchCommand(server.getConsoleSender(), "berlioz");
        assertEquals(List.of("Usage: /berlioz <play <radius> <url> | stop | cache <radius> <url>>"),
                server.getConsoleSender().getMessages());
        assertTrue(output.contains("[Berlioz] INFO: BerliozServer enabled."));
    }

    @Test
    void helloGetsVersionAndPermissionsOnTheChannel() throws Exception {
        Player alice = join("alice", true, 0, 0, BerliozNetwork.AMBIENT_PERMISSION);
        send(alice, 1, "s:2.1");
        List<byte[]> got = alice.getPluginMessages();
        assertArrayEquals(("\u0002" + plugin.getPluginMeta().getVersion()).getBytes(StandardCharsets.UTF_8), got.get(0));
        assertArrayEquals(new byte[] {6, 0, 1}, got.get(1));
        assertTrue(output.contains("[Berlioz] INFO: Berlioz client 2.1 connected for alice"));
    }

    @Test
    void permissionChangeIsPushedOnTheNextManagerTick() {
        Player alice = join("alice", true, 0, 0);
        ticks(2);
        alice.grant(BerliozNetwork.PLAYLIST_PERMISSION);
        ticks(1);
        List<byte[]> got = alice.getPluginMessages();
        assertEquals(2, got.size());
        assertArrayEquals(new byte[] {6, 0, 0}, got.get(0));
        assertArrayEquals(new byte[] {6, 1, 0}, got.get(1));
    }

    @Test
    void packetApiDispatchesSendsAndWarns() throws Exception {
        Player alice = join("alice", true, 0, 0);
        Player bob = join("bob", false, 0, 0);
        List<String> got = new ArrayList<>();
        BerliozNetwork.registerReceiver((byte) 40, (player, body) ->
                got.add(player.getName() + " " + new String(body, StandardCharsets.UTF_8)));
        send(alice, 40, "s:hi");
        assertEquals(List.of("alice hi"), got);

        BerliozNetwork.send(bob, (byte) 8, new byte[] {1});
        assertTrue(bob.getPluginMessages().isEmpty());

        server.getMessenger().dispatchIncomingMessage(alice, BerliozChannel.KEY, new byte[0]);
        send(alice, 99);
        assertTrue(output.contains("[Berlioz] WARNING: Empty Berlioz packet from alice"));
        assertTrue(output.contains("[Berlioz] WARNING: No handler for Berlioz message type 99 from alice"));
    }
}
