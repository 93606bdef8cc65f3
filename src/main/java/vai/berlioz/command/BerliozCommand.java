/*
 * Handles /berlioz by checking the sender, dispatching on the first argument to play, stop or
 * cache, and passing a sender position to the static BerliozNetwork calls. Play and cache both
 * need a positive integer radius and a URL. All three subcommands need a sender that is a player
 * or command block. Every path answers the sender with a colored message and returns true, so
 * Bukkit never prints its own usage text.
 */
package vai.berlioz.command;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import vai.berlioz.network.BerliozNetwork;

/** {@code /berlioz play|stop|cache [radius] [url]} — server-attributed broadcasts and cache pushes. */
public final class BerliozCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before argument parsing, so a denied player gets no usage hint.
        if (!isAllowed(sender)) {
            reply(sender, "You don't have permission to use /berlioz.", NamedTextColor.RED);
            return true;
        }
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }
        // Locale.ROOT keeps lowercasing independent of the server locale, so "PLAY" matches "play"
        // everywhere.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "play" -> handlePlay(sender, args);
            case "stop" -> handleStop(sender);
            case "cache" -> handleCache(sender, args);
            default -> sendUsage(sender);
        }
        return true;
    }

    private void handleStop(CommandSender sender) {
        Location loc = locationOf(sender);
        if (loc == null) {
            reply(sender, "This must be run by a player or a command block.", NamedTextColor.RED);
            return;
        }
        // Takes no radius; which broadcast counts as nearest is decided by BerliozNetwork from
        // this location.
        BerliozNetwork.stopServerBroadcast(loc);
        reply(sender, "Stopped the nearest server broadcast.", NamedTextColor.AQUA);
    }

    private void handlePlay(CommandSender sender, String[] args) {
        // Arguments after the URL are ignored, so a URL cannot contain spaces.
        if (args.length < 3) {
            reply(sender, "Usage: /berlioz play <radius> <url>", NamedTextColor.RED);
            return;
        }
        // The radius is validated before the position, so a console sender with a bad radius sees
        // the radius error first.
        int radius = parseRadius(sender, args[1]);
        if (radius < 0) {
            return;
        }
        Location loc = locationOf(sender);
        if (loc == null) {
            reply(sender, "This must be run by a player or a command block.", NamedTextColor.RED);
            return;
        }
        String url = args[2];
        // The final flag tells BerliozNetwork whether a command block, rather than a player,
        // started the broadcast.
        BerliozNetwork.startServerBroadcast(loc, radius, url, sender instanceof BlockCommandSender);
        reply(sender, "Broadcasting (radius " + radius + "): " + url, NamedTextColor.AQUA);
    }

    private void handleCache(CommandSender sender, String[] args) {
        if (args.length < 3) {
            reply(sender, "Usage: /berlioz cache <radius> <url>", NamedTextColor.RED);
            return;
        }
        int radius = parseRadius(sender, args[1]);
        if (radius < 0) {
            return;
        }
        Location loc = locationOf(sender);
        if (loc == null) {
            reply(sender, "This must be run by a player or a command block.", NamedTextColor.RED);
            return;
        }
        BerliozNetwork.broadcastCache(loc, radius, args[2]);
        reply(sender, "Pre-caching (radius " + radius + "): " + args[2], NamedTextColor.AQUA);
    }

    /** @return the parsed radius, or {@code -1} (after messaging the sender) if invalid. */
    private int parseRadius(CommandSender sender, String arg) {
        try {
            // Values beyond int range such as "9999999999" throw NumberFormatException and get the
            // "must be a number" reply. Zero and negatives parse but are rejected below, which is
            // what lets -1 serve as the failure signal.
            int radius = Integer.parseInt(arg);
            if (radius > 0) {
                return radius;
            }
            reply(sender, "Radius must be a positive number.", NamedTextColor.RED);
            return -1;
        } catch (NumberFormatException e) {
            reply(sender, "Radius must be a number: " + arg, NamedTextColor.RED);
            return -1;
        }
    }

    /** Where a broadcast from {@code sender} should be centered, or {@code null} if it has no position. */
    private static Location locationOf(CommandSender sender) {
        if (sender instanceof Player player) {
            // A player broadcast centers on the player's exact position, while a command block
            // uses its block's location.
            return player.getLocation();
        }
        if (sender instanceof BlockCommandSender block) {
            return block.getBlock().getLocation();
        }
        return null;
    }

    /** Players need {@code berlioz.command}; all other senders are always allowed. */
    private static boolean isAllowed(CommandSender sender) {
        // Console and command blocks pass without any permission lookup.
        return !(sender instanceof Player) || sender.hasPermission(BerliozNetwork.COMMAND_PERMISSION);
    }

    private void sendUsage(CommandSender sender) {
        reply(sender, "Usage: /berlioz <play <radius> <url> | stop | cache <radius> <url>>", NamedTextColor.GRAY);
    }

    private static void reply(CommandSender sender, String message, NamedTextColor color) {
        sender.sendMessage(Component.text(message, color));
    }
}
