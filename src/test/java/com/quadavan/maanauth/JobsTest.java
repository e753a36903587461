/*
 * Drives MaanAuth end to end through the test Server that ServerHarness starts, with one test per
 * job. Each test sets config values in memory, joins or registers players, then chats, moves and
 * runs commands as them and waits for the lines they are sent. Two private helpers reach past the
 * commands: history reads the action column of the newest audit rows through the plugin's DAO, and
 * dropTable deletes a table from the SQLite file so the plugin's next query on it fails. type
 * clears a sender's received lines first, so after a send, wasSent and await only see what that
 * line caused, while lines from a join stay until the next type.
 */
package com.quadavan.maanauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** One test for each job of ../shared/JOBS.md; 10 to 12 are in TwoFactorTest and PremiumTest. */
class JobsTest extends ServerHarness {

    private List<String> history(Player p) throws Exception {
        // Waits at most five seconds for the DAO's future and keeps row[0], the action, from up to
        // ten rows; RulesTest shows these come newest first.
        return plugin.getAuthManager().getPlayerDAO().getHistory(p.getUniqueId(), 10).get(5, TimeUnit.SECONDS)
                .stream().map(row -> row[0]).toList();
    }

    /** Drops a table behind the plugin's back, so its next query on it fails. */
    private void dropTable(String table) throws Exception {
        // Opens a separate connection to the plugin's database file under the temporary server
        // root; the try block closes it again, so only the missing table remains.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/MaanAuth/maanauth.db"))) {
            c.createStatement().executeUpdate("DROP TABLE " + table);
        }
    }

    @Test
    void job01_enableSavesFilesAndCommandsAndStopSavesEveryoneOnline() throws Exception {
        Path folder = dir.resolve("plugins/MaanAuth");
        // Enabling must have written both files into the plugin's data folder before any player
        // joins.
        assertTrue(Files.exists(folder.resolve("config.yml")) && Files.exists(folder.resolve("messages.yml")));
        for (String name : List.of("register", "login", "logout", "changepassword", "unregister", "captcha", "2fa",
                "premium", "maanauth")) {
            // Every command named in plugin.yml must have an executor after enable; the command
            // name is the failure message, so a missing one is named.
            assertNotNull(server.getPluginCommand(name).getExecutor(), name);
        }
        Player alice = register("Alice", "secret1");
        type(alice, "move 10 70 10");
        // Alice never quits: the restart stops the server while she is online, so an X of 10.0 in
        // her stored account shows that disabling saved her last location.
        restart(false);
        assertEquals(10.0, account(alice).getX());

        config("database.type", "MYSQL");
        config("database.mysql.port", 1);
        // config only changes the configuration in memory; saving writes config.yml, which the new
        // plugin instance reads after the restart.
        plugin.saveConfig();
        restart(false);
        // With no database reachable on port 1, the plugin must turn itself off instead of
        // running.
        assertFalse(plugin.isEnabled());
    }

    @Test
    void job02_newPlayerIsFrozenHiddenRemindedAndKickedAfterTheTimeout() throws Exception {
        config("login.reminder-interval-seconds", 1);
        // With a 1 s reminder and a 3 s timeout, the whole job fits well within await's 10 s
        // limit.
        config("login.timeout-seconds", 3);
        Player alice = register("Alice", "secret1");
        Player bob = join("Bob", "127.0.0.2");
        assertEquals(0f, bob.getWalkSpeed());
        // Alice is logged in, yet Bob, still unauthenticated, must be hidden from her.
        assertFalse(alice.canSee(bob));
        assertTrue(wasSent(bob, "Register with /register"));
        tick(1500);
        // Bob's lines were never cleared after his join, so after 1.5 s of ticking at least two
        // register titles must be there.
        assertTrue(bob.getReceived().stream().filter(l -> l.contains("title: Register")).count() >= 2);
        await(bob, "kicked: You took too long to log in.");
        assertFalse(bob.isOnline());

        dropTable("maanauth_accounts");
        // With the accounts table dropped, loading Carol's account fails and she must be kicked;
        // server.join is called directly because the harness join would demand a Welcome line
        // first.
        await(server.join("Carol", "127.0.0.3"), "kicked: Your account could not be loaded.");
    }

    @Test
    void job03_registerStoresTheHashAndLogsIn() throws Exception {
        Player alice = join("Alice", "127.0.0.1");
        // A single argument is a usage error, not a mismatch.
        send(alice, "/register secret1", "Usage: /register <password> <confirm>");
        send(alice, "/register secret1 secret1", "You are registered and logged in.");
        // The firework is awaited first; wasSent below does not wait, so the other effects must
        // already have been sent by the time it arrives.
        await(alice, "firework: [BALL");
        for (String part : List.of("walk speed: 0.2", "teleport: world 0.50 64.00 0.50", "sound: ENTITY_PLAYER_LEVELUP",
                "title: Welcome!")) {
            assertTrue(wasSent(alice, part), part);
        }
        // The default hash is Argon2id, whose encoded form begins with '$argon2id$'.
        assertTrue(account(alice).getPasswordHash().startsWith("$argon2id$"));
        // Registering logs the player in, but it writes only a REGISTER row and no LOGIN row.
        assertEquals(List.of("REGISTER"), history(alice));
    }

    @Test
    void job04_wrongPasswordGivesTheDelayThenTheRightOneLogsIn() throws Exception {
        Player alice = register("Alice", "secret1");
        send(alice, "/logout", "Log in with /login");
        // The first failure's delay is 0 seconds, so the right password sent straight after it is
        // accepted.
        send(alice, "/login wrong1", "Wrong password. Wait 0 seconds");
        send(alice, "/login secret1", "You are logged in.");
        // The rows come newest first, and the logout wrote no row of its own.
        assertEquals(List.of("LOGIN", "LOGIN_FAIL", "REGISTER"), history(alice));
    }

    @Test
    void job05_rejoinFromTheSameIpRestoresTheSession() throws Exception {
        // Anti-bot is off because job 13 shows that an immediate same-IP rejoin with it on gets a
        // captcha instead of a restored session.
        config("anti-bot.enabled", false);
        Player alice = rejoin(register("Alice", "secret1"));
        await(alice, "Your session was restored.");
        assertTrue(plugin.getAuthManager().isAuthenticated(alice.getUniqueId()));

        dropTable("maanauth_sessions");
        // Without the sessions table the session check fails, and the player must get the login
        // prompt rather than be let in.
        await(rejoin(alice), "Log in with /login");
    }

    @Test
    void job06_logoutFreezesAndDropsTheStoredSession() {
        config("anti-bot.enabled", false);
        Player alice = register("Alice", "secret1");
        send(alice, "/logout", "You are logged out.");
        assertEquals(0f, alice.getWalkSpeed());
        alice = rejoin(alice);
        await(alice, "Log in with /login");
        // The join inside rejoin does not clear received lines, so this covers everything Alice
        // got since she came back.
        assertFalse(wasSent(alice, "restored"));
    }

    @Test
    void job07_changePassword() {
        Player alice = register("Alice", "secret1");
        send(alice, "/changepassword wrong1 secret2 secret2", "Wrong password.");
        send(alice, "/changepassword secret1 secret2 secret2", "Your password has been changed.");
        send(alice, "/logout", "Log in with /login");
        // The new password must now log her in.
        send(alice, "/login secret2", "You are logged in.");
    }

    @Test
    void job08_unregisterDeletesTheAccountAndSessionAndKicks() throws Exception {
        Player alice = register("Alice", "secret1");
        send(alice, "/unregister secret1", "kicked: Your account has been deleted.");
        assertFalse(alice.isOnline());
        assertNull(account(alice));
        assertFalse(plugin.getAuthManager().getPlayerDAO().hasValidSession(alice.getUniqueId(), "127.0.0.1").get());
    }

    @Test
    void job09_captchaInChatAndActionBarOrTitleAndAWrongCodeIsReplaced() {
        // A trigger of 1 makes the very first wrong password bring the captcha.
        config("captcha.trigger-after-failures", 1);
        Player alice = register("Alice", "secret1");
        send(alice, "/logout", "Log in with /login");
        // send returns the newest chat line containing the prompt, and captchaCode takes the word
        // after '/captcha '.
        String code = captchaCode(send(alice, "/login wrong1", "chat: Type /captcha"));
        // The default display also shows the same code at the end of an action bar line.
        assertTrue(await(alice, "action bar: Code: ").endsWith(code));
        // A wrong code brings a fresh prompt with a new code, which is checked to differ from the
        // first.
        String next = captchaCode(send(alice, "/captcha WRONG1", "chat: Type /captcha"));
        assertTrue(wasSent(alice, "Wrong captcha code."));
        assertNotEquals(code, next);
        send(alice, "/captcha " + next, "Captcha solved.");
        config("captcha.display", "TITLE");
        // The display setting takes effect without a reload, so the next prompt comes as a title.
        send(alice, "/login wrong1", "title: Type /captcha");
    }

    @Test
    void job13_fastRejoinFromTheSameIpForcesACaptcha() {
        // Anti-bot keeps its default here, and rejoining at once from the same IP must bring a
        // captcha rather than restore the session.
        Player alice = rejoin(register("Alice", "secret1"));
        await(alice, "chat: Type /captcha");
        assertFalse(wasSent(alice, "restored"));
    }

    @Test
    void job14_unauthenticatedPlayerCannotChatRunCommandsMoveOrInteract() {
        Player bob = join("Bob", "127.0.0.1");
        send(bob, "chat hi", "cancelled: chat");
        send(bob, "/spawn", "cancelled: /spawn");
        // A move to 5 64 5 is cancelled, which the test Server turns into a teleport back to where
        // Bob stood.
        send(bob, "move 5 64 5", "teleport: world 0.50 64.00 0.50");
        type(bob, "move 0.9 64.5 0.1");
        // A move from 0.5 64 0.5 to 0.9 64.5 0.1 stays in the same block, 0 64 0, and is let
        // through, so X is now 0.9.
        assertEquals(0.9, bob.getLocation().getX());
        send(bob, "interact", "cancelled: interact");
        send(bob, "/register secret1 secret1", "You are registered");
        // Once Bob is registered, chat is no longer cancelled and is broadcast as '<Bob> hi'.
        send(bob, "chat hi", "<Bob> hi");
    }

    @Test
    void job15_loginGoesBackToTheLastLocationElseToTheAuthLocation() {
        // Both are off so that the rejoin neither brings a captcha nor restores a session, and the
        // login below is needed.
        config("anti-bot.enabled", false);
        config("sessions.enabled", false);
        Player alice = register("Alice", "secret1");
        type(alice, "move 10 70 10");
        alice = rejoin(alice);
        // Logging in takes Alice back to where she last stood, 10 70 10.
        send(alice, "/login secret1", "teleport: world 10.00 70.00 10.00");

        server.execute("op Alice");
        type(alice, "move 20 65 20");
        // Alice, now op, sets the auth location to where she stands, 20 65 20, and the next new
        // player is sent there.
        send(alice, "/maanauth setauthlocation", "Auth location set");
        await(register("Bob", "secret1"), "teleport: world 20.00 65.00 20.00");
        send(server.getConsoleSender(), "/maanauth clearauthlocation", "Auth location cleared");
        // After the location is cleared, Carol's register brings no teleport line at all.
        assertFalse(wasSent(register("Carol", "secret1"), "teleport"));
    }

    @Test
    void job16_adminCommandsTabCompletionAndPermission() throws Exception {
        CommandSender console = server.getConsoleSender();
        Player alice = register("Alice", "secret1");
        send(alice, "/maanauth status", "You do not have permission");
        // The console has every permission in the test Server, and only Alice is logged in, so the
        // count is 1.
        send(console, "/maanauth status", "Authenticated: 1");
        send(console, "/maanauth info Alice", "Failed attempts: 0");
        send(console, "/maanauth history Alice", "REGISTER | 127.0.0.1");
        send(console, "/maanauth unlock Alice", "Alice is unlocked.");
        send(console, "/maanauth reset Alice", "Direct password reset");
        send(console, "/maanauth info Nobody", "Nobody is not registered.");
        // The tab line hands 'maanauth re' to the completer, and both subcommands starting with
        // 're' must come back in this order.
        send(console, "tab console /maanauth re", "tab: reload, reset");

        Path messages = dir.resolve("plugins/MaanAuth/messages.yml");
        // Rewrites the logged-out message in messages.yml; after /maanauth reload, /logout must
        // send the new text.
        Files.writeString(messages, Files.readString(messages).replace("You are logged out.", "Bye for now."));
        send(console, "/maanauth reload", "reloaded");
        send(alice, "/logout", "Bye for now.");
    }

    @Test
    void job17_sqliteFileKeepsAccountsOverARestart() throws Exception {
        config("sessions.enabled", false);
        // Saved so that the restarted plugin also has sessions off, and Alice must log in by
        // password after rejoining.
        plugin.saveConfig();
        register("Alice", "secret1");
        restart(false);
        assertTrue(Files.exists(dir.resolve("plugins/MaanAuth/maanauth.db")));
        Player alice = join("Alice", "127.0.0.1");
        send(alice, "/login secret1", "You are logged in.");
    }

    @Test
    void job18_hashesOfEitherAlgorithmVerifyAfterTheSettingChanges() throws Exception {
        Player alice = register("Alice", "secret1");
        // Changing the algorithm affects only passwords hashed from now on: Alice keeps her
        // Argon2id hash, and Bob gets a bcrypt one starting with '$2'.
        config("hashing.algorithm", "BCRYPT");
        Player bob = register("Bob", "secret1");
        assertTrue(account(alice).getPasswordHash().startsWith("$argon2id$"));
        assertTrue(account(bob).getPasswordHash().startsWith("$2"));
        config("hashing.algorithm", "ARGON2ID");
        // With the setting back on Argon2id both players still log in, so Bob's bcrypt hash still
        // verifies after the setting moves away from bcrypt.
        for (Player p : List.of(alice, bob)) {
            send(p, "/logout", "Log in with /login");
            send(p, "/login secret1", "You are logged in.");
        }
    }
}
