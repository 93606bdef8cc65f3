/*
 * Before each test, builds a server in a fresh temporary folder, enables Berlioz and collects its
 * log and chat lines in output. Helpers place players at y 64 in world, feed client packets and
 * let ticks pass. take turns each player's received packets into short text lines for the tests to
 * compare.
 */
package vai.berlioz;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ConsoleServer;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import vai.berlioz.network.BerliozChannel;

/** Berlioz loaded from plugin.yml on the stand-in server, as the console server loads it. */
abstract class ServerTestBase {

    @TempDir
    Path folder;
    final List<String> output = new ArrayList<>();
    Server server;
    JavaPlugin plugin;

    /**
     * Tests also call this after disablePlugin to restart on the same folder, which keeps the
     * saved zones and config.
     */
    @BeforeEach
    void start() throws ReflectiveOperationException {
        server = new Server(folder.toFile(), output::add);
        plugin = server.enablePlugin();
    }

    Location at(double x, double z) {
        return new Location(server.getWorld("world"), x, 64, z);
    }

    Player join(String name, boolean mod, double x, double z, String... permissions) {
        Player player = server.join(name, mod, at(x, z));
        for (String permission : permissions) {
            player.grant(permission);
        }
        return player;
    }

    /** {@code player}'s client sends one packet, which the plug-in handles on the next tick. */
    void send(Player player, int type, String... fields) throws IOException {
        server.getMessenger().dispatchIncomingMessage(player, BerliozChannel.KEY, ConsoleServer.packet(type, fields));
        server.tick();
    }

    /** Lets {@code managerTicks} runs of the broadcast manager (10 ticks each) pass. */
    void ticks(int managerTicks) {
        for (int i = 0; i < managerTicks * 10; i++) {
            server.tick();
        }
    }

    /** The packets {@code player}'s client got since the last call, in words; permission pushes left out. */
    static List<String> take(Player player) throws IOException {
        List<String> out = new ArrayList<>();
        for (byte[] m : player.getPluginMessages()) {
            // The body view starts after the type byte, so getFloat reads bytes 1..4 as the
            // position. Byte 5 equal to 1 adds paused, byte 6 is the number printed after play,
            // and the URL runs from byte 7 to the end.
            ByteBuffer body = ByteBuffer.wrap(m, 1, m.length - 1);
            switch (m[0]) {
                // Type 6 packets are left out here; the server test checks them as raw bytes.
                case 6 -> { }
                case 8 -> out.add("cache " + tail(m, 1));
                case 10 -> out.add("play" + m[6] + " " + tail(m, 7) + " @" + (int) body.getFloat()
                        + (m[5] == 1 ? " paused" : ""));
                case 15 -> out.add("stop");
                case 16 -> out.add("pause");
                case 17 -> out.add("resume");
                case 19 -> out.add("zones " + zoneNames(m));
                default -> out.add(m[0] + " " + tail(m, 1));
            }
        }
        player.getPluginMessages().clear();
        return out;
    }

    private static String tail(byte[] m, int from) {
        return new String(m, from, m.length - from, StandardCharsets.UTF_8);
    }

    /** The names in a zone list, in order. */
    private static List<String> zoneNames(byte[] m) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(m, 1, m.length - 1));
        List<String> names = new ArrayList<>();
        // Each zone is 16 id bytes, the name in writeUTF form, 24 more bytes, then a url count
        // followed by that many writeUTF urls. Only the names are kept.
        for (int i = in.readInt(); i > 0; i--) {
            in.skipNBytes(16);
            names.add(in.readUTF());
            in.skipNBytes(24);
            for (int urls = in.readInt(); urls > 0; urls--) {
                in.readUTF();
            }
        }
        return names;
    }
}
