/*
 * Tests ambient zones through packets sent as a player's client: saving zones with type 20,
 * listing them with type 18 and deleting them with type 21. Later tests restart the plug-in in the
 * same folder to check that zones persist, then move listeners through overlapping zones and check
 * which zone's track plays.
 */
package vai.berlioz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vai.berlioz.network.BerliozNetwork.AMBIENT_PERMISSION;
import static vai.berlioz.network.BerliozNetwork.PLAYLIST_PERMISSION;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class AmbientZoneTest extends ServerTestBase {

    @Test
    void editorListsSavesEditsInPlaceAndDeletes() throws Exception {
        Player alice = join("alice", true, 0, 0, AMBIENT_PERMISSION);
        Player bob = join("bob", true, 0, 0);
        // Each save answers the saver with the zone list, giving the first two asserted lists. The
        // type 18 request with 100 then drops Far, whose centre lies 200 blocks away.
        send(alice, 20, zone("Far", 195, 205));
        send(alice, 20, zone("Near", -10, 10));
        send(alice, 18, "i:100");
        List<byte[]> raw = alice.getPluginMessages();
        // Offset 5 skips the type byte and the four-byte zone count. The two longs read here are
        // therefore the first 16 bytes of the first listed zone, Near, and they are sent back as
        // its id.
        ByteBuffer near = ByteBuffer.wrap(raw.get(raw.size() - 1), 5, 16);
        String most = "l:" + near.getLong();
        String least = "l:" + near.getLong();
        assertEquals(List.of("zones [Far]", "zones [Near, Far]", "zones [Near]"), take(alice));

        alice.teleport(new Location(server.getWorld("nether"), 0, 64, 0));
        List<String> edit = new ArrayList<>(List.of("b:1", most, least));
        // subList(1, 9) drops the leading b:0 of a new zone and keeps the name, the six corners
        // and the empty url count. The packet is then b:1, the id, and those fields.
        edit.addAll(List.of(zone("Renamed", -10, 10)).subList(1, 9));
        send(alice, 20, edit.toArray(String[]::new));
        alice.teleport(at(0, 0));
        send(alice, 18, "i:512");
        send(bob, 21, most, least);
        send(alice, 21, most, least);
        assertEquals(List.of("zones []", "zones [Renamed, Far]", "zones [Far]"), take(alice));
        assertEquals(List.of(), take(bob));
    }

    @Test
    void zonesOutlastRestartWithBackupSkippingMalformedEntries() throws Exception {
        Player alice = join("alice", true, 0, 0, AMBIENT_PERMISSION);
        send(alice, 20, zone("Near", -10, 10));
        send(alice, 20, zone("Far", 195, 205));
        Path zones = folder.resolve("plugins/Berlioz/zones.yml");
        String backup = Files.readString(zones.resolveSibling("zones.yml.bak"));
        assertTrue(backup.contains("Near") && !backup.contains("Far"));
        // Appends an entry the reload cannot use; it must be skipped with a warning while the
        // other zones still load.
        Files.writeString(zones, "  bad:\n    world: nowhere\n", StandardOpenOption.APPEND);

        server.disablePlugin();
        start();
        alice = join("alice", true, 0, 0, AMBIENT_PERMISSION);
        send(alice, 18, "i:512");
        assertEquals(List.of("zones [Near, Far]"), take(alice));
        assertTrue(output.contains("[Berlioz] WARNING: Skipping malformed ambient zone: bad"));
    }

    @Test
    void ambientPlaysNearestZoneAdvancesOnTrackEndAndStopsOutside() throws Exception {
        Player alice = join("alice", true, 500, 0, AMBIENT_PERMISSION);
        // Wide gives its corners high x first, but the box still spans 0..40. At x 25 bob is in
        // Wide and Small, and Small wins because its centre (x 25) is nearer than Wide's (x 20).
        // At 40.9 the block x is 40, inside Wide only, so a1 plays. Two track ends then go a1 to
        // a2 and round to a1. At x 70 Silent, which has no tracks, gives stop.
        send(alice, 20, zone("Wide", 40, 0, "u:a1", "u:a2"));
        send(alice, 20, zone("Small", 20, 30, "u:b1"));
        send(alice, 20, zone("Silent", 60, 80));
        Player bob = join("bob", true, 25, 0);
        ticks(1);
        bob.teleport(at(40.9, 0));
        ticks(1);
        send(bob, 23);
        send(bob, 23);
        bob.teleport(at(70, 0));
        ticks(1);
        assertEquals(List.of("play1 b1 @0", "play1 a1 @0", "play1 a2 @0", "play1 a1 @0", "stop"), take(bob));
    }

    @Test
    void ambientWaitsOutTheConfiguredGraceAfterBroadcast() throws Exception {
        Files.writeString(folder.resolve("plugins/Berlioz/config.yml"), "ambient-grace-seconds: 1\n");
        server.disablePlugin();
        start();
        Player dj = join("dj", true, 500, 0, AMBIENT_PERMISSION, PLAYLIST_PERMISSION);
        send(dj, 20, zone("Wide", 0, 40, "u:a1"));
        Player bob = join("bob", true, 5, 0);
        dj.teleport(at(0, 0));
        send(dj, 9, "i:50", "s:http://dj");
        ticks(1);
        send(dj, 13);
        ticks(2);
        assertEquals(List.of("play0 http://dj @0", "stop"), take(bob));
        // Waits 1.1 s of real time, just past the one-second grace, before one more manager tick
        // starts a1.
        Thread.sleep(1100);
        ticks(1);
        assertEquals(List.of("play1 a1 @0"), take(bob));
    }

    /** A new zone's ZONE_SAVE fields: x from {@code x1} to {@code x2}, y 60..70, z -10..10. */
    private static String[] zone(String name, int x1, int x2, String... urls) {
        List<String> fields = new ArrayList<>(List.of("b:0", "u:" + name, "i:" + x1, "i:60", "i:-10",
                "i:" + x2, "i:70", "i:10", "i:" + urls.length));
        fields.addAll(List.of(urls));
        return fields.toArray(String[]::new);
    }
}
