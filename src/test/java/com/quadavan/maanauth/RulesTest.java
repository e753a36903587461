/*
 * Pins down the edges of the rules the jobs rely on: the order of the password checks, the
 * brute-force delays and lock, when a captcha is required, the anti-bot rejoin minimum, session IP
 * and expiry, and the history's order and limit. The history test calls the DAO directly; the
 * other tests drive a player through chat commands.
 */
package com.quadavan.maanauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quadavan.maanauth.database.PlayerDAO;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, at their edges. */
class RulesTest extends ServerHarness {

    @Test
    void passwordRulesReportTheFirstThatFailsInOrder() {
        config("password.require-uppercase", true);
        config("password.require-special", true);
        config("password.max-length", 10);
        // The name Abc_12 gives the last case a password that differs from it only in letter case.
        Player p = join("Abc_12", "127.0.0.1");
        // A mismatch is reported before any password rule, though 'ab' is also too short.
        send(p, "/register ab ac", "The passwords do not match.");
        // Each password also fails some later rules: 'ab' lacks an uppercase letter, a number and
        // a special character, yet only its length must be reported. 'ABC_12' passes every rule
        // but the name check.
        String[][] cases = {
            {"ab", "at least 6 characters"},
            {"abcdefghijkl", "at most 10 characters"},
            {"abcdefg", "an uppercase letter"},
            {"Abcdefg", "a number"},
            {"Abcdef1", "a special character"},
            {"ABC_12", "must not be your name"},
        };
        for (String[] c : cases) {
            send(p, "/register " + c[0] + " " + c[0], c[1]);
        }
        send(p, "/register Abc_123 Abc_123", "You are registered");
    }

    @Test
    void bruteForceDelaysRepeatTheLastAndTheLockHoldsUntilItEnds() {
        // Captcha is off so that repeated failures reach the lock instead of a captcha.
        config("captcha.enabled", false);
        config("brute-force.lock-seconds", 2);
        Player alice = register("Alice", "secret1");
        send(alice, "/logout", "Log in with /login");
        // Four wrong passwords give delays of 0, 2, 5 and 5 seconds, with the last value
        // repeating; the fifth locks the account for lock-seconds, here 2.
        for (String delay : List.of("0", "2", "5", "5")) {
            send(alice, "/login wrong1", "Wait " + delay + " seconds");
        }
        send(alice, "/login wrong1", "This account is locked for 2 seconds.");
        // The right password is refused while the account is locked; the time left is already
        // under 2 seconds and is shown as 1.
        send(alice, "/login secret1", "This account is locked for 1 seconds.");
        tick(2000);
        send(alice, "/login secret1", "You are logged in.");
    }

    @Test
    void captchaComesAtTheTriggerAlsoOnRejoinAndBlocksLoginUntilSolved() {
        // With a trigger of 2, the first failure only brings the delay and the second brings the
        // captcha.
        config("captcha.trigger-after-failures", 2);
        config("anti-bot.enabled", false);
        Player alice = register("Alice", "secret1");
        send(alice, "/logout", "Log in with /login");
        send(alice, "/login wrong1", "Wait 0 seconds");
        assertFalse(wasSent(alice, "/captcha"));
        send(alice, "/login wrong1", "chat: Type /captcha");
        // Anti-bot is off, so the captcha after the rejoin comes from the earlier failures, not
        // from the fast rejoin.
        alice = rejoin(alice);
        String code = captchaCode(await(alice, "chat: Type /captcha"));
        send(alice, "/login secret1", "Solve the captcha first.");
        // The lower-cased code is accepted, so codes are matched regardless of case.
        send(alice, "/captcha " + code.toLowerCase(), "Captcha solved.");
        send(alice, "/login secret1", "You are logged in.");
    }

    @Test
    void antiBotLetsARejoinAfterTheMinimumThrough() {
        config("anti-bot.min-rejoin-seconds", 1);
        Player alice = register("Alice", "secret1");
        server.quit(alice);
        // 1.1 s is just over the 1 s minimum, so the rejoin restores the session without a
        // captcha.
        tick(1100);
        alice = join("Alice", "127.0.0.1");
        await(alice, "Your session was restored.");
        assertFalse(wasSent(alice, "/captcha"));
    }

    @Test
    void storedSessionIsRefusedFromAnotherIpAndOnceExpired() {
        config("anti-bot.enabled", false);
        Player alice = register("Alice", "secret1");
        server.quit(alice);
        alice = join("Alice", "10.0.0.9");
        await(alice, "Log in with /login");
        // A duration of 0 minutes makes the session from this login expire at once, so the rejoin
        // must ask for a login.
        config("sessions.duration-minutes", 0);
        send(alice, "/login secret1", "You are logged in.");
        alice = rejoin(alice);
        await(alice, "Log in with /login");
    }

    @Test
    void historyIsNewestFirstAndCutAtItsLimit() throws Exception {
        PlayerDAO dao = plugin.getAuthManager().getPlayerDAO();
        UUID uuid = UUID.randomUUID();
        for (int i = 0; i < 12; i++) {
            dao.log(uuid, "Alice", "127.0.0.1", "A" + i);
        }
        List<String[]> rows = dao.getHistory(uuid, 10).get(5, TimeUnit.SECONDS);
        assertEquals(10, rows.size());
        // Twelve rows A0 to A11 with a limit of 10: the newest, A11, comes first, and A0 and A1
        // are cut, which leaves A2 last.
        assertEquals("A11", rows.get(0)[0]);
        assertEquals("A2", rows.get(9)[0]);
    }
}
