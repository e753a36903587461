package com.quadavan.maanauth.config;

import com.quadavan.maanauth.MaanAuth;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed access to config.yml. Getters read the loaded file at call time, so a reload takes effect
 * at once.
 */
public class ConfigManager {

    private final MaanAuth plugin;
    private FileConfiguration config;

    public ConfigManager(MaanAuth plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    public void reload() {
        plugin.reloadConfig();
        config = plugin.getConfig();
    }

    // Database
    public String getDatabaseType() { return config.getString("database.type"); }
    public String getSqliteFile() { return config.getString("database.sqlite-file"); }
    public String getMysqlHost() { return config.getString("database.mysql.host"); }
    public int getMysqlPort() { return config.getInt("database.mysql.port"); }
    public String getMysqlDatabase() { return config.getString("database.mysql.database"); }
    public String getMysqlUsername() { return config.getString("database.mysql.username"); }
    public String getMysqlPassword() { return config.getString("database.mysql.password"); }

    // Hashing
    public String getHashAlgorithm() { return config.getString("hashing.algorithm"); }
    public int getArgon2Iterations() { return config.getInt("hashing.argon2.iterations"); }
    public int getArgon2MemoryKb() { return config.getInt("hashing.argon2.memory-kb"); }
    public int getArgon2Parallelism() { return config.getInt("hashing.argon2.parallelism"); }
    public int getBcryptCost() { return config.getInt("hashing.bcrypt-cost"); }

    // Password rules
    public int getMinPasswordLength() { return config.getInt("password.min-length"); }
    public int getMaxPasswordLength() { return config.getInt("password.max-length"); }
    public boolean isRequireUppercase() { return config.getBoolean("password.require-uppercase"); }
    public boolean isRequireNumber() { return config.getBoolean("password.require-number"); }
    public boolean isRequireSpecialChar() { return config.getBoolean("password.require-special"); }
    public boolean isRejectUsernameAsPassword() { return config.getBoolean("password.reject-username"); }

    // Sessions
    public boolean isSessionsEnabled() { return config.getBoolean("sessions.enabled"); }
    public int getSessionsDurationMinutes() { return config.getInt("sessions.duration-minutes"); }

    // Captcha
    public boolean isCaptchaEnabled() { return config.getBoolean("captcha.enabled"); }
    public int getCaptchaTriggerAfter() { return config.getInt("captcha.trigger-after-failures"); }
    public int getCaptchaLength() { return config.getInt("captcha.length"); }
    public String getCaptchaDisplay() { return config.getString("captcha.display"); }

    // Brute force
    public boolean isBruteForceEnabled() { return config.getBoolean("brute-force.enabled"); }
    public int getLockAfterAttempts() { return config.getInt("brute-force.lock-after-attempts"); }
    public int getLockDurationSeconds() { return config.getInt("brute-force.lock-seconds"); }
    public List<Integer> getBruteForceDelays() { return config.getIntegerList("brute-force.delays"); }

    // Anti-bot
    public boolean isAntiBotEnabled() { return config.getBoolean("anti-bot.enabled"); }
    public int getAntiBotMinRejoinSeconds() { return config.getInt("anti-bot.min-rejoin-seconds"); }

    // Premium
    public boolean isPremiumEnabled() { return config.getBoolean("premium.enabled"); }
    public boolean isPremiumAutoDetect() { return config.getBoolean("premium.auto-detect"); }
    public boolean isPremiumAutoLogin() { return config.getBoolean("premium.auto-login"); }
    public int getPremiumCacheMinutes() { return config.getInt("premium.cache-minutes"); }
    public String getPremiumLookupUrl() { return config.getString("premium.lookup-url"); }

    // Two-factor
    public boolean isTwoFactorEnabled() { return config.getBoolean("two-factor.enabled"); }
    public boolean isTwoFactorEnforceOnLogin() { return config.getBoolean("two-factor.enforce-on-login"); }

    // Login
    public int getLoginTimeoutSeconds() { return config.getInt("login.timeout-seconds"); }
    public int getReminderIntervalSeconds() { return config.getInt("login.reminder-interval-seconds"); }
    public boolean isLastLocationEnabled() { return config.getBoolean("login.restore-last-location"); }
    public String getLoginSound() { return config.getString("login.sound"); }
    public String getLoginTitle() { return config.getString("login.title"); }
    public boolean isLoginFirework() { return config.getBoolean("login.firework"); }

    // Restrictions
    public boolean isFreezePlayer() { return config.getBoolean("restrictions.freeze-player"); }
    public boolean isHideUnauthenticated() { return config.getBoolean("restrictions.hide-unauthenticated"); }

    // Spawn, which /maanauth setauthlocation and clearauthlocation set as the auth location
    public String getSpawnWorld() { return config.getString("spawn.world", ""); }
    public double getSpawnX() { return config.getDouble("spawn.x"); }
    public double getSpawnY() { return config.getDouble("spawn.y"); }
    public double getSpawnZ() { return config.getDouble("spawn.z"); }
    public float getSpawnYaw() { return (float) config.getDouble("spawn.yaw"); }
    public float getSpawnPitch() { return (float) config.getDouble("spawn.pitch"); }

    public void setAuthLocation(Location location) {
        config.set("spawn.world", location.getWorld().getName());
        config.set("spawn.x", location.getX());
        config.set("spawn.y", location.getY());
        config.set("spawn.z", location.getZ());
        config.set("spawn.yaw", (double) location.getYaw());
        config.set("spawn.pitch", (double) location.getPitch());
        plugin.saveConfig();
    }

    /** No world is named "", so players with no saved location then stay where they are. */
    public void clearAuthLocation() {
        config.set("spawn.world", "");
        plugin.saveConfig();
    }
}
