package com.quadavan.maanauth.command;

import com.quadavan.maanauth.auth.AuthManager;
import com.quadavan.maanauth.config.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /register for players only. Password rules, hashing and messages happen in
 * AuthManager.register.
 */
public class RegisterCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final MessageManager messageManager;

    public RegisterCommand(AuthManager authManager, MessageManager messageManager) {
        this.authManager = authManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used in-game.");
            return true;
        }
        if (args.length != 2) {
            messageManager.send(player, "usage-register");
            return true;
        }
        authManager.register(player, args[0], args[1]);
        return true;
    }
}
