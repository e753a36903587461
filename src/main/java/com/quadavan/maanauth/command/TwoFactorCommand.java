package com.quadavan.maanauth.command;

import com.quadavan.maanauth.auth.AuthManager;
import com.quadavan.maanauth.config.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /2fa enable, /2fa disable and /2fa verify <code> for players only. The secret, the checks
 * and the messages are AuthManager's.
 */
public class TwoFactorCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final MessageManager messageManager;

    public TwoFactorCommand(AuthManager authManager, MessageManager messageManager) {
        this.authManager = authManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used in-game.");
            return true;
        }
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        if (sub.equals("enable") && args.length == 1) {
            authManager.enableTwoFactor(player);
        } else if (sub.equals("disable") && args.length == 1) {
            authManager.disableTwoFactor(player);
        } else if (sub.equals("verify") && args.length == 2) {
            authManager.verifyTwoFactor(player, args[1]);
        } else {
            messageManager.send(player, "usage-2fa");
        }
        return true;
    }
}
