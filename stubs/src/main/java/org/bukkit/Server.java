// Stand-in for the Paper server (not the real server): it loads one plugin, keeps the players and
// the world "world", fires their events, dispatches commands and ticks the scheduler.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final Logger LOG = Logger.getLogger("Server");

    private final File root;
    private final boolean onlineMode;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, UUID> onlineModeIds = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender("console") {
        @Override
        public boolean hasPermission(String permission) { return true; }
    };
    private JavaPlugin plugin;
    private volatile boolean running = true;

    /** root is the working folder: plugins/NAME under it is the plugin's data folder. */
    public Server(File root, boolean onlineMode) {
        this.root = root;
        this.onlineMode = onlineMode;
        Bukkit.setServer(this);
    }

    /** Makes the plugin that plugin.yml in this class loader names, and takes its commands. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml found");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((cmd, props) ->
                commands.put(cmd, new PluginCommand(cmd, props == null ? "/" + cmd : (String) props.get("usage"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        return plugin;
    }

    public void enable() {
        LOG.info("Enabling " + plugin.getClass().getSimpleName());
        plugin.setEnabled(true);
    }

    /** Disables the plugin and ends run(). */
    public void stop() {
        pluginManager.disablePlugin(plugin);
        running = false;
    }

    /** Ticks 20 times a second on the calling thread until done holds or the time is up. */
    public boolean tickUntil(BooleanSupplier done, long timeoutMillis) {
        long begin = System.currentTimeMillis();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() - begin > timeoutMillis) return false;
            long start = System.nanoTime();
            scheduler.tick();
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            try {
                if (left > 0) Thread.sleep(left);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The main thread's loop, until stop(). */
    public void run() { tickUntil(() -> !running, Long.MAX_VALUE); }

    /** Runs one console line, as ../shared/JOBS.md lists them, on the main thread. */
    public void execute(String line) {
        String[] w = line.strip().split(" +", 3);
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
                case "quit" -> quit(online(w[1]));
                case "op" -> online(w[1]).setOp(true);
                case "stop" -> stop();
                case "tab" -> tab(w[1].equals("console") ? console : online(w[1]), line.substring(line.indexOf('/') + 1));
                default -> {
                    if (w[0].startsWith("/")) dispatch(console, line.strip().substring(1));
                    else act(online(w[0]), w[1], w.length > 2 ? w[2] : "");
                }
            }
        } catch (RuntimeException e) {
            LOG.warning("Could not run '" + line + "': " + e);
        }
    }

    private Player online(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void act(Player p, String action, String rest) {
        if (action.startsWith("/")) {
            String typed = rest.isEmpty() ? action : action + " " + rest;
            if (pluginManager.callEvent(new PlayerCommandPreprocessEvent(p, typed)).isCancelled()) p.show("cancelled", typed);
            else dispatch(p, typed.substring(1));
            return;
        }
        switch (action) {
            case "chat" -> {
                // Fires the chat event on the calling thread and broadcasts the raw text; Paper
                // fires it off the main thread and uses the event's format and message.
                if (pluginManager.callEvent(new AsyncPlayerChatEvent(p, rest)).isCancelled()) p.show("cancelled", "chat");
                else getOnlinePlayers().forEach(o -> o.sendMessage("<" + p.getName() + "> " + rest));
            }
            case "move" -> {
                String[] c = rest.split(" +");
                Location from = p.getLocation();
                Location to = new Location(from.getWorld(), Double.parseDouble(c[0]), Double.parseDouble(c[1]),
                        Double.parseDouble(c[2]), from.getYaw(), from.getPitch());
                if (pluginManager.callEvent(new PlayerMoveEvent(p, from, to)).isCancelled()) p.teleport(from);
                else p.setLocation(to);
            }
            case "interact" -> {
                if (pluginManager.callEvent(new PlayerInteractEvent(p)).isCancelled()) p.show("cancelled", "interact");
            }
            default -> LOG.warning("Unknown action: " + action);
        }
    }

    /** Runs a command line (without its slash) for the sender, printing its usage on false. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand cmd = commands.get(label);
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!plugin.isEnabled() || cmd.getExecutor() == null) {
            sender.sendMessage("This command's plugin is disabled.");
        } else {
            try {
                if (!cmd.getExecutor().onCommand(sender, cmd, label, Arrays.copyOfRange(parts, 1, parts.length))) {
                    // Sends the usage text as it stands; Paper replaces '<command>' in it with the
                    // label and sends each line separately.
                    sender.sendMessage(cmd.getUsage());
                }
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Unhandled exception executing /" + commandLine, e);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
        }
    }

    private void tab(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
        // With no tab completer this gives an empty list; Paper falls back to the executor if it
        // completes tabs, then to online player names.
        TabCompleter completer = cmd == null ? null : cmd.getTabCompleter();
        List<String> result = completer == null || !plugin.isEnabled() ? List.of()
                : completer.onTabComplete(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        sender.show("tab", String.join(", ", result));
    }

    /** Connects a player at the world's spawn and fires the join event. */
    public Player join(String name, String ip) {
        Player p = new Player(name, getOfflinePlayer(name).getUniqueId(), new InetSocketAddress(ip, 25565),
                new Location(world, 0.5, 64, 0.5, 0, 0));
        // A second join under a name already online replaces the old player with no quit event;
        // Paper kicks the first one.
        players.put(name.toLowerCase(Locale.ROOT), p);
        LOG.info(name + " joined from " + ip + " as " + p.getUniqueId());
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        if (!p.isOnline()) return;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getName().toLowerCase(Locale.ROOT));
        p.setOnline(false);
        LOG.info(p.getName() + " left");
    }

    /** Offline mode derives the UUID from the name; online mode gives each name a random one. */
    public OfflinePlayer getOfflinePlayer(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return new OfflinePlayer(onlineMode ? onlineModeIds.computeIfAbsent(key, k -> UUID.randomUUID())
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandSender getConsoleSender() { return console; }
}
