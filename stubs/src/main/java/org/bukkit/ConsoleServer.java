// Stand-in for a Paper server's console: Paper's API is served by no registry here and a
// Minecraft server is not rebuilt. It loads Berlioz as Paper does and plays the players and their
// clients from standard input, one command a line.
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The console server: {@code join NAME [mod] X Y Z [WORLD]}, {@code perm NAME PERMISSION},
 * {@code move NAME X Y Z [WORLD]}, {@code quit NAME}, {@code block X Y Z MATERIAL [WORLD]},
 * {@code run SENDER COMMAND...}, {@code send NAME TYPE [FIELD...]}, {@code tick [N]} and
 * {@code stop}; {@code #} starts a comment. The server folder is the first argument, else
 * {@code target/server}.
 */
public final class ConsoleServer {

    private static final long TICK_MILLIS = 50;

    private ConsoleServer() {}

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        Server server = new Server(new File(args.length > 0 ? args[0] : "target/server"), System.out::println);
        server.enablePlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.replaceFirst("(^|\\s)#.*", "").trim().split("\\s+");
            if (words[0].equals("stop")) {
                break;
            }
            try {
                if (!words[0].isEmpty()) {
                    execute(server, words);
                }
            } catch (RuntimeException | IOException | InterruptedException e) {
                System.out.println("error: " + line.trim() + ": " + e);
            }
        }
        server.disablePlugin();
    }

    private static void execute(Server server, String[] words) throws IOException, InterruptedException {
        switch (words[0]) {
            case "join" -> {
                int at = words[2].equals("mod") ? 3 : 2;
                server.join(words[1], at == 3, location(server, words, at, at + 3));
            }
            case "perm" -> player(server, words[1]).grant(words[2]);
            case "move" -> player(server, words[1]).teleport(location(server, words, 2, 5));
            case "quit" -> server.quit(player(server, words[1]));
            case "block" -> location(server, words, 1, 5).getBlock().setType(Material.valueOf(words[4]));
            case "run" -> {
                CommandSender sender = sender(server, words[1]);
                String command = String.join(" ", Arrays.copyOfRange(words, 2, words.length));
                if (!server.dispatchCommand(sender, command)) {
                    throw new IllegalArgumentException("unknown command");
                }
            }
            case "send" -> server.getMessenger().dispatchIncomingMessage(player(server, words[1]), "berlioz:main",
                    packet(Integer.parseInt(words[2]), Arrays.copyOfRange(words, 3, words.length)));
            case "tick" -> {
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < ticks; i++) {
                    server.tick();
                    Thread.sleep(TICK_MILLIS);
                }
            }
            default -> throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /**
     * One {@code berlioz:main} packet: the type byte, then each field in order: {@code i:INT},
     * {@code f:FLOAT}, {@code l:LONG}, {@code b:0|1}, {@code u:TEXT} (writeUTF) or {@code s:TEXT}
     * (raw UTF-8).
     */
    public static byte[] packet(int type, String... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        for (String field : fields) {
            String value = field.substring(2);
            switch (field.substring(0, 2)) {
                case "i:" -> out.writeInt(Integer.parseInt(value));
                case "f:" -> out.writeFloat(Float.parseFloat(value));
                case "l:" -> out.writeLong(Long.parseLong(value));
                case "b:" -> out.writeBoolean(Integer.parseInt(value) != 0);
                case "u:" -> out.writeUTF(value);
                case "s:" -> out.write(value.getBytes(StandardCharsets.UTF_8));
                default -> throw new IllegalArgumentException("unknown field " + field);
            }
        }
        return bytes.toByteArray();
    }

    /** X Y Z from {@code words[at]} on, in the world named at {@code worldAt}, else {@code world}. */
    private static Location location(Server server, String[] words, int at, int worldAt) {
        String world = words.length > worldAt ? words[worldAt] : "world";
        return new Location(server.getWorld(world), Double.parseDouble(words[at]),
                Double.parseDouble(words[at + 1]), Double.parseDouble(words[at + 2]));
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name);
        }
        return player;
    }

    /** A player's name, {@code console}, or {@code @X,Y,Z} for the command block there in world {@code world}. */
    private static CommandSender sender(Server server, String name) {
        if (name.equals("console")) {
            return server.getConsoleSender();
        }
        if (name.startsWith("@")) {
            String[] xyz = name.substring(1).split(",");
            return new BlockCommandSender(server, server.getWorld("world").getBlockAt(
                    Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])));
        }
        return player(server, name);
    }
}
