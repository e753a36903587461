/*
 * Forwards each Bukkit player join and quit event to the auth manager, which holds the per-player
 * login state, so this listener keeps no state of its own.
 */
package com.quadavan.maanauth.listener;

import com.quadavan.maanauth.MaanAuth;
import com.quadavan.maanauth.auth.AuthManager;
import com.quadavan.maanauth.config.ConfigManager;
import com.quadavan.maanauth.config.MessageManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerJoinQuitListener implements Listener {

    private final MaanAuth plugin;
    private final AuthManager authManager;
    private final ConfigManager configManager;
    private final MessageManager messageManager;

    public PlayerJoinQuitListener(MaanAuth plugin, AuthManager authManager, ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.configManager = configManager;
        this.messageManager = messageManager;
    }

    /**
     * HIGH priority runs after LOWEST, LOW and NORMAL handlers, so the auth manager sees the join
     * after most other plugins have handled it.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        authManager.handleJoin(player);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onQuit(PlayerQuitEvent event) {
        // The quit goes to the same manager, so it can clear whatever handleJoin set up for this
        // player.
        authManager.handleQuit(event.getPlayer());
    }
}
