/*
 * Handles the /maanauth admin command. After one permission check it dispatches on the first
 * argument to reload config and messages, print live status, store or clear the auth location, or
 * look up, unlock or show history for a named player. Player lookups turn the name into a UUID and
 * query the DAO asynchronously. They then hop back to the server thread through the scheduler
 * before sending anything. Tab completion offers subcommands by prefix, then online player names.
 */
package com.quadavan.maanauth.command;

import com.quadavan.maanauth.MaanAuth;
import com.quadavan.maanauth.auth.AuthManager;
import com.quadavan.maanauth.config.ConfigManager;
import com.quadavan.maanauth.config.MessageManager;
import com.quadavan.maanauth.model.PlayerAccount;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for first-argument tab completion; dispatch in onCommand relies on its own switch
     * labels.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("reload", "status", "info", "unlock", "reset", "history", "setauthlocation", "clearauthlocation");

    private final MaanAuth plugin;
    private final AuthManager authManager;
    private final ConfigManager configManager;
    private final MessageManager messageManager;

    public AdminCommand(MaanAuth plugin, AuthManager authManager, ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.configManager = configManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any argument parsing, so a sender without permission gets no usage hint.
        // Every path returns true, which keeps Bukkit from printing the plugin.yml usage text.
        if (!sender.hasPermission("maanauth.admin")) {
            messageManager.send(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(MessageManager.color("&eUsage: /maanauth <reload|status|info|unlock|history|setauthlocation|clearauthlocation> [player]"));
            return true;
        }

        // Subcommand names match regardless of case through toLowerCase. An unknown name falls
        // through to the usage message in the default branch.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                configManager.reload();
                messageManager.reload();
                messageManager.send(sender, "admin-reload-success");
            }
            case "status" -> {
                sender.sendMessage(MessageManager.color("&6=== MaanAuth Status ==="));
                sender.sendMessage(MessageManager.color("&7Online: &f" + Bukkit.getOnlinePlayers().size()));
                // Counts online players the auth manager reports as authenticated. For example, 12
                // online with 9 logged in prints Online 12 and Authenticated 9.
                long authed = Bukkit.getOnlinePlayers().stream()
                        .filter(p -> authManager.isAuthenticated(p.getUniqueId())).count();
                sender.sendMessage(MessageManager.color("&7Authenticated: &f" + authed));
                sender.sendMessage(MessageManager.color("&7Database: &f" + configManager.getDatabaseType()));
                sender.sendMessage(MessageManager.color("&7Hash algorithm: &f" + configManager.getHashAlgorithm()));
            }
            case "setauthlocation" -> {
                // The location must come from an in-game player; console senders get a plain-text
                // refusal. Coordinates are echoed with two decimals, and "?" is shown when the
                // world is null.
                if (sender instanceof Player player) {
                    configManager.setAuthLocation(player.getLocation());
                    messageManager.send(sender, "admin-setauthlocation-success");
                    Location l = player.getLocation();
                    sender.sendMessage(MessageManager.color(
                            "&7World: &f" + (l.getWorld() != null ? l.getWorld().getName() : "?") +
                            " &7X: &f" + String.format("%.2f", l.getX()) +
                            " &7Y: &f" + String.format("%.2f", l.getY()) +
                            " &7Z: &f" + String.format("%.2f", l.getZ())));
                } else {
                    sender.sendMessage("Must be run in-game to capture a location.");
                }
            }
            case "clearauthlocation" -> {
                configManager.clearAuthLocation();
                messageManager.send(sender, "admin-clearauthlocation-success");
            }
            case "info" -> {
                // Each subcommand that needs a player name checks the argument count itself and
                // returns early with its own usage line.
                if (args.length < 2) { sender.sendMessage(MessageManager.color("&cUsage: /maanauth info <player>")); return true; }
                showInfo(sender, args[1]);
            }
            case "unlock" -> {
                if (args.length < 2) { sender.sendMessage(MessageManager.color("&cUsage: /maanauth unlock <player>")); return true; }
                unlock(sender, args[1]);
            }
            case "reset" -> {
                if (args.length < 2) { sender.sendMessage(MessageManager.color("&cUsage: /maanauth reset <player>")); return true; }
                // Only prints guidance; no account data is changed.
                sender.sendMessage(MessageManager.color("&eDirect password reset isn't wired to a delivery channel "
                        + "(email/Discord) in this build. Use &f/maanauth unlock " + args[1] + "&e to clear a lockout, "
                        + "or delete their row from the database to force re-registration."));
            }
            case "history" -> {
                if (args.length < 2) { sender.sendMessage(MessageManager.color("&cUsage: /maanauth history <player>")); return true; }
                showHistory(sender, args[1]);
            }
            default -> sender.sendMessage(MessageManager.color(
                    "&eUsage: /maanauth <reload|status|info|unlock|history|setauthlocation|clearauthlocation> [player]"));
        }
        return true;
    }

    private void showHistory(CommandSender sender, String name) {
        UUID uuid = resolveUuid(name);
        if (uuid == null) { messageManager.send(sender, "player-not-registered", java.util.Map.of("player", name)); return; }
        // Fetches up to 10 rows off the main thread. The callback reschedules onto the server
        // thread before it messages the sender.
        authManager.getPlayerDAO().getHistory(uuid, 10).thenAccept(rows -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (rows.isEmpty()) {
                messageManager.send(sender, "admin-no-history", java.util.Map.of("player", name));
                return;
            }
            sender.sendMessage(MessageManager.color("&6=== Login History: " + name + " (last " + rows.size() + ") ==="));
            // Each row is read as action, IP (null is shown as "unknown") and an epoch-millisecond
            // timestamp stored as a string. The timestamp is formatted in the server's default
            // time zone.
            for (String[] row : rows) {
                String action = row[0];
                String ip = row[1] != null ? row[1] : "unknown";
                long ts = Long.parseLong(row[2]);
                String time = java.time.Instant.ofEpochMilli(ts)
                        .atZone(java.time.ZoneId.systemDefault())
                        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                // Colour by action group: green for successful logins, red for failures, aqua for
                // registrations, yellow for logout, light purple for password and 2FA changes,
                // dark red for unregister, and grey for anything else.
                String color = switch (action) {
                    case "LOGIN", "SESSION_RESTORE", "PREMIUM_AUTO_LOGIN" -> "&a";
                    case "LOGIN_FAIL", "2FA_FAIL" -> "&c";
                    case "REGISTER", "PREMIUM_AUTO_REGISTER" -> "&b";
                    case "LOGOUT" -> "&e";
                    case "PASSWORD_CHANGE", "2FA_ENABLE", "2FA_DISABLE" -> "&d";
                    case "UNREGISTER" -> "&4";
                    default -> "&7";
                };
                sender.sendMessage(MessageManager.color("&8[&f" + time + "&8] " + color + action + " &8| &7" + ip));
            }
        }));
    }

    private void showInfo(CommandSender sender, String name) {
        UUID uuid = resolveUuid(name);
        if (uuid == null) { messageManager.send(sender, "player-not-registered", java.util.Map.of("player", name)); return; }
        // An empty Optional means the DAO holds no account for that UUID, which is reported the
        // same way as an unresolved name.
        authManager.getPlayerDAO().find(uuid).thenAccept(opt -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (opt.isEmpty()) {
                messageManager.send(sender, "player-not-registered", java.util.Map.of("player", name));
                return;
            }
            PlayerAccount a = opt.get();
            sender.sendMessage(MessageManager.color("&6=== Account: " + a.getUsername() + " ==="));
            sender.sendMessage(MessageManager.color("&7UUID: &f" + a.getUuid()));
            sender.sendMessage(MessageManager.color("&7Premium: &f" + a.isPremium()));
            // Instant.toString prints ISO-8601 in UTC, unlike the history view, which uses the
            // local zone.
            sender.sendMessage(MessageManager.color("&7Registered: &f" + java.time.Instant.ofEpochMilli(a.getRegisteredAt())));
            sender.sendMessage(MessageManager.color("&7Last login: &f" + java.time.Instant.ofEpochMilli(a.getLastLogin())));
            sender.sendMessage(MessageManager.color("&7Last IP: &f" + a.getLastIp()));
            sender.sendMessage(MessageManager.color("&7Failed attempts: &f" + a.getFailedAttempts()));
            // Locked only while lockedUntil lies in the future. A value of 0, as set by unlock,
            // reads as false.
            boolean locked = a.getLockedUntil() > System.currentTimeMillis();
            sender.sendMessage(MessageManager.color("&7Locked: &f" + locked));
        }));
    }

    private void unlock(CommandSender sender, String name) {
        UUID uuid = resolveUuid(name);
        if (uuid == null) { messageManager.send(sender, "player-not-registered", java.util.Map.of("player", name)); return; }
        // The lookup callback runs off the main thread. Only the messages are scheduled back onto
        // it, while the update is chained directly.
        authManager.getPlayerDAO().find(uuid).thenAccept(opt -> {
            if (opt.isEmpty()) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        messageManager.send(sender, "player-not-registered", java.util.Map.of("player", name)));
                return;
            }
            PlayerAccount a = opt.get();
            // Both the lock time and the failure count are cleared. The success message waits
            // until the update future completes.
            a.setLockedUntil(0L);
            a.setFailedAttempts(0);
            authManager.getPlayerDAO().update(a).thenRun(() ->
                    Bukkit.getScheduler().runTask(plugin, () -> messageManager.send(sender, "admin-unlock-success",
                            java.util.Map.of("player", a.getUsername()))));
        });
    }

    /**
     * Prefers an exact-name match among online players, then falls back to Bukkit's offline-player
     * lookup by name.
     */
    private UUID resolveUuid(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        // Offline lookup — covers players who are not currently connected.
        org.bukkit.OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return offline.getUniqueId();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            // Prefix match on the lowercased input, so "st" yields status and "H" yields history.
            return SUBCOMMANDS.stream().filter(s -> s.startsWith(input)).collect(Collectors.toList());
        }
        // The second argument of a player-taking subcommand lists every online name, without
        // filtering by what was typed.
        if (args.length == 2 && List.of("info", "unlock", "reset", "history").contains(args[0].toLowerCase())) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .collect(Collectors.toList());
        }
        return List.of();
    }
}
