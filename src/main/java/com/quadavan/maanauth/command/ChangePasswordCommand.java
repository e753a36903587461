/*
 * Forwards /changepassword from an in-game player to the auth manager. Exactly three arguments are
 * required and passed through in order; otherwise the usage message is shown. Console senders are
 * refused.
 */
package com.quadavan.maanauth.command;

import com.quadavan.maanauth.auth.AuthManager;
import com.quadavan.maanauth.config.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChangePasswordCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final MessageManager messageManager;

    public ChangePasswordCommand(AuthManager authManager, MessageManager messageManager) {
        this.authManager = authManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used in-game.");
            return true;
        }
        if (args.length != 3) {
            messageManager.send(player, "usage-changepassword");
            return true;
        }
        // No check on content is made here; all three strings go to changePassword exactly as
        // typed, in the order given.
        authManager.changePassword(player, args[0], args[1], args[2]);
        return true;
    }
}
