package vai.berlioz.network;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

import vai.berlioz.ambient.AmbientZone;
import vai.berlioz.ambient.AmbientZoneStore;

/**
 * Berlioz's {@code berlioz:main} plumbing: {@link #init(JavaPlugin)} claims the channel and sets up
 * the {@link BroadcastManager} for server-attributed playback, while {@link #registerReceiver}
 * lets other code add packet handlers on top.
 */
public final class BerliozNetwork {

    /** Permission for using the playlist + broadcast features. */
    public static final String PLAYLIST_PERMISSION = "berlioz.playlist";
    /** Permission for building and editing ambient zones. */
    public static final String AMBIENT_PERMISSION = "berlioz.ambient";
    /** Permission for the {@code /berlioz} command. */
    public static final String COMMAND_PERMISSION = "berlioz.command";

    /** Maximum cache-push radius, bounding the server work one client can trigger. */
    private static final int MAX_CACHE_RADIUS = 256;

    /** Default range for a client's nearby-zone list request; MAX_LIST_RADIUS is its upper bound. */
    private static final int NEARBY_RADIUS = 300;
    private static final int MAX_LIST_RADIUS = 512;
    /** Sanity cap on the number of URLs accepted for one zone save. */
    private static final int MAX_ZONE_URLS = 256;

    /** A handler for one incoming packet type; runs on the server main thread. */
    public interface Handler {
        void handle(Player player, byte[] body);
    }

    /**
     * Keyed by the packet type byte; a second registration for the same type replaces the first.
     */
    private static final Map<Byte, Handler> HANDLERS = new HashMap<>();
    private static BroadcastManager broadcasts;
    private static AmbientZoneStore ambientZones;
    private static JavaPlugin plugin;

    private BerliozNetwork() {}

    /** Registers the channel, the built-in handlers and the {@link BroadcastManager}. */
    public static void init(@NonNull JavaPlugin owner) {
        plugin = owner;
        Messenger messenger = owner.getServer().getMessenger();
        // Outgoing registration is required before send() can call sendPluginMessage on this
        // channel.
        messenger.registerOutgoingPluginChannel(owner, BerliozChannel.KEY);
        messenger.registerIncomingPluginChannel(owner, BerliozChannel.KEY, new Listener());

        ambientZones = new AmbientZoneStore(owner);

        // Negative config values clamp to 0; the default of 3 seconds gives 3000 ms.
        long graceMillis = Math.max(0, owner.getConfig().getLong("ambient-grace-seconds", 3)) * 1000L;
        broadcasts = new BroadcastManager(owner, ambientZones, graceMillis);
        broadcasts.start();

        // HELLO=1 → HELLO_ACK=2 + PERMISSION=6.
        registerReceiver((byte) 1, (player, body) -> {
            String version = new String(body, StandardCharsets.UTF_8);
            owner.getLogger().info("Berlioz client " + version + " connected for " + player.getName());
            send(player, (byte) 2,
                    owner.getPluginMeta().getVersion().getBytes(StandardCharsets.UTF_8));
            sendPermission(player);
        });

        // CACHE=7 → CACHE_ALL=8: relay a cache request to players near the requester (and
        // exclude the requester).
        registerReceiver((byte) 7, (player, body) -> relayToNearby(player, body, (byte) 8, "cache"));

        // PLAYLIST=9 {radius(4, BE), url} — start a server broadcast at the player's location.
        registerReceiver((byte) 9, (player, body) -> {
            // Fewer than 4 bytes can't hold the radius int; an empty URL after it is ignored
            // below.
            if (!player.hasPermission(PLAYLIST_PERMISSION) || body.length < 4) {
                return;
            }
            var buf = ByteBuffer.wrap(body);
            int radius = buf.getInt();
            byte[] urlBytes = new byte[buf.remaining()];
            buf.get(urlBytes);
            String url = new String(urlBytes, StandardCharsets.UTF_8);
            if (!url.isEmpty()) {
                broadcasts.startBroadcast(player, radius, url);
            }
        });

        // PAUSE_PLAYLIST=11, RESUME_PLAYLIST=12, STOP_PLAYLIST=13, SEEK_PLAYLIST=14 {float(4, BE)}.
        registerReceiver((byte) 11, (player, body) -> {
            if (player.hasPermission(PLAYLIST_PERMISSION)) {
                broadcasts.pauseBroadcast(player);
            }
        });
        registerReceiver((byte) 12, (player, body) -> {
            if (player.hasPermission(PLAYLIST_PERMISSION)) {
                broadcasts.resumeBroadcast(player);
            }
        });
        registerReceiver((byte) 13, (player, body) -> broadcasts.stopBroadcast(player));
        registerReceiver((byte) 14, (player, body) -> {
            if (player.hasPermission(PLAYLIST_PERMISSION) && body.length >= 4) {
                broadcasts.seekBroadcast(player, ByteBuffer.wrap(body).getFloat());
            }
        });

        // ZONE_LIST_REQUEST=18 {radius(4, BE)} → ZONE_LIST=19; ZONE_SAVE=20; ZONE_DELETE=21;
        // PLAYBACK_FAILED=23 asks the broadcast manager for the next track.
        registerReceiver((byte) 18, BerliozNetwork::handleZoneListRequest);
        registerReceiver((byte) 20, BerliozNetwork::handleZoneSave);
        registerReceiver((byte) 21, BerliozNetwork::handleZoneDelete);
        registerReceiver((byte) 23, (player, body) -> broadcasts.askNext(player));
    }

    /** Tells {@code player} which Berlioz features they're allowed to use on this server. */
    private static void sendPermission(Player player) {
        // Two flag bytes, playlist first and ambient second, each 1 or 0.
        send(player, (byte) 6, new byte[] {
                (byte) (player.hasPermission(PLAYLIST_PERMISSION) ? 1 : 0),
                (byte) (player.hasPermission(AMBIENT_PERMISSION) ? 1 : 0)
        });
    }

    /**
     * Delivers a requester-initiated push ({@code body} = {@code radius(4, BE) + url}) as
     * {@code orderType} to every player near the requester, excluding the requester.
     * Server-attributed playback is {@link #startServerBroadcast}.
     * Permission-gated like {@code PLAYLIST}.
     */
    private static void relayToNearby(Player sender, byte[] body, byte orderType, String label) {
        if (!sender.hasPermission(PLAYLIST_PERMISSION)) {
            plugin.getLogger().info("Denied " + label + " request from " + sender.getName() + " (no permission)");
            return;
        }
        if (body.length < 4) {
            return;
        }
        var buf = ByteBuffer.wrap(body);
        // A client-sent radius of 1000 becomes 256, and 0 or a negative value becomes 1.
        int radius = Math.max(1, Math.min(buf.getInt(), MAX_CACHE_RADIUS));
        byte[] urlBytes = new byte[buf.remaining()];
        buf.get(urlBytes);
        String url = new String(urlBytes, StandardCharsets.UTF_8);
        if (url.isEmpty()) {
            return;
        }

        Location origin = sender.getLocation();
        // Comparing squared distances avoids a square root; radius 256 gives 65536.0.
        double maxDistanceSq = (double) radius * radius;
        int sent = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Bukkit's distanceSquared throws for locations in different worlds, so other worlds
            // are skipped first.
            if (p.equals(sender) || !p.getWorld().equals(sender.getWorld())) {
                continue;
            }
            if (p.getLocation().distanceSquared(origin) <= maxDistanceSq) {
                // Only the URL bytes are relayed; the radius is not forwarded.
                send(p, orderType, urlBytes);
                sent++;
            }
        }
        plugin.getLogger().info(sender.getName() + " asked " + sent + " nearby player(s) to " + label + " " + url);
    }

    /** Starts a server-attributed broadcast at {@code origin} — see {@link BroadcastManager}. */
    public static void startServerBroadcast(Location origin, int radius, String url, boolean commandBlock) {
        broadcasts.startServerBroadcast(origin, radius, url, commandBlock);
    }

    /** Stops the nearest server-attributed broadcast to {@code near}. */
    public static void stopServerBroadcast(Location near) {
        broadcasts.stopServerBroadcast(near);
    }

    /**
     * Tells players within {@code radius} of {@code origin} to pre-download {@code url} without
     * playing it — the server-command counterpart of a cache push with no client as originator.
     * Shares the relayed cache push's radius clamp and bare {@code url} wire format.
     */
    public static void broadcastCache(Location origin, int radius, String url) {
        // A null world would make the distance check below throw.
        if (origin.getWorld() == null || url.isEmpty()) {
            return;
        }
        int r = Math.max(1, Math.min(radius, MAX_CACHE_RADIUS));
        double maxDistanceSq = (double) r * r;
        byte[] urlBytes = url.getBytes(StandardCharsets.UTF_8);
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The world test short-circuits before distanceSquared, which would throw across
            // worlds.
            if (p.getWorld().equals(origin.getWorld()) && p.getLocation().distanceSquared(origin) <= maxDistanceSq) {
                send(p, (byte) 8, urlBytes);
            }
        }
    }

    /** Replies to {@code player}'s nearby-zone request (body: {@code radius(4, BE)}). */
    private static void handleZoneListRequest(Player player, byte[] body) {
        if (!player.hasPermission(AMBIENT_PERMISSION)) {
            return;
        }
        // A body too short for an int falls back to 300, then sendZoneList clamps to 1..512.
        int radius = body.length >= 4 ? ByteBuffer.wrap(body).getInt() : NEARBY_RADIUS;
        sendZoneList(player, radius);
    }

    /** Sends all zones within {@code radius} of {@code player}. */
    private static void sendZoneList(Player player, int radius) {
        int r = Math.max(1, Math.min(radius, MAX_LIST_RADIUS));
        List<AmbientZone> nearby = ambientZones.nearby(player.getLocation(), r);

        var baos = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(baos)) {
            // Count prefix first; each zone then follows in writeZone's field order, which the
            // reader must match.
            out.writeInt(nearby.size());
            for (AmbientZone z : nearby) {
                writeZone(out, z);
            }
        } catch (IOException e) {
            // writeUTF throws once a string encodes to more than 65535 bytes, and then no list is
            // sent.
            return;
        }
        send(player, (byte) 19, baos.toByteArray());
    }

    /** Encodes one zone into the ZONE_LIST stream. */
    private static void writeZone(DataOutputStream out, AmbientZone z) throws IOException {
        // The UUID is sent as two longs, most significant first, 16 bytes in all.
        out.writeLong(z.id().getMostSignificantBits());
        out.writeLong(z.id().getLeastSignificantBits());
        out.writeUTF(z.name());
        out.writeInt(z.x1());
        out.writeInt(z.y1());
        out.writeInt(z.z1());
        out.writeInt(z.x2());
        out.writeInt(z.y2());
        out.writeInt(z.z2());
        List<String> urls = z.urls();
        out.writeInt(urls.size());
        for (String u : urls) {
            out.writeUTF(u);
        }
    }

    /**
     * Saves a zone from the client's editor. `id` (hasId byte + 128 bits when present) identifies
     * an existing zone for an in-place edit, or is fresh for a new zone. The zone's world is taken
     * from that existing zone on an edit or from the player's world on creation.
     * Replies with a fresh nearby list from the player's location.
     */
    private static void handleZoneSave(Player player, byte[] body) {
        if (!player.hasPermission(AMBIENT_PERMISSION)) {
            return;
        }
        try (var in = new DataInputStream(new ByteArrayInputStream(body))) {
            boolean hasId = in.readBoolean();
            // With no id a random UUID creates a new zone; a supplied id not found in the store
            // still creates a zone under that id.
            UUID id = hasId ? new UUID(in.readLong(), in.readLong()) : UUID.randomUUID();
            String name = in.readUTF();
            int x1 = in.readInt(), y1 = in.readInt(), z1 = in.readInt();
            int x2 = in.readInt(), y2 = in.readInt(), z2 = in.readInt();
            // Capped at 256; a negative count reads no URLs, and any URLs past the cap stay
            // unread.
            int count = Math.min(in.readInt(), MAX_ZONE_URLS);
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                urls.add(in.readUTF());
            }

            // On an edit the zone keeps its stored world even if the player is in another one.
            AmbientZone existing = hasId ? ambientZones.get(id) : null;
            UUID worldId = existing != null ? existing.world() : player.getWorld().getUID();
            ambientZones.put(new AmbientZone(id, name, worldId, x1, y1, z1, x2, y2, z2, urls));
        } catch (IOException e) {
            plugin.getLogger().warning("Malformed ZONE_SAVE from " + player.getName());
            return;
        }
        sendZoneList(player, NEARBY_RADIUS);
    }

    /** Deletes a zone (body: {@code uuidMost(8, BE), uuidLeast(8, BE)}) and replies with a fresh list. */
    private static void handleZoneDelete(Player player, byte[] body) {
        // Two longs need exactly 16 bytes; any extra bytes are ignored.
        if (!player.hasPermission(AMBIENT_PERMISSION) || body.length < 16) {
            return;
        }
        var buf = ByteBuffer.wrap(body);
        ambientZones.remove(new UUID(buf.getLong(), buf.getLong()));
        sendZoneList(player, NEARBY_RADIUS);
    }

    /** Claims a packet type so the given handler runs when a client sends it. */
    public static void registerReceiver(byte type, Handler handler) {
        HANDLERS.put(type, handler);
    }

    /** Sends one packet: the type id byte followed by {@code body}. A no-op if the client isn't listening. */
    public static void send(Player target, byte type, byte[] body) {
        // Sending before init would have no plugin to send as.
        if (plugin == null) {
            throw new IllegalStateException("BerliozNetwork.init(plugin) was never called");
        }
        // Clients without the Berlioz mod never register the channel, so they are skipped
        // silently.
        if (!target.getListeningPluginChannels().contains(BerliozChannel.KEY)) {
            return;
        }
        // Frame is the type byte plus the body, so type 19 with a 10-byte body makes 11 bytes.
        byte[] data = new byte[1 + body.length];
        data[0] = type;
        System.arraycopy(body, 0, data, 1, body.length);
        target.sendPluginMessage(plugin, BerliozChannel.KEY, data);
    }

    private static final class Listener implements PluginMessageListener {
        @Override
        public void onPluginMessageReceived(String channel, Player player, byte[] message) {
            if (!BerliozChannel.KEY.equals(channel)) {
                return;
            }
            if (message.length == 0) {
                plugin.getLogger().log(Level.WARNING, "Empty Berlioz packet from " + player.getName());
                return;
            }

            byte type = message[0];
            // Strips the type byte; a one-byte message yields an empty body, which each handler
            // must tolerate.
            byte[] body = new byte[message.length - 1];
            System.arraycopy(message, 1, body, 0, body.length);

            Handler handler = HANDLERS.get(type);
            if (handler == null) {
                plugin.getLogger().log(Level.WARNING,
                        "No handler for Berlioz message type " + type + " from " + player.getName());
                return;
            }
            // Handlers are deferred to the main thread via the scheduler, so they run on a later
            // tick, not inside this callback.
            Bukkit.getScheduler().runTask(plugin, () -> handler.handle(player, body));
        }
    }
}
