/*
 * Boots the authentication plugin. On enable it loads the config and messages and opens the
 * database. It then builds the DAO, hasher, premium checker, captcha manager and auth manager,
 * each from the ones made before it, and finally hooks two listeners and nine commands to them. A
 * database failure stops this sequence and disables the plugin, leaving the later fields null. On
 * disable the auth manager is shut down before the database, and a static instance plus getters
 * expose the shared managers to other code.
 */
package com.quadavan.maanauth;

import com.quadavan.maanauth.auth.AuthManager;
import com.quadavan.maanauth.captcha.CaptchaManager;
import com.quadavan.maanauth.command.AdminCommand;
import com.quadavan.maanauth.command.CaptchaCommand;
import com.quadavan.maanauth.command.ChangePasswordCommand;
import com.quadavan.maanauth.command.LoginCommand;
import com.quadavan.maanauth.command.LogoutCommand;
import com.quadavan.maanauth.command.PremiumCommand;
import com.quadavan.maanauth.command.RegisterCommand;
import com.quadavan.maanauth.command.TwoFactorCommand;
import com.quadavan.maanauth.command.UnregisterCommand;
import com.quadavan.maanauth.config.ConfigManager;
import com.quadavan.maanauth.config.MessageManager;
import com.quadavan.maanauth.database.DatabaseManager;
import com.quadavan.maanauth.database.PlayerDAO;
import com.quadavan.maanauth.listener.PlayerJoinQuitListener;
import com.quadavan.maanauth.listener.RestrictionListener;
import com.quadavan.maanauth.premium.PremiumChecker;
import com.quadavan.maanauth.security.PasswordHasher;

import java.util.logging.Level;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public final class MaanAuth extends JavaPlugin {

    private static MaanAuth instance;

    private ConfigManager configManager;
    private MessageManager messageManager;
    private DatabaseManager databaseManager;
    private PlayerDAO playerDAO;
    private PasswordHasher passwordHasher;
    private PremiumChecker premiumChecker;
    private CaptchaManager captchaManager;
    private AuthManager authManager;

    @Override
    public void onEnable() {
        // Set first, so getInstance returns this plugin for any code that runs during the rest of
        // enable.
        instance = this;

        // Writes the bundled config.yml to the data folder if none exists, so the ConfigManager
        // built next has a file to read.
        saveDefaultConfig();

        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);

        // Any exception from construction or initialize is caught here. Disabling and returning
        // means no listeners or commands are registered against a missing database, and the null
        // checks in onDisable cover the fields that were never set.
        try {
            databaseManager = new DatabaseManager(this, configManager);
            databaseManager.initialize();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialize database. Disabling MaanAuth.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        playerDAO = new PlayerDAO(databaseManager);
        passwordHasher = new PasswordHasher(configManager);
        premiumChecker = new PremiumChecker(configManager);

        captchaManager = new CaptchaManager(this, configManager, messageManager);

        // The auth manager takes every service built above, so it must be created after them. It
        // must also exist before the listeners and commands, which all share this one instance.
        authManager = new AuthManager(this, configManager, messageManager, playerDAO,
                passwordHasher, premiumChecker, captchaManager);

        getServer().getPluginManager().registerEvents(
                new PlayerJoinQuitListener(this, authManager, configManager, messageManager), this);
        getServer().getPluginManager().registerEvents(
                new RestrictionListener(authManager, configManager), this);

        registerCommand("register", new RegisterCommand(authManager, messageManager));
        registerCommand("login", new LoginCommand(authManager, messageManager));
        registerCommand("logout", new LogoutCommand(authManager, messageManager));
        registerCommand("changepassword", new ChangePasswordCommand(authManager, messageManager));
        registerCommand("unregister", new UnregisterCommand(authManager, messageManager));
        registerCommand("captcha", new CaptchaCommand(authManager, captchaManager, messageManager));
        registerCommand("2fa", new TwoFactorCommand(authManager, messageManager));
        registerCommand("premium", new PremiumCommand(premiumChecker, messageManager));
        registerCommand("maanauth", new AdminCommand(this, authManager, configManager, messageManager));

        getLogger().info("MaanAuth enabled — " + getServer().getOnlinePlayers().size() + " players online.");
    }

    @Override
    public void onDisable() {
        // Fields can be null when enable returned early on a database failure. The auth manager is
        // shut down first, while the database manager is still open.
        if (authManager != null) {
            authManager.saveAllOnlinePlayersLocationAndShutdown();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        getLogger().info("MaanAuth disabled.");
    }

    /**
     * Binds an executor to a command declared in plugin.yml. getCommand gives null for an
     * undeclared name, and that case is logged rather than thrown, so one missing entry does not
     * stop enable. An executor that also implements TabCompleter is used for completion too.
     */
    private void registerCommand(String name, CommandExecutor executor) {
        PluginCommand cmd = getCommand(name);
        if (cmd != null) {
            cmd.setExecutor(executor);
            if (executor instanceof TabCompleter tc) {
                cmd.setTabCompleter(tc);
            }
        } else {
            getLogger().warning("Could not register command /" + name + " (missing from plugin.yml?)");
        }
    }

    public static MaanAuth getInstance() { return instance; }
    public ConfigManager getConfigManager() { return configManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public AuthManager getAuthManager() { return authManager; }
}
