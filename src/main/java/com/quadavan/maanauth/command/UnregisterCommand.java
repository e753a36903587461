package com.quadavan.maanauth.command;

import com.quadavan.maanauth.auth.AuthManager;
import com.quadavan.maanauth.config.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /unregister for players only. The password check, deletion and kick happen in
 * AuthManager.unregister.
 */
public class UnregisterCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final MessageManager messageManager;

    public UnregisterCommand(AuthManager authManager, MessageManager messageManager) {
        this.authManager = authManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used in-game.");
            return true;
        }
        if (args.length != 1) {
            messageManager.send(player, "usage-unregister");
            return true;
        }
        authManager.unregister(player, args[0]);
        return true;
    }
}
