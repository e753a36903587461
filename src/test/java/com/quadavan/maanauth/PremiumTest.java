/*
 * Checks the premium-name jobs against a local HTTP profile server started with the single name
 * Notch. Before each test the server is started, premium.lookup-url is pointed at it and the
 * config is saved, so an online-mode restart keeps the URL; after each test it is stopped.
 */
package com.quadavan.maanauth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.ProfileServer;

/** Jobs 11 and 12, against the profile lookup's stand-in on loopback. */
class PremiumTest extends ServerHarness {

    private HttpServer profiles;

    @BeforeEach
    void startProfiles() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        profiles = ProfileServer.start(0, List.of("Notch"));
        config("premium.lookup-url", "http://" + profiles.getAddress().getAddress().getHostAddress() + ":"
                + profiles.getAddress().getPort() + ProfileServer.PATH);
        plugin.saveConfig();
    }

    @AfterEach
    void stopProfiles() {
        profiles.stop(0);
    }

    @Test
    void job11_premiumSaysWhetherANameIsPremium() {
        CommandSender console = server.getConsoleSender();
        send(console, "/premium Notch", "Notch is a premium account.");
        send(console, "/premium Zed", "Zed is not a premium account.");
        send(console, "/premium", "Usage: /premium");
        // A registered player who gives no argument gets the answer for his own name.
        send(register("Notch", "secret1"), "/premium", "Notch is a premium account.");
    }

    @Test
    void job12_onlineModePremiumNameRegistersThenLogsInWithoutAPassword() throws Exception {
        // In online mode the test Server hands each name a random UUID instead of the name-derived
        // one.
        restart(true);
        Player notch = join("Notch", "127.0.0.1");
        // Notch must be registered and logged in on join without typing a password.
        await(notch, "you are registered and logged in.");
        notch = rejoin(notch);
        await(notch, "Premium account recognised: you are logged in.");
        assertTrue(account(notch).isPremium());
        Player zed = join("Zed", "127.0.0.2");
        await(zed, "Register with /register");
        // A name that is not premium gets the normal register prompt and no premium mention.
        assertFalse(wasSent(zed, "premium"));
    }

    @Test
    void job12_offlineModeJoinOnlyGetsThePremiumHint() {
        Player notch = join("Notch", "127.0.0.1");
        await(notch, "This name is a premium account.");
        assertFalse(plugin.getAuthManager().isAuthenticated(notch.getUniqueId()));
    }
}
