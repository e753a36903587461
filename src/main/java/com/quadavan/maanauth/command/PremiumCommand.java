package com.quadavan.maanauth.command;

import com.quadavan.maanauth.MaanAuth;
import com.quadavan.maanauth.config.MessageManager;
import com.quadavan.maanauth.premium.PremiumChecker;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /premium [name]: says whether the name, or the sender's own when none is given, is a
 * premium account. The console must give a name. The answer is sent from the main thread.
 */
public class PremiumCommand implements CommandExecutor {

    private final PremiumChecker premiumChecker;
    private final MessageManager messageManager;

    public PremiumCommand(PremiumChecker premiumChecker, MessageManager messageManager) {
        this.premiumChecker = premiumChecker;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 1 || (args.length == 0 && !(sender instanceof Player))) {
            messageManager.send(sender, "usage-premium");
            return true;
        }
        String name = args.length == 1 ? args[0] : sender.getName();
        premiumChecker.isPremium(name).thenAccept(premium -> Bukkit.getScheduler().runTask(MaanAuth.getInstance(), () ->
                messageManager.send(sender, premium ? "premium-yes" : "premium-no", Map.of("player", name))));
        return true;
    }
}
