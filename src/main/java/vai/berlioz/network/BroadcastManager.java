package vai.berlioz.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import vai.berlioz.ambient.AmbientZone;
import vai.berlioz.ambient.AmbientZoneStore;

/**
 * Decides who hears what, and tells each Berlioz-equipped client when to start,
 * stop and reposition. State is keyed by the player's UUID.
 *
 * Sources
 * - Server-managed broadcasts (placed at a fixed origin, e.g. by command
 *   blocks): win over everything else when they cover the listener.
 * - Live DJ broadcasts: the nearest DJ whose radius covers the listener wins.
 *   Players without Berlioz get a clickable chat link instead of audio.
 * - Ambient zones: played to Berlioz players when no broadcast covers them;
 *   the next URL of the zone is played when the client asks for the next track.
 * - Grace: after leaving a DJ or server broadcast the track is stopped and
 *   ambient is held back for graceMillis.
 *
 * Permissions berlioz.playlist and berlioz.ambient are pushed to Berlioz
 * players via packet 0x06 whenever they change.
 *
 * String URLs are sent as raw UTF-8 tails (no internal length prefixes);
 * the preceding fixed-size fields determine where they start.
 */
public final class BroadcastManager implements Listener {
    private static final int TICK_PERIOD = 10;
    private static final int MAX_RADIUS = 256;
    private static final byte[] EMPTY = new byte[0];

    private static final byte KIND_DJ = 0, KIND_AMBIENT = 1, KIND_SERVER = 2;
    private static final int MAX_RESYNCS_PER_TRACK = 3;

    // how close (blocks) to an out-of-range broadcast a player must be before
    // its client starts buffering the track ahead of time (0x08).
    private static final int APPROACH_MARGIN = 20;

    // minimum time between two server-loop re-sends to the same listener
    private static final long MIN_SERVER_LOOP_MS = 5000L;

    // server-managed broadcasts older than this are dropped
    private static final long SERVER_SOURCE_MAX_AGE_MS = 8 * 60 * 60 * 1000L;

    // how often (ticks) expired or broken server control points are swept
    private static final int PRUNE_EVERY_TICKS = 20;

    private final JavaPlugin plugin;
    private final AmbientZoneStore zones;
    private final long graceMillis;

    /**
     * Either a DJ broadcast (keyed by the broadcaster's player UUID) or a
     * server-managed broadcast (keyed by a stable UUID derived from its
     * origin). Server-managed sources carry an {@code origin} location and
     * are typically driven from command blocks / functions rather than from
     * a live broadcaster. {@link #heard} identifies both kinds by
     * {@link #ownerId}.
     */
    private static final class Source {
        /** identity key in {@link #heard}; the DJ's player UUID, or a
         *  deterministic UUID derived from {@link #origin} for server sources. */
        private UUID ownerId;
        private Location origin;            // null for DJ sources; non-null for server sources
        private boolean server;             // true for command-block / function-managed sources
        private boolean commandBlock;       // server source created by a command block; pruned when the block is gone
        private long createdMillis;         // wall-clock start; used to age out abandoned server sources
        private String url;
        private int radius;
        private boolean paused;
        private double baseOffset;
        private long startMillis;           // wall-clock millis at (re)start or resume

        /**
         * Paused sources report their frozen base offset. Running ones add the elapsed wall-clock
         * seconds, e.g. base 12 s started 3500 ms ago gives 15.5 s.
         */
        private double offset(long now) {
            return paused ? baseOffset : baseOffset + (now - startMillis) / 1000.0;
        }
    }

    /** what a given listener last heard. */
    private static final class Heard {
        private UUID source;     // DJ broadcaster UUID, server source id or ambient zone id
        private String url;
        private boolean isPaused;
        private boolean isAmbient;
        private boolean isServer;
        private int ambientIndex;
        /** times this DJ track has been re-issued to this listener at the
         *  source's position because their client stalled. capped so a
         *  persistent network failure can't loop forever. */
        private int resyncs;

    }

    private final Map<UUID, Source> sources = new HashMap<>();
    private final Map<UUID, Heard> heard = new HashMap<>();
    /** players with no source in range that are still inside their grace
     *  window (epoch millis at which the hold lapses). entered when a DJ or
     *  server track is dropped, re-checked each tick until the window lapses. */
    private final Map<UUID, Long> graceUntil = new HashMap<>();
    private final Map<UUID, Integer> permSent = new HashMap<>();
    /** last URL pre-buffered (0x08) per player, so a player is not re-warned
     *  every tick while standing still in the same approach window. */
    private final Map<UUID, String> approachCached = new HashMap<>();
    /** last chat-notified URL per player, to avoid spamming the chat line
     *  every tick while a non-Berlioz player stays inside a source. */
    private final Map<UUID, String> chatNotified = new HashMap<>();
    /** per-listener wall-clock of the last server-loop send (0x0A KIND_SERVER).
     *  See {@link #MIN_SERVER_LOOP_MS}. */
    private final Map<UUID, Long> lastServerLoop = new HashMap<>();

    /** server-managed broadcasts, keyed by origin string (so re-tagging from
     *  the same fixture is idempotent). These are independent of any DJ
     *  broadcaster and are removed when they age out or their command block
     *  is gone. */
    private final Map<String, Source> serverSources = new HashMap<>();

    /** ticks since the last sweep for expired / broken control points. */
    private int pruneCounter = 0;

    BroadcastManager(JavaPlugin plugin, AmbientZoneStore zones, long graceMillis) {
        this.plugin = plugin;
        this.zones = zones;
        this.graceMillis = graceMillis;
    }

    void start() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Ticks run on the main server thread every 10 server ticks, after an initial 10-tick
        // delay.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, TICK_PERIOD, TICK_PERIOD);
    }

    void startBroadcast(Player owner, int radius, String url) {
        Source s = new Source();
        s.ownerId = owner.getUniqueId();
        s.url = url;
        // Radius is clamped to [1, MAX_RADIUS], e.g. 0 becomes 1 and 1000 becomes 256.
        s.radius = Math.max(1, Math.min(radius, MAX_RADIUS));
        s.paused = false;
        s.baseOffset = 0;
        s.startMillis = System.currentTimeMillis();
        sources.put(s.ownerId, s);
        // Targeted invalidation: drop non-ambient heard entries of this owner
        // so the next tick re-sends the new URL.
        heard.values().removeIf(h -> s.ownerId.equals(h.source) && !h.isAmbient);
    }

    void pauseBroadcast(Player owner) {
        Source s = sources.get(owner.getUniqueId());
        if (s == null || s.paused) return;
        // The offset must be captured before paused is set, because offset() reads paused. In the
        // reverse order the time played since the last start would be lost.
        s.baseOffset = s.offset(System.currentTimeMillis());
        s.paused = true;
    }

    void resumeBroadcast(Player owner) {
        Source s = sources.get(owner.getUniqueId());
        if (s == null || !s.paused) return;
        // Restarting the clock here keeps the paused interval out of offset(). The base offset
        // saved at pause is where playback resumes.
        s.startMillis = System.currentTimeMillis();
        s.paused = false;
    }

    void stopBroadcast(Player owner) {
        sources.remove(owner.getUniqueId());
        // listeners are sent a stop on the next tick once no source covers them
    }

    /** start (or restart) a server-managed broadcast at {@code origin}. a
     *  pre-existing entry at the same origin is replaced, unless a command
     *  block re-fires the track it already plays: that one keeps its position
     *  and only takes the new radius. holders inside the
     *  radius start receiving the play order on the next tick; those who
     *  drift out without another source take the normal ambient silence path. */
    public void startServerBroadcast(Location origin, int radius, String url,
                                     boolean commandBlock) {
        String key = serverKey(origin);
        Source running = serverSources.get(key);
        // A repeating command block re-fires with the same URL every time it runs. Rebuilding the
        // source would reset its start time and restart the track for everyone, so only the radius
        // is updated.
        if (commandBlock && running != null && running.url.equals(url)) {
            running.radius = Math.max(1, Math.min(radius, MAX_RADIUS));
            return;
        }
        Source s = new Source();
        // stable identity for {@link #heard} so the same listener doesn't get
        // resent the track if the command re-fires every tick.
        s.ownerId = serverOwnerId(key);
        s.origin = origin.clone();
        s.server = true;
        s.commandBlock = commandBlock;
        s.createdMillis = System.currentTimeMillis();
        s.url = url;
        s.radius = Math.max(1, Math.min(radius, MAX_RADIUS));
        s.paused = false;
        s.baseOffset = 0;
        s.startMillis = System.currentTimeMillis();
        serverSources.put(key, s);
        // drop existing heard entries for this server source id so the next
        // tick re-sends the play order; the URL may have changed.
        heard.entrySet().removeIf(e -> {
            if (e.getValue().isServer && s.ownerId.equals(e.getValue().source)) {
                lastServerLoop.remove(e.getKey());
                return true;
            }
            return false;
        });
    }

    /** stop the server-managed broadcast whose radius covers {@code near},
     *  picking the one whose origin is closest. */
    public void stopServerBroadcast(Location near) {
        String bestKey = null;
        double bestSq = Double.MAX_VALUE;
        for (Map.Entry<String, Source> e : serverSources.entrySet()) {
            Source s = e.getValue();
            Location o = s.origin;
            // Sources or targets without a world are skipped, so distanceSquared is only called on
            // locations in the same world.
            if (o.getWorld() == null || near.getWorld() == null
                    || !o.getWorld().equals(near.getWorld())) continue;
            double distSq = o.distanceSquared(near);
            if (distSq > (double) s.radius * s.radius) continue;
            if (distSq < bestSq) { bestSq = distSq; bestKey = e.getKey(); }
        }
        // When no radius covers near, nothing is stopped. Former listeners get a stop on the next
        // tick, once no source covers them.
        if (bestKey != null) serverSources.remove(bestKey);
    }

    /**
     * Drop server-managed broadcasts whose control point is gone: any broadcast
     * older than a maximum age is removed, and a command-block broadcast whose
     * block is no longer a command block (it was broken) is removed right away
     * rather than waiting for that timeout. Runs once per
     * {@link #PRUNE_EVERY_TICKS}, and {@link #commandBlockGone} only inspects a
     * chunk that is already loaded, so it never forces a chunk to load.
     */
    private void pruneServerSources(long now) {
        serverSources.values().removeIf(s -> shouldRemoveServer(s, now));
    }

    private static boolean shouldRemoveServer(Source s, long now) {
        if (now - s.createdMillis > SERVER_SOURCE_MAX_AGE_MS) return true;
        return s.commandBlock && commandBlockGone(s.origin);
    }

    /**
     * True only when the chunk holding {@code origin} is already loaded and the
     * control-point block there is no longer a command block. An unloaded chunk
     * is left alone (the source ages out instead), so no chunk is force-loaded.
     */
    private static boolean commandBlockGone(Location origin) {
        World world = origin.getWorld();
        if (world == null) return false;
        // Shifting right by 4 turns block coordinates into chunk coordinates, since chunks are 16
        // blocks wide. The arithmetic shift floors negatives, e.g. block x -1 is in chunk -1 and x
        // 31 is in chunk 1.
        if (!world.isChunkLoaded(origin.getBlockX() >> 4, origin.getBlockZ() >> 4)) {
            return false;
        }
        Material type = origin.getBlock().getType();
        return type != Material.COMMAND_BLOCK
                && type != Material.CHAIN_COMMAND_BLOCK
                && type != Material.REPEATING_COMMAND_BLOCK;
    }

    /** stable lookup key for a server broadcast: world UUID + block coordinates.
     *  using block-coords ensures the same command block re-fired every tick
     *  hits the same entry. */
    private static String serverKey(Location loc) {
        UUID world = loc.getWorld() != null ? loc.getWorld().getUID()
                : new UUID(0L, 0L);
        // Block coordinates are used, so any two positions inside the same block share one key,
        // e.g. "<world uid>:10,64,-3".
        return world + ":" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    /** deterministic pseudo-UUID for a server-managed source so it can hit
     *  the same {@link #heard} identity key as a DJ UUID without colliding. */
    private static UUID serverOwnerId(String key) {
        // The same key always yields the same name-based UUID. The prefix keeps these ids apart
        // from UUIDs derived from the bare key text.
        return UUID.nameUUIDFromBytes(("berlioz-server:" + key).getBytes(StandardCharsets.UTF_8));
    }

    void seekBroadcast(Player owner, float offsetSeconds) {
        Source s = sources.get(owner.getUniqueId());
        if (s == null) return;
        // Negative seek targets are clamped to 0.
        s.baseOffset = Math.max(0, offsetSeconds);
        s.startMillis = System.currentTimeMillis();
        // force resend with the new offset; targeted invalidation by source so a
        // seek doesn't destroy unrelated DJ state on other listeners
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Heard> e : heard.entrySet()) {
            Heard h = e.getValue();
            if (!h.isAmbient && s.ownerId.equals(h.source)) {
                Player listener = Bukkit.getPlayer(e.getKey());
                // The resync budget is reset because the seek starts a new position for the
                // listener. Offline listeners are skipped, and their heard entry is kept.
                if (listener != null) { h.resyncs = 0; sendPlayOrder(listener, s, now); }
            }
        }
    }

    /**
     * Handle "Ask Next": the client's current track just ended and it is asking
     * what to play. A server-broadcast listener gets the track looped, a DJ
     * listener is re-synced to the DJ's position, and an ambient listener gets
     * the zone's next URL. Nothing happens when nothing was playing.
     */
    public void askNext(Player player) {
        UUID id = player.getUniqueId();
        Heard last = heard.get(id);
        if (last == null) return; // a stale request with nothing playing to advance
        // This check must stay ahead of the isAmbient test. Server entries also have isAmbient
        // false, so in the other order they would be treated as DJ listeners.
        if (last.isServer) { loopServer(player, last); return; }
        if (!last.isAmbient) { resyncDjListener(player, last); return; }

        // ambient: advance the zone's track for THIS listener. bail quietly if they
        // have walked out of the zone or it was removed since; the regular tick()
        // reconciliation takes over (grace, re-pick, or silence).
        AmbientZone zone = zones.get(last.source);
        if (zone == null || zone.urls().isEmpty() || !zone.contains(player.getLocation())) return;
        // The index may run past the end; sendAmbient wraps it, e.g. 3 URLs with last index 2
        // plays index 0.
        sendAmbient(player, zone, last.ambientIndex + 1);
    }

    /**
     * Re-issue a DJ broadcast to ONE listener (targeted, not a broadcast) when
     * that listener's track ended. The resent order carries the host's current
     * live position, so the listener catches up to where the host actually is.
     * Only a listener still inside the host's radius is re-synced, and the
     * number of re-issues per track is capped.
     */
    private void resyncDjListener(Player listener, Heard last) {
        // Once the cap is reached, this listener is not re-synced again until a new play order
        // replaces its heard entry, or a seek resets the count.
        if (last.resyncs >= MAX_RESYNCS_PER_TRACK) return;
        Source dj = sources.get(last.source);
        // A paused DJ is not re-synced; the listener stays silent until the resume packet.
        if (dj == null || dj.paused) return;
        Player owner = Bukkit.getPlayer(dj.ownerId);
        if (owner == null || !owner.getWorld().equals(listener.getWorld())) return;
        double distSq = owner.getLocation().distanceSquared(listener.getLocation());
        if (distSq > (double) dj.radius * dj.radius) return;
        // The count is taken before sending, so every re-issue uses up one of the
        // MAX_RESYNCS_PER_TRACK attempts.
        last.resyncs++;
        sendPlayOrder(listener, dj, System.currentTimeMillis());
    }

    /** server-managed loop: re-send the recorded play order to the listener so
     *  their client plays the track a second time. gated by the source still
     *  being within the listener's range and by a per-listener rate limit so a
     *  misbehaving client can't spam the server. */
    private void loopServer(Player listener, Heard last) {
        Source s = serverSourceById(last.source);
        // A URL mismatch means the origin was re-tagged with another track. The next tick sends
        // that track as a fresh play order instead.
        if (s == null || !s.url.equals(last.url)) return;
        if (!covers(s, listener)) return;
        long now = System.currentTimeMillis();
        Long prev = lastServerLoop.get(listener.getUniqueId());
        if (prev != null && now - prev < MIN_SERVER_LOOP_MS) return;
        // The timestamp is stored before sending. Loop requests at 0 ms and 4000 ms therefore
        // result in only the first being honoured.
        lastServerLoop.put(listener.getUniqueId(), now);
        // restart from offset 0; server controls aren't paused, so the source's
        // base offset isn't consulted.
        sendPlayOrder(listener, s.url, 0f, false, KIND_SERVER);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // A quitting player's own DJ broadcast ends with them; their listeners are stopped on the
        // next tick.
        sources.remove(id);
        heard.remove(id);
        graceUntil.remove(id);
        permSent.remove(id);
        approachCached.remove(id);
        chatNotified.remove(id);
        lastServerLoop.remove(id);
    }

    private void tick() {
        long now = System.currentTimeMillis();

        // The tick runs every TICK_PERIOD (10) server ticks, so the sweep runs every 200 server
        // ticks, which is about 10 s at 20 TPS.
        if (++pruneCounter >= PRUNE_EVERY_TICKS) {
            pruneCounter = 0;
            pruneServerSources(now);
        }

        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            boolean hasMod = hasBerlioz(p);
            // Permission packets go only to clients listening on the Berlioz channel.
            if (hasMod) refreshPermission(p, id);

            // a server-managed broadcast covering the listener always wins over
            // a DJ broadcast.
            Source serverSrc = findServerSource(p);
            Source active = serverSrc != null ? serverSrc : nearestSource(p);
            if (active != null) {
                graceUntil.remove(id);
                // Entering range ends any grace hold, and clears the pre-buffer record so a later
                // approach warns again.
                approachCached.remove(id);
                if (!hasMod) {
                    notifyChatLink(p, id, active.url);
                    // Players without Berlioz get no heard entry, so leaving range sends them no
                    // stop packet.
                    continue;
                }
                if (active.server) serveServer(p, id, active, now);
                else serveDj(p, id, active, now);
                continue;
            }
            // Clearing this lets a re-entry into the same broadcast post the chat link again.
            chatNotified.remove(id);
            if (hasMod) {
                serveAmbientOrSilence(p, id, now);
                // nothing plays here, but if this player is walking toward an
                // out-of-range broadcast, have their client start buffering the
                // track now so it plays instantly once they arrive.
                precacheApproaching(p, id);
            }
        }
    }

    private void serveDj(Player p, UUID id, Source dj, long now) {
        Heard last = heard.get(id);
        // For the same DJ and URL only the pause state is reconciled (0x10 pause, 0x11 resume). No
        // play order is re-sent, so the client's position is not reset every tick.
        if (last != null && !last.isAmbient && !last.isServer
                && last.source.equals(dj.ownerId) && last.url.equals(dj.url)) {
            if (last.isPaused != dj.paused) {
                BerliozNetwork.send(p, dj.paused ? (byte) 0x10 : (byte) 0x11, EMPTY);
                last.isPaused = dj.paused;
            }
        } else {
            sendPlayOrder(p, dj, now);
            Heard h = new Heard();
            h.source = dj.ownerId;
            h.url = dj.url;
            h.isPaused = dj.paused;
            h.isAmbient = false;
            h.isServer = false;
            heard.put(id, h);
        }
    }

    private void serveServer(Player p, UUID id, Source src, long now) {
        Heard last = heard.get(id);
        // Pause and resume act only on DJ sources, so an already-heard server track needs no
        // further packets.
        if (last != null && last.isServer && last.source.equals(src.ownerId)
                && last.url.equals(src.url)) return;
        sendPlayOrder(p, src, now);
        Heard h = new Heard();
        h.source = src.ownerId;
        h.url = src.url;
        h.isServer = true;
        heard.put(id, h);
    }

    private void serveAmbientOrSilence(Player p, UUID id, long now) {
        Heard last = heard.get(id);

        // A non-ambient entry here means a DJ or server track was playing last tick. Removing the
        // entry makes the stop packet go out only once.
        if (last != null && !last.isAmbient) {
            // just left a DJ broadcast (or a server broadcast): stop the track
            // and hold off ambient until the grace window lapses.
            BerliozNetwork.send(p, (byte) 0x0F, EMPTY);
            heard.remove(id);
            graceUntil.put(id, now + graceMillis);
            return;
        }

        Long until = graceUntil.get(id);
        if (until != null) {
            // During grace nothing starts, even inside an ambient zone.
            if (now < until) return;
            graceUntil.remove(id);
        }

        AmbientZone zone = zones.zoneAt(p.getLocation());
        if (zone != null && !zone.urls().isEmpty()) {
            // The same zone keeps its current track. Entering a different zone starts that zone at
            // index 0.
            if (last != null && last.isAmbient && zone.id().equals(last.source)) return;
            sendAmbient(p, zone, 0);
            return;
        }

        // The listener has left every zone with no grace pending, so stop whatever ambient track
        // was playing.
        if (last != null) {
            BerliozNetwork.send(p, (byte) 0x0F, EMPTY);
            heard.remove(id);
        }
    }

    // -------- permission push --------

    private void refreshPermission(Player p, UUID id) {
        boolean playlist = p.hasPermission(BerliozNetwork.PLAYLIST_PERMISSION);
        boolean ambient = p.hasPermission(BerliozNetwork.AMBIENT_PERMISSION);
        // The state is packed as a bitmask for change detection (playlist 1, ambient 2, e.g. both
        // gives 3). The packet itself carries two separate flag bytes.
        int state = (playlist ? 1 : 0) | (ambient ? 2 : 0);
        Integer prev = permSent.get(id);
        if (prev != null && prev == state) return;
        BerliozNetwork.send(p, (byte) 0x06,
                new byte[] { (byte) (playlist ? 1 : 0), (byte) (ambient ? 1 : 0) });
        permSent.put(id, state);
    }

    // -------- selection --------

    private Source nearestSource(Player listener) {
        Location at = listener.getLocation();
        Source best = null;
        double bestSq = Double.MAX_VALUE;
        for (Source s : sources.values()) {
            Player owner = Bukkit.getPlayer(s.ownerId);
            if (owner == null || !owner.getWorld().equals(listener.getWorld())) continue;
            double distSq = owner.getLocation().distanceSquared(at);
            // Squared distances are compared to avoid sqrt, e.g. radius 30 covers distSq up to
            // 900.
            if (distSq > (double) s.radius * s.radius) continue;
            if (distSq < bestSq) { bestSq = distSq; best = s; }
        }
        return best;
    }

    /** finds the server-managed broadcast whose range covers the listener,
     *  with the smallest distance to its origin. mirrors {@link #nearestSource}
     *  but reads from {@link #serverSources} instead of {@link #sources}. */
    private Source findServerSource(Player listener) {
        Source best = null;
        double bestSq = Double.MAX_VALUE;
        for (Source s : serverSources.values()) {
            if (!covers(s, listener)) continue;
            // Server sources are measured from their fixed origin, not from a player.
            double distSq = s.origin.distanceSquared(listener.getLocation());
            if (distSq < bestSq) { bestSq = distSq; best = s; }
        }
        return best;
    }

    private static boolean covers(Source s, Player listener) {
        Location o = s.origin;
        if (o == null || o.getWorld() == null || !o.getWorld().equals(listener.getWorld())) return false;
        return o.distanceSquared(listener.getLocation()) <= (double) s.radius * s.radius;
    }

    /** resolves a server-managed broadcast id back to its Source; null when
     *  the broadcast has been removed. used by {@link #loopServer}. */
    private Source serverSourceById(UUID id) {
        for (Source s : serverSources.values()) {
            if (s.ownerId.equals(id)) return s;
        }
        return null;
    }

    private static boolean hasBerlioz(Player p) {
        return p.getListeningPluginChannels().contains(BerliozChannel.KEY);
    }

    /**
     * The nearest DJ broadcast a listener is walking toward but has not yet
     * entered (inside {@code radius + APPROACH_MARGIN} yet still outside the
     * radius). Used to warn a Berlioz-equipped client to start buffering the
     * track ahead of time. Distance is measured to the broadcaster's current
     * location. Server-managed sources are not pre-buffered.
     */
    private Source approachingSource(Player listener) {
        Location at = listener.getLocation();
        Source best = null;
        double bestSq = Double.MAX_VALUE;
        for (Source s : sources.values()) {
            Player owner = Bukkit.getPlayer(s.ownerId);
            if (owner == null || !owner.getWorld().equals(listener.getWorld())) continue;
            double distSq = owner.getLocation().distanceSquared(at);
            int band = s.radius + APPROACH_MARGIN;
            // in the approach band, not yet in range
            if (distSq > (double) s.radius * s.radius && distSq <= (double) band * band
                    && distSq < bestSq) { bestSq = distSq; best = s; }
        }
        return best;
    }

    /**
     * Pre-buffer: if {@code p} is walking toward an out-of-range broadcast,
     * have their client start fetching the track now so it plays instantly on
     * arrival. Sends at most once per (player, URL); re-arms when the player
     * leaves approach range so the next approach re-warms the cache. A no-op
     * entirely when nothing is in the approach band, so the common case costs
     * no packets.
     */
    private void precacheApproaching(Player p, UUID id) {
        Source s = approachingSource(p);
        // Leaving the band re-arms the warning, so the next approach re-sends 0x08.
        if (s == null) { approachCached.remove(id); return; }
        if (s.url.equals(approachCached.get(id))) return;
        BerliozNetwork.send(p, (byte) 0x08, s.url.getBytes(StandardCharsets.UTF_8));
        approachCached.put(id, s.url);
    }

    private void notifyChatLink(Player p, UUID id, String url) {
        // The URL is recorded before the http check, so a non-web URL is also checked only once
        // per entry.
        if (url.equals(chatNotified.get(id))) return;
        chatNotified.put(id, url);
        // a non-Berlioz player has no client to play audio, so we offer the
        // raw URL as a clickable chat link they can open in their browser.
        // only web URLs are offered; other IDs can't be opened in a browser,
        // so nothing is sent for them.
        if (!url.startsWith("http")) return;
        Component link = Component.text("Click here")
                .color(NamedTextColor.WHITE)
                .decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(HoverEvent.showText(Component.text(url)));
        p.sendMessage(Component.text("[♪ Music playing: ", NamedTextColor.AQUA)
                .append(link)
                .append(Component.text(" ♪]", NamedTextColor.AQUA)));
    }

    // -------- ambient dispatch --------

    private void sendAmbient(Player listener, AmbientZone zone, int index) {
        List<String> urls = zone.urls();
        // % is truncated in Java on negative operands; wrap into [0, size).
        int idx = ((index % urls.size()) + urls.size()) % urls.size();
        String url = urls.get(idx);
        sendPlayOrder(listener, url, 0f, false, KIND_AMBIENT);
        Heard h = new Heard();
        h.source = zone.id();
        h.url = url;
        h.isPaused = false;
        h.isAmbient = true;
        h.ambientIndex = idx;
        heard.put(listener.getUniqueId(), h);
    }

    // -------- packet builders --------

    private static void sendPlayOrder(Player listener, Source source, long now) {
        byte kind = source.server ? KIND_SERVER : KIND_DJ;
        sendPlayOrder(listener, source.url, (float) source.offset(now), source.paused, kind);
    }

    private static void sendPlayOrder(Player listener, String url, float offset,
            boolean paused, byte kind) {
        byte[] urlBytes = url.getBytes(StandardCharsets.UTF_8);
        // Payload layout: 4-byte big-endian float offset, 1 paused byte, 1 kind byte, then the URL
        // bytes to the end. A 20-byte URL gives 26 bytes.
        ByteBuffer buf = ByteBuffer.allocate(4 + 1 + 1 + urlBytes.length);
        buf.putFloat(offset);
        buf.put((byte) (paused ? 1 : 0));
        buf.put(kind);
        buf.put(urlBytes);
        BerliozNetwork.send(listener, (byte) 0x0A, buf.array());
    }
}
