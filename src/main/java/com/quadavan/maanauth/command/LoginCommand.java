/*
 * Forwards /login from an in-game player to the auth manager. Console senders are refused, and the
 * usage message is shown unless exactly one argument is given.
 */
package com.quadavan.maanauth.command;

import com.quadavan.maanauth.auth.AuthManager;
import com.quadavan.maanauth.config.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LoginCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final MessageManager messageManager;

    public LoginCommand(AuthManager authManager, MessageManager messageManager) {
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
            messageManager.send(player, "usage-login");
            return true;
        }
        // The single argument is passed as typed, with no trimming here; any reply to the player
        // comes from login.
        authManager.login(player, args[0]);
        return true;
    }
}
