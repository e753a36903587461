/*
 * Lets an in-game player answer a captcha with /captcha <code>. Console senders are refused, and
 * any argument count other than one shows the usage message. The single argument goes to the auth
 * manager's submitCaptcha. It returns true on every path, so Bukkit never prints its own usage
 * text.
 */
package com.quadavan.maanauth.command;

import com.quadavan.maanauth.auth.AuthManager;
import com.quadavan.maanauth.captcha.CaptchaManager;
import com.quadavan.maanauth.config.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CaptchaCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final CaptchaManager captchaManager;
    private final MessageManager messageManager;

    public CaptchaCommand(AuthManager authManager, CaptchaManager captchaManager, MessageManager messageManager) {
        this.authManager = authManager;
        this.captchaManager = captchaManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Refused first because the answer is checked against a player's own pending session.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used in-game.");
            return true;
        }
        if (args.length != 1) {
            messageManager.send(player, "usage-captcha");
            return true;
        }
        authManager.submitCaptcha(player, args[0]);
        return true;
    }
}
