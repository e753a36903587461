/*
 * Forwards /logout from an in-game player to the auth manager's logout. Console senders are
 * refused, and arguments are never read, so "/logout extra" behaves like "/logout".
 */
package com.quadavan.maanauth.command;

import com.quadavan.maanauth.auth.AuthManager;
import com.quadavan.maanauth.config.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LogoutCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final MessageManager messageManager;

    public LogoutCommand(AuthManager authManager, MessageManager messageManager) {
        this.authManager = authManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a player has a session to end, hence the instanceof check before logout.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used in-game.");
            return true;
        }
        authManager.logout(player);
        return true;
    }
}
