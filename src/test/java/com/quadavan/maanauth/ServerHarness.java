package com.quadavan.maanauth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadavan.maanauth.model.PlayerAccount;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** MaanAuth in the stand-in server, loaded as the console loads it, with a data folder of its own. */
public abstract class ServerHarness {

    @TempDir
    protected Path dir;
    protected Server server;
    protected MaanAuth plugin;

    @BeforeEach
    void startServer() throws Exception {
        start(false);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    protected void start(boolean onlineMode) throws Exception {
        server = new Server(dir.toFile(), onlineMode);
        plugin = (MaanAuth) server.load(getClass().getClassLoader());
        server.enable();
    }

    protected void restart(boolean onlineMode) throws Exception {
        server.stop();
        start(onlineMode);
    }

    protected void config(String path, Object value) {
        plugin.getConfig().set(path, value);
    }

    /** Clears what the sender has been sent, then runs the line: "NAME ..." for a player, else a console line. */
    protected void type(CommandSender who, String line) {
        who.getReceived().clear();
        server.execute(who instanceof Player ? who.getName() + " " + line : line);
    }

    /** Ticks until the sender has been sent a line containing text, and returns the newest such line. */
    protected String await(CommandSender who, String text) {
        String[] found = new String[1];
        boolean seen = server.tickUntil(() -> {
            List<String> lines = who.getReceived().stream().filter(l -> l.contains(text)).toList();
            found[0] = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            return found[0] != null;
        }, 10_000);
        assertTrue(seen, who.getName() + " was never sent '" + text + "': " + who.getReceived());
        return found[0];
    }

    protected String send(CommandSender who, String line, String expected) {
        type(who, line);
        return await(who, expected);
    }

    protected void tick(long millis) {
        server.tickUntil(() -> false, millis);
    }

    protected Player join(String name, String ip) {
        Player p = server.join(name, ip);
        await(p, "Welcome");
        return p;
    }

    protected Player register(String name, String password) {
        Player p = join(name, "127.0.0.1");
        send(p, "/register " + password + " " + password, "registered and logged in");
        return p;
    }

    /** Quits and joins again from the same IP. */
    protected Player rejoin(Player p) {
        server.quit(p);
        return join(p.getName(), p.getAddress().getAddress().getHostAddress());
    }

    protected PlayerAccount account(Player p) throws Exception {
        return plugin.getAuthManager().getPlayerDAO().find(p.getUniqueId()).get(5, TimeUnit.SECONDS).orElse(null);
    }

    /** The code in a "/captcha CODE" prompt. */
    protected static String captchaCode(String line) {
        Matcher m = Pattern.compile("/captcha (\\w+)").matcher(line);
        assertTrue(m.find(), line);
        return m.group(1);
    }

    protected static boolean wasSent(CommandSender who, String text) {
        return who.getReceived().stream().anyMatch(l -> l.contains(text));
    }
}
