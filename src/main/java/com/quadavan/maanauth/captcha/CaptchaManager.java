/*
 * Issues random captcha codes and keeps the one outstanding code for each UUID in a concurrent
 * map. issue replaces any earlier code and shows it either as a title or as a repeating action-bar
 * message. submit removes the entry only on a match, and clear drops it outright.
 */
package com.quadavan.maanauth.captcha;

import com.quadavan.maanauth.MaanAuth;
import com.quadavan.maanauth.config.ConfigManager;
import com.quadavan.maanauth.config.MessageManager;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class CaptchaManager {

    /**
     * 32 symbols, so a 4-character code has 32^4 = 1,048,576 possible values.
     */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // no I,O,0,1 to avoid ambiguity

    private final MaanAuth plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final SecureRandom random = new SecureRandom();
    private final Map<UUID, String> pending = new ConcurrentHashMap<>();

    public CaptchaManager(MaanAuth plugin, ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
    }

    public boolean isRequired(UUID uuid) {
        return pending.containsKey(uuid);
    }

    /** Generate and display a fresh captcha code for the player. */
    public String issue(Player player) {
        String code = generateCode();
        pending.put(player.getUniqueId(), code);
        display(player, code);
        return code;
    }

    public boolean submit(UUID uuid, String input) {
        String expected = pending.get(uuid);
        if (expected == null) return false;
        // Matching ignores case and surrounding spaces, so " ab7k " is accepted for AB7K. A wrong
        // answer leaves the same code pending.
        if (expected.equalsIgnoreCase(input.trim())) {
            pending.remove(uuid);
            return true;
        }
        return false;
    }

    public void clear(UUID uuid) {
        pending.remove(uuid);
    }

    private String generateCode() {
        // The configured length is raised to at least 4, so a setting of 2 still gives a
        // 4-character code.
        int length = Math.max(4, configManager.getCaptchaLength());
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    private void display(Player player, String code) {
        String prompt = messageManager.get("captcha-prompt", Map.of("code", code));
        player.sendMessage(prompt);
        String display = configManager.getCaptchaDisplay();
        // The title stays 100 ticks (5 seconds) with no fade-in and a 20-tick fade-out. Any other
        // display value takes the action-bar branch.
        if (display.equals("TITLE")) {
            player.sendTitle(prompt, messageManager.get("captcha-subtitle"), 0, 100, 20);
        } else {
            // Re-send the code on the action bar every second until it is solved, replaced or timed out.
            new org.bukkit.scheduler.BukkitRunnable() {
                int ticks = 0;
                @Override
                public void run() {
                    // ticks grows by 20 on each one-second run. With a 60-second timeout the code
                    // is sent at ticks 0 through 1200, 61 times in all, and the task stops on the
                    // next run. It also stops once the player leaves or the code is solved or
                    // replaced.
                    if (!player.isOnline() || !pending.containsKey(player.getUniqueId())
                            || !code.equals(pending.get(player.getUniqueId()))
                            || ticks > configManager.getLoginTimeoutSeconds() * 20) {
                        cancel();
                        return;
                    }
                    player.sendActionBar(net.kyori.adventure.text.Component.text(
                            org.bukkit.ChatColor.translateAlternateColorCodes('&', "&eCode: &f&l" + code)));
                    ticks += 20;
                }
            }.runTaskTimer(plugin, 0L, 20L);
        }
    }
}
