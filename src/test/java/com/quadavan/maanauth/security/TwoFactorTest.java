/*
 * Tests two-factor login with time-based codes, once through chat commands and once by calling
 * TwoFactorManager.codeAt and verify directly. currentCode takes the 30-second step of the current
 * time, so the test can answer the plugin's prompts as an authenticator app would.
 */
package com.quadavan.maanauth.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadavan.maanauth.ServerHarness;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TwoFactorTest extends ServerHarness {

    private static String currentCode(String secret) {
        return TwoFactorManager.codeAt(secret, System.currentTimeMillis() / 30_000);
    }

    @Test
    void job10_twoFactorSecretInChatThenLoginWaitsForTheCode() {
        Player alice = register("Alice", "secret1");
        // The secret is 32 characters of the base32 alphabet, A to Z and 2 to 7.
        Matcher m = Pattern.compile("secret is ([A-Z2-7]{32})").matcher(send(alice, "/2fa enable", "secret is"));
        assertTrue(m.find());
        String secret = m.group(1);
        send(alice, "/logout", "Log in with /login");
        // Enabling alone does not yet ask for a code at login; the verify below turns it on.
        send(alice, "/login secret1", "You are logged in.");
        send(alice, "/2fa verify " + currentCode(secret), "two-factor authentication is on");
        send(alice, "/logout", "Log in with /login");
        // From now on, the password alone leaves Alice unauthenticated until she gives the current
        // code.
        send(alice, "/login secret1", "Enter your authenticator code");
        assertFalse(plugin.getAuthManager().isAuthenticated(alice.getUniqueId()));
        send(alice, "/2fa verify " + currentCode(secret), "You are logged in.");
    }

    @Test
    void codesFollowRfc6238AndPassOneStepEitherSideOnly() {
        // RFC 6238 appendix B, SHA1 secret "12345678901234567890": T = 59 s and T = 1111111109 s.
        assertEquals("287082", TwoFactorManager.codeAt("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 1));
        // Integer division gives step 37037036 for 1111111109 s, just as 59 s gives step 1 above.
        assertEquals("081804", TwoFactorManager.codeAt("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 1111111109L / 30));

        TwoFactorManager totp = new TwoFactorManager();
        String secret = totp.generateSecret();
        long step = System.currentTimeMillis() / 30_000;
        assertTrue(totp.verify(secret, TwoFactorManager.codeAt(secret, step - 1)));
        assertTrue(totp.verify(secret, TwoFactorManager.codeAt(secret, step + 1)));
        // Codes one step either side of the current step pass, and codes two steps away fail.
        assertFalse(totp.verify(secret, TwoFactorManager.codeAt(secret, step + 2)));
        assertFalse(totp.verify(secret, TwoFactorManager.codeAt(secret, step - 2)));
        // A null secret and a five-digit code are both refused.
        assertFalse(totp.verify(null, "123456"));
        assertFalse(totp.verify(secret, "12345"));
    }
}
