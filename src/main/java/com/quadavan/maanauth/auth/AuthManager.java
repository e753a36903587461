/*
 * Runs each player's authentication on a Bukkit server, from join to quit. A join freezes the
 * player and loads their account asynchronously through PlayerDAO. It then picks premium
 * auto-login, a stored-session restore, or a register/login prompt with a kick timeout and a title
 * reminder. The command methods read the per-UUID AuthSession stage in the shared maps and move it
 * forward, and completeAuthentication is the common exit that unfreezes, teleports, plays effects
 * and records a session. Hashing and lookups run off the main thread, and their results are handed
 * back through the scheduler's runTask before they touch the player.
 */
package com.quadavan.maanauth.auth;

import com.quadavan.maanauth.MaanAuth;
import com.quadavan.maanauth.captcha.CaptchaManager;
import com.quadavan.maanauth.config.ConfigManager;
import com.quadavan.maanauth.config.MessageManager;
import com.quadavan.maanauth.database.PlayerDAO;
import com.quadavan.maanauth.model.PlayerAccount;
import com.quadavan.maanauth.premium.PremiumChecker;
import com.quadavan.maanauth.security.PasswordHasher;
import com.quadavan.maanauth.security.TwoFactorManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;

/**
 * Holds all in-memory auth state, keyed by player UUID, for players who are online; handleQuit
 * removes a player's entries from every per-player map.
 */
public class AuthManager {

    private final MaanAuth plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final PlayerDAO playerDAO;
    private final PasswordHasher passwordHasher;
    private final PremiumChecker premiumChecker;
    private final CaptchaManager captchaManager;
    /**
     * Built here instead of being passed in; it is used only to create secrets in enableTwoFactor
     * and to check codes in verifyTwoFactor.
     */
    private final TwoFactorManager twoFactorManager = new TwoFactorManager();

    /**
     * An entry exists once join handling has chosen a path, and its Stage is what every command
     * checks before acting; isAuthenticated reads only this map.
     */
    private final Map<UUID, AuthSession> sessions = new ConcurrentHashMap<>();
    /**
     * The account object for the player's stay, changed in place by the methods below and written
     * back through playerDAO.update; login and the 2FA methods depend on it being present.
     */
    private final Map<UUID, PlayerAccount> loadedAccounts = new ConcurrentHashMap<>();
    /**
     * Scheduler task ids of pending kick timeouts; scheduleTimeout cancels any old id before
     * storing a new one, so a UUID has at most one entry.
     */
    private final Map<UUID, Integer> timeoutTasks = new ConcurrentHashMap<>();
    /**
     * Task ids of repeating reminder titles, kept one per UUID in the same way by startReminder.
     */
    private final Map<UUID, Integer> reminderTasks = new ConcurrentHashMap<>();
    /**
     * Set when the password was right but a TOTP code is still owed; it is cleared on 2FA success,
     * on completeAuthentication and on quit.
     */
    private final Map<UUID, Boolean> pendingTwoFactor = new ConcurrentHashMap<>();

    // Anti-bot tracking (in-memory only)
    private final Map<String, Long> lastJoinByIp = new ConcurrentHashMap<>();

    public AuthManager(MaanAuth plugin, ConfigManager configManager, MessageManager messageManager,
                       PlayerDAO playerDAO, PasswordHasher passwordHasher, PremiumChecker premiumChecker,
                       CaptchaManager captchaManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.playerDAO = playerDAO;
        this.passwordHasher = passwordHasher;
        this.premiumChecker = premiumChecker;
        this.captchaManager = captchaManager;
    }

    /**
     * Freezes first so the player cannot act while the async account lookup runs. With anti-bot
     * on, every join stamps its address, so the gap measured is between two joins from that
     * address. Example: a minimum of 5 seconds and a rejoin 3200 ms later gives 3 < 5, which
     * forces a captcha.
     */
    public void handleJoin(Player player) {
        UUID uuid = player.getUniqueId();
        freeze(player);

        // Anti-bot: detect suspiciously fast rejoins from the same IP.
        String ip = addressOf(player);
        boolean suspiciousRejoin = false;
        if (configManager.isAntiBotEnabled()) {
            // put stores the new time and returns the previous one, so one call both records this
            // join and fetches the last.
            Long last = lastJoinByIp.put(ip, System.currentTimeMillis());
            if (last != null) {
                // Integer division truncates, so 4999 ms counts as 4 seconds.
                long secondsSince = (System.currentTimeMillis() - last) / 1000L;
                suspiciousRejoin = secondsSince < configManager.getAntiBotMinRejoinSeconds();
            }
        }
        // Copied into an effectively final local so the lambdas below can capture it.
        final boolean forceCaptcha = suspiciousRejoin;

        // The callback runs on whatever thread completes the lookup, so all work on the player is
        // deferred to runTask.
        playerDAO.find(uuid).thenAccept(optional -> {
            // All four must hold; a player without an online-mode UUID skips the premium name
            // lookup entirely.
            boolean premiumFeatureOn = configManager.isPremiumEnabled()
                    && configManager.isPremiumAutoDetect()
                    && configManager.isPremiumAutoLogin()
                    && hasOnlineModeIdentity(player);

            if (premiumFeatureOn) {
                premiumChecker.isPremium(player.getName()).thenAccept(isPremiumName -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player may have left while the lookups were running.
                    if (!player.isOnline()) return;

                    // Only auto-login premium players if their stored account is (or will become) premium.
                    if (isPremiumName && (optional.isEmpty() || optional.get().isPremium())) {
                        handlePremiumJoin(player, optional);
                    } else {
                        proceedNormalJoin(player, optional, forceCaptcha);
                    }
                }));
            } else {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    proceedNormalJoin(player, optional, forceCaptcha);
                });
            }
        }).exceptionally(ex -> {
            // Catches a failed lookup and any exception thrown in the callback above, but not
            // failures inside the nested premium check chain.
            plugin.getLogger().log(Level.SEVERE, "Error loading account for " + player.getName(), ex);
            // Without an account lookup the player could neither register nor log in, so they are
            // kicked and can join again.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) player.kickPlayer(messageManager.get("account-load-failed"));
            });
            // exceptionally needs a value of the future's Void type, so null is returned.
            return null;
        });
    }

    /**
     * Runs on the main thread. For an existing account, a session is created at AWAITING_LOGIN
     * only so completeAuthentication has a stage to move to AUTHENTICATED.
     */
    private void handlePremiumJoin(Player player, Optional<PlayerAccount> optional) {
        UUID uuid = player.getUniqueId();

        if (optional.isPresent()) {
            PlayerAccount account = optional.get();
            loadedAccounts.put(uuid, account);
            AuthSession session = new AuthSession(uuid, AuthSession.Stage.AWAITING_LOGIN);
            sessions.put(uuid, session);

            account.setLastLogin(System.currentTimeMillis());
            account.setLastIp(addressOf(player));
            // The update and the log call are not awaited; the player is authenticated at once.
            playerDAO.update(account);
            playerDAO.log(uuid, player.getName(), addressOf(player), "PREMIUM_AUTO_LOGIN");

            completeAuthentication(player, session, account);
            player.sendMessage(messageManager.get("premium-auto-login-chat"));
            // The three numbers are Bukkit title fade-in, stay and fade-out times in ticks.
            player.sendTitle(messageManager.get("premium-auto-login-title"),
                    messageManager.get("premium-auto-login-subtitle", Map.of("player", player.getName())),
                    10, 60, 20);
        } else {
            // First premium join: create account with a random password they never need to type.
            AuthSession session = new AuthSession(uuid, AuthSession.Stage.AWAITING_REGISTRATION);
            // The session is stored before hashing starts, so commands sent meanwhile see
            // AWAITING_REGISTRATION.
            sessions.put(uuid, session);

            // A random UUID string serves as the password; only its hash is kept, and hashing is
            // moved off the main thread.
            String randomPassword = UUID.randomUUID().toString();
            CompletableFuture.supplyAsync(() -> passwordHasher.hash(randomPassword)).thenAccept(hash ->
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (!player.isOnline()) return;

                        // The account is built back on the main thread after the hash is ready,
                        // and only if the player is still online.
                        PlayerAccount newAccount = new PlayerAccount(uuid, player.getName());
                        newAccount.setPasswordHash(hash);
                        newAccount.setHashAlgorithm(configManager.getHashAlgorithm());
                        // Marked premium, so the check on a later join lets this account
                        // auto-login again.
                        newAccount.setPremium(true);
                        newAccount.setRegisteredAt(System.currentTimeMillis());
                        newAccount.setLastLogin(System.currentTimeMillis());
                        newAccount.setLastIp(addressOf(player));
                        playerDAO.insert(newAccount);
                        loadedAccounts.put(uuid, newAccount);
                        playerDAO.log(uuid, player.getName(), addressOf(player), "PREMIUM_AUTO_REGISTER");

                        completeAuthentication(player, session, newAccount);
                        player.sendMessage(messageManager.get("premium-auto-register-chat"));
                        player.sendTitle(messageManager.get("premium-auto-register-title"),
                                messageManager.get("premium-auto-register-subtitle"), 10, 60, 20);
                    }));
        }
    }

    /**
     * Chooses between a stored-session restore, a login prompt and a register prompt. Every branch
     * ends with a session entry for the player.
     */
    private void proceedNormalJoin(Player player, Optional<PlayerAccount> optional, boolean forceCaptcha) {
        UUID uuid = player.getUniqueId();

        if (optional.isPresent()) {
            PlayerAccount account = optional.get();
            loadedAccounts.put(uuid, account);

            if (configManager.isSessionsEnabled()) {
                String ip = addressOf(player);
                // A failed session lookup counts as no session, so the player falls back to the
                // login prompt instead of being stuck.
                playerDAO.hasValidSession(uuid, ip).exceptionally(ex -> false).thenAccept(valid -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    // A forced captcha outranks a valid session, so a fast rejoin has to go
                    // through the login prompt.
                    if (valid && !forceCaptcha) {
                        AuthSession session = new AuthSession(uuid, AuthSession.Stage.AWAITING_LOGIN);
                        sessions.put(uuid, session);
                        account.setLastLogin(System.currentTimeMillis());
                        // Uses the address captured before the async lookup, the same one the
                        // session was checked against.
                        account.setLastIp(ip);
                        playerDAO.update(account);
                        playerDAO.log(uuid, player.getName(), ip, "SESSION_RESTORE");
                        completeAuthentication(player, session, account);
                        player.sendMessage(messageManager.get("session-restored-chat"));
                        player.sendTitle(messageManager.get("session-restored-title"),
                                messageManager.get("session-restored-subtitle", Map.of("player", player.getName())),
                                10, 50, 20);
                    } else {
                        promptLoginStage(player, account, forceCaptcha);
                    }
                }));
            } else {
                promptLoginStage(player, account, forceCaptcha);
            }
        } else {
            // No stored account means registration; this path never issues a captcha.
            sessions.put(uuid, new AuthSession(uuid, AuthSession.Stage.AWAITING_REGISTRATION));
            messageManager.send(player, "prompt-register");
            startReminder(player, "prompt-register-title", "prompt-register-subtitle");

            // The premium notice is informational only; the session stays at
            // AWAITING_REGISTRATION, and a non-premium answer sends nothing.
            if (configManager.isPremiumEnabled() && configManager.isPremiumAutoDetect()) {
                premiumChecker.isPremium(player.getName()).thenAccept(premium -> {
                    if (premium) {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (player.isOnline()) messageManager.send(player, "premium-detected");
                        });
                    }
                });
            }
            // Started after the prompt, so an unregistered player who stays idle is kicked once
            // the configured time has passed.
            scheduleTimeout(player);
        }
    }

    /**
     * A captcha is needed when it was forced or the stored failure count already reached the
     * trigger. Example: with a trigger of 3, an account that ended its last visit with 3 failures
     * gets a captcha on this join, since the count resets only after a successful login.
     */
    private void promptLoginStage(Player player, PlayerAccount account, boolean forceCaptcha) {
        UUID uuid = player.getUniqueId();
        sessions.put(uuid, new AuthSession(uuid, AuthSession.Stage.AWAITING_LOGIN));
        messageManager.send(player, "prompt-login");
        startReminder(player, "prompt-login-title", "prompt-login-subtitle");

        boolean needsCaptcha = forceCaptcha
                || (configManager.isCaptchaEnabled() && account.getFailedAttempts() >= configManager.getCaptchaTriggerAfter());
        if (needsCaptcha) {
            captchaManager.issue(player);
        }
        scheduleTimeout(player);
    }

    /**
     * Timeout and reminder tasks are cancelled before the session is dropped. Logout time and
     * location are saved only when an account was loaded, whatever the stage reached.
     */
    public void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();

        cancelTimeout(uuid);
        cancelReminder(uuid);
        captchaManager.clear(uuid);
        pendingTwoFactor.remove(uuid);
        sessions.remove(uuid);
        PlayerAccount account = loadedAccounts.remove(uuid);
        if (account != null) {
            account.setLastLogout(System.currentTimeMillis());
            if (configManager.isLastLocationEnabled()) {
                Location loc = player.getLocation();
                // A location whose world is null is stored with a null world name.
                account.setWorld(loc.getWorld() != null ? loc.getWorld().getName() : null);
                account.setX(loc.getX());
                account.setY(loc.getY());
                account.setZ(loc.getZ());
                account.setYaw(loc.getYaw());
                account.setPitch(loc.getPitch());
            }
            playerDAO.update(account);
        }
    }

    /**
     * Guards run in this order: stage, then the confirmation match, then password rules, and only
     * then the costly hash. A missing session also gets the already-registered message.
     */
    public void register(Player player, String password, String confirm) {
        UUID uuid = player.getUniqueId();
        AuthSession session = sessions.get(uuid);
        if (session == null || session.getStage() != AuthSession.Stage.AWAITING_REGISTRATION) {
            messageManager.send(player, "already-registered");
            return;
        }
        if (!password.equals(confirm)) {
            messageManager.send(player, "password-mismatch");
            return;
        }

        String validationError = validatePassword(player.getName(), password);
        if (validationError != null) {
            player.sendMessage(validationError);
            return;
        }

        // The session captured here is the same object completeAuthentication later marks
        // authenticated.
        CompletableFuture.supplyAsync(() -> passwordHasher.hash(password)).thenAccept(hash ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    PlayerAccount account = new PlayerAccount(uuid, player.getName());
                    account.setPasswordHash(hash);
                    account.setHashAlgorithm(configManager.getHashAlgorithm());
                    account.setRegisteredAt(System.currentTimeMillis());
                    account.setLastLogin(System.currentTimeMillis());
                    account.setLastIp(addressOf(player));
                    // The row is inserted before the account is cached and the session completed,
                    // all on the main thread.
                    playerDAO.insert(account);
                    loadedAccounts.put(uuid, account);
                    playerDAO.log(uuid, player.getName(), addressOf(player), "REGISTER");
                    completeAuthentication(player, session, account);
                    messageManager.send(player, "register-success");
                }));
    }

    /**
     * Needs a loaded account at AWAITING_LOGIN. A pending captcha and an active lock both reject
     * before any hashing. Example: lockedUntil 90500 ms ahead shows 90 seconds.
     */
    public void login(Player player, String password) {
        UUID uuid = player.getUniqueId();
        AuthSession session = sessions.get(uuid);
        PlayerAccount account = loadedAccounts.get(uuid);
        if (session == null || account == null || session.getStage() != AuthSession.Stage.AWAITING_LOGIN) {
            messageManager.send(player, "not-registered");
            return;
        }

        if (captchaManager.isRequired(uuid)) {
            messageManager.send(player, "captcha-required");
            return;
        }

        // Taken before the async verify and reused below as the login time.
        long now = System.currentTimeMillis();
        if (account.getLockedUntil() > now) {
            long remaining = (account.getLockedUntil() - now) / 1000L;
            messageManager.send(player, "account-locked", Map.of("seconds", String.valueOf(remaining)));
            return;
        }

        // The password is checked off the main thread against the hash cached on the account.
        CompletableFuture.supplyAsync(() -> passwordHasher.verify(password, account.getPasswordHash()))
                .thenAccept(valid -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;

                    if (valid) {
                        account.setFailedAttempts(0);
                        account.setLastLogin(now);
                        account.setLastIp(addressOf(player));
                        playerDAO.update(account);
                        playerDAO.log(uuid, player.getName(), addressOf(player), "LOGIN");

                        // TOTP is demanded only when both config switches and the account's own
                        // flag are set.
                        boolean needsTwoFactor = configManager.isTwoFactorEnabled()
                                && configManager.isTwoFactorEnforceOnLogin()
                                && account.isTotpEnabled();
                        if (needsTwoFactor) {
                            // At this stage isAuthenticated stays false and the player stays
                            // frozen; the timeout from the login prompt is still pending, so
                            // verifyTwoFactor must succeed before it fires.
                            session.setStage(AuthSession.Stage.AWAITING_2FA);
                            pendingTwoFactor.put(uuid, true);
                            messageManager.send(player, "twofa-required-prompt");
                            player.sendTitle(messageManager.get("twofa-required-title"),
                                    messageManager.get("twofa-required-subtitle"), 10, 60, 10);
                        } else {
                            completeAuthentication(player, session, account);
                            messageManager.send(player, "login-success");
                        }
                    } else {
                        handleFailedLogin(player, session, account);
                    }
                }));
    }

    /**
     * Counts the failure on both the session and the account; the account count is saved and
     * decides locking and captchas on later joins. Example: with lock-after 5 and 300 seconds, the
     * fifth failure sets lockedUntil to now plus 300000 ms.
     */
    private void handleFailedLogin(Player player, AuthSession session, PlayerAccount account) {
        session.incrementSessionFailedAttempts();
        account.setFailedAttempts(account.getFailedAttempts() + 1);

        if (configManager.isBruteForceEnabled() && account.getFailedAttempts() >= configManager.getLockAfterAttempts()) {
            account.setLockedUntil(System.currentTimeMillis() + configManager.getLockDurationSeconds() * 1000L);
            messageManager.send(player, "account-locked",
                    Map.of("seconds", String.valueOf(configManager.getLockDurationSeconds())));
        } else {
            // Below the lock threshold, the message names the configured delay for this attempt
            // number.
            int delay = delayForAttempt(account.getFailedAttempts());
            messageManager.send(player, "wrong-password", Map.of("delay", String.valueOf(delay)));
        }

        // Checked separately from locking, so one failure can both lock the account and issue a
        // captcha.
        if (configManager.isCaptchaEnabled() && account.getFailedAttempts() >= configManager.getCaptchaTriggerAfter()) {
            captchaManager.issue(player);
        }

        playerDAO.update(account);
        playerDAO.log(player.getUniqueId(), player.getName(), addressOf(player), "LOGIN_FAIL");
    }

    /**
     * Attempt n uses index n-1, clamped to the list's bounds. Example: delays [0, 2, 5] give 2 for
     * attempt 2 and 5 for attempt 7, and attempt 0 reads index 0. Negative entries come back as 0.
     */
    private int delayForAttempt(int attemptNumber) {
        List<Integer> delays = configManager.getBruteForceDelays();
        if (delays.isEmpty()) return 0;
        int idx = Math.min(attemptNumber - 1, delays.size() - 1);
        return Math.max(0, delays.get(Math.max(idx, 0)));
    }

    /**
     * Keeps the session and loaded account but returns the stage to AWAITING_LOGIN, so /login
     * works without reloading. Deleting the stored session stops the next join from restoring it.
     */
    public void logout(Player player) {
        UUID uuid = player.getUniqueId();
        AuthSession session = sessions.get(uuid);
        if (session == null || !session.isAuthenticated()) {
            messageManager.send(player, "not-logged-in");
            return;
        }
        session.setStage(AuthSession.Stage.AWAITING_LOGIN);
        // Re-freezes and restarts the timeout and reminder exactly as a fresh login prompt would.
        freeze(player);
        scheduleTimeout(player);
        startReminder(player, "prompt-login-title", "prompt-login-subtitle");

        playerDAO.deleteSession(uuid);
        messageManager.send(player, "logout-success");
        messageManager.send(player, "prompt-login");
    }

    /**
     * The old password is verified first, and the new one is hashed only if it matched;
     * thenCompose keeps both steps off the main thread. A null hash stands for a wrong old
     * password.
     */
    public void changePassword(Player player, String oldPassword, String newPassword, String confirm) {
        UUID uuid = player.getUniqueId();
        PlayerAccount account = loadedAccounts.get(uuid);
        AuthSession session = sessions.get(uuid);
        if (account == null || session == null || !session.isAuthenticated()) {
            messageManager.send(player, "not-logged-in");
            return;
        }
        if (!newPassword.equals(confirm)) {
            messageManager.send(player, "password-mismatch");
            return;
        }

        String validationError = validatePassword(player.getName(), newPassword);
        if (validationError != null) {
            player.sendMessage(validationError);
            return;
        }

        CompletableFuture.supplyAsync(() -> passwordHasher.verify(oldPassword, account.getPasswordHash()))
                .thenCompose(valid -> {
                    // The cast gives the completed future a String type, so both branches have the
                    // same type.
                    if (!valid) return CompletableFuture.completedFuture((String) null);
                    return CompletableFuture.supplyAsync(() -> passwordHasher.hash(newPassword));
                })
                .thenAccept(newHash -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;

                    if (newHash == null) {
                        // Reports a delay of 0; no failure counters are touched on this path.
                        messageManager.send(player, "wrong-password", Map.of("delay", "0"));
                        return;
                    }

                    account.setPasswordHash(newHash);
                    account.setHashAlgorithm(configManager.getHashAlgorithm());
                    playerDAO.update(account);
                    playerDAO.log(uuid, player.getName(), addressOf(player), "PASSWORD_CHANGE");
                    messageManager.send(player, "password-changed");
                }));
    }

    /**
     * After the password is verified, deletes the stored account and session, drops both cached
     * entries, then kicks. A later handleQuit then finds no account to write back.
     */
    public void unregister(Player player, String password) {
        UUID uuid = player.getUniqueId();
        PlayerAccount account = loadedAccounts.get(uuid);
        AuthSession session = sessions.get(uuid);
        if (account == null || session == null || !session.isAuthenticated()) {
            messageManager.send(player, "not-logged-in");
            return;
        }

        CompletableFuture.supplyAsync(() -> passwordHasher.verify(password, account.getPasswordHash()))
                .thenAccept(valid -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!valid) {
                        messageManager.send(player, "wrong-password", Map.of("delay", "0"));
                        return;
                    }

                    playerDAO.delete(uuid);
                    playerDAO.deleteSession(uuid);
                    playerDAO.log(uuid, player.getName(), addressOf(player), "UNREGISTER");

                    loadedAccounts.remove(uuid);
                    sessions.remove(uuid);

                    messageManager.send(player, "unregister-success");
                    player.kickPlayer(messageManager.get("unregister-kick"));
                }));
    }

    /**
     * A wrong answer issues a fresh captcha at once. A right one only clears the captcha gate; the
     * player still has to run /login.
     */
    public void submitCaptcha(Player player, String code) {
        UUID uuid = player.getUniqueId();
        if (!captchaManager.isRequired(uuid)) {
            messageManager.send(player, "no-captcha-pending");
            return;
        }
        if (captchaManager.submit(uuid, code)) {
            messageManager.send(player, "captcha-success");
        } else {
            messageManager.send(player, "captcha-fail");
            captchaManager.issue(player);
        }
    }

    /**
     * Saves a new secret and shows it, but leaves TOTP off until verifyTwoFactor confirms a code.
     * Calling it again before confirming replaces the secret.
     */
    public void enableTwoFactor(Player player) {
        UUID uuid = player.getUniqueId();
        PlayerAccount account = loadedAccounts.get(uuid);
        if (account == null || !isAuthenticated(uuid)) {
            messageManager.send(player, "not-logged-in");
            return;
        }
        if (account.isTotpEnabled()) {
            messageManager.send(player, "twofa-already-enabled");
            return;
        }

        // The secret is saved and shown in chat; TOTP is only turned on once /2fa verify confirms
        // a code from it.
        String secret = twoFactorManager.generateSecret();
        // The secret is saved before it is shown, so a confirmation on a later visit still finds
        // it.
        account.setTotpSecret(secret);
        playerDAO.update(account);
        playerDAO.log(uuid, player.getName(), addressOf(player), "2FA_ENABLE");

        messageManager.send(player, "twofa-setup-chat", Map.of("secret", secret));
        messageManager.send(player, "twofa-enabled-success");
    }

    /**
     * Clears both the flag and the secret, so the setup branch of verifyTwoFactor no longer
     * matches afterwards.
     */
    public void disableTwoFactor(Player player) {
        UUID uuid = player.getUniqueId();
        PlayerAccount account = loadedAccounts.get(uuid);
        if (account == null || !isAuthenticated(uuid)) {
            messageManager.send(player, "not-logged-in");
            return;
        }
        if (!account.isTotpEnabled()) {
            messageManager.send(player, "twofa-not-enabled");
            return;
        }

        account.setTotpEnabled(false);
        account.setTotpSecret(null);
        playerDAO.update(account);
        playerDAO.log(uuid, player.getName(), addressOf(player), "2FA_DISABLE");
        messageManager.send(player, "twofa-disabled-success");
    }

    /**
     * Serves two modes, picked by stage: finishing a login that is waiting on TOTP, or confirming
     * setup for an authenticated player whose secret exists. Wrong codes are logged in the login
     * mode but never counted toward locking.
     */
    public void verifyTwoFactor(Player player, String code) {
        UUID uuid = player.getUniqueId();
        AuthSession session = sessions.get(uuid);
        PlayerAccount account = loadedAccounts.get(uuid);
        if (session == null || account == null) {
            messageManager.send(player, "twofa-not-enabled");
            return;
        }

        // Only this branch completes authentication; the setup branch below only switches the flag
        // on.
        if (session.getStage() == AuthSession.Stage.AWAITING_2FA) {
            if (twoFactorManager.verify(account.getTotpSecret(), code)) {
                pendingTwoFactor.remove(uuid);
                playerDAO.log(uuid, player.getName(), addressOf(player), "2FA_VERIFIED");
                completeAuthentication(player, session, account);
                messageManager.send(player, "login-success");
            } else {
                messageManager.send(player, "twofa-invalid-code");
                playerDAO.log(uuid, player.getName(), addressOf(player), "2FA_FAIL");
            }
        } else if (session.isAuthenticated() && account.getTotpSecret() != null) {
            // Code confirmation outside the forced-2FA flow: the first right code after /2fa enable turns TOTP on.
            if (twoFactorManager.verify(account.getTotpSecret(), code)) {
                account.setTotpEnabled(true);
                playerDAO.update(account);
                messageManager.send(player, "twofa-setup-confirmed");
            } else {
                messageManager.send(player, "twofa-invalid-code");
            }
        } else {
            messageManager.send(player, "twofa-not-enabled");
        }
    }

    /**
     * The common finishing step for every successful path. The stage is set first so the reminder
     * task and visibility checks see the player as authenticated. Example: a 30-minute session
     * lifetime stores now plus 1800000 ms.
     */
    private void completeAuthentication(Player player, AuthSession session, PlayerAccount account) {
        session.setStage(AuthSession.Stage.AUTHENTICATED);
        cancelTimeout(player.getUniqueId());
        cancelReminder(player.getUniqueId());
        captchaManager.clear(player.getUniqueId());
        pendingTwoFactor.remove(player.getUniqueId());

        unfreeze(player);
        restoreLocation(player, account);
        applyLoginEffects(player);

        if (configManager.isSessionsEnabled()) {
            long expiresAt = System.currentTimeMillis() + configManager.getSessionsDurationMinutes() * 60_000L;
            playerDAO.upsertSession(player.getUniqueId(), addressOf(player), expiresAt);
        }
    }

    /**
     * Uses the saved location when that is enabled and its world is loaded, otherwise the
     * configured spawn. If neither world exists, the player is not moved.
     */
    private void restoreLocation(Player player, PlayerAccount account) {
        if (configManager.isLastLocationEnabled() && account.hasSavedLocation()) {
            World world = Bukkit.getWorld(account.getWorld());
            if (world != null) {
                player.teleport(new Location(world, account.getX(), account.getY(), account.getZ(),
                        account.getYaw(), account.getPitch()));
                return;
            }
        }
        World spawnWorld = Bukkit.getWorld(configManager.getSpawnWorld());
        if (spawnWorld != null) {
            player.teleport(new Location(spawnWorld, configManager.getSpawnX(), configManager.getSpawnY(),
                    configManager.getSpawnZ(), configManager.getSpawnYaw(), configManager.getSpawnPitch()));
        }
    }

    /**
     * The sound name must match a Sound enum constant exactly; an unknown name is skipped without
     * affecting the rest.
     */
    private void applyLoginEffects(Player player) {
        try {
            Sound sound = Sound.valueOf(configManager.getLoginSound());
            player.playSound(player.getLocation(), sound, 1f, 1f);
        } catch (IllegalArgumentException ignored) {
        }

        // MessageManager.color turns the configured color codes into formatting before the title
        // is sent.
        player.sendTitle(MessageManager.color(configManager.getLoginTitle()), "", 10, 40, 10);

        if (configManager.isLoginFirework()) {
            spawnLoginFirework(player);
        }
    }

    /**
     * Spawns a firework one block above the player with power 0 and detonates it 2 ticks later,
     * about a tenth of a second at 20 ticks per second.
     */
    private void spawnLoginFirework(Player player) {
        try {
            Firework firework = player.getWorld().spawn(
                    player.getLocation().add(0, 1, 0), Firework.class);
            FireworkMeta meta = firework.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                    .withColor(Color.YELLOW, Color.AQUA)
                    .withFade(Color.WHITE)
                    .with(FireworkEffect.Type.BALL)
                    .trail(true)
                    .build());
            meta.setPower(0);
            firework.setFireworkMeta(meta);
            // Detonate almost immediately.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!firework.isDead()) {
                    firework.detonate();
                }
            }, 2L);
        } catch (Exception ignored) {
            // Firework effects are cosmetic and must never break the login flow.
        }
    }

    /**
     * Zero walk and fly speed stop movement. With hiding on, authenticated players stop seeing
     * this player, and this player stops seeing other unauthenticated ones.
     */
    private void freeze(Player player) {
        if (configManager.isFreezePlayer()) {
            player.setWalkSpeed(0f);
            player.setFlySpeed(0f);
        }
        if (configManager.isHideUnauthenticated()) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (isAuthenticated(other.getUniqueId())) {
                    other.hidePlayer(plugin, player);
                } else {
                    player.hidePlayer(plugin, other);
                }
            }
        }
    }

    /**
     * Sets 0.2 and 0.1, the Bukkit default walk and fly speeds, even when freezing is disabled in
     * config.
     */
    private void unfreeze(Player player) {
        player.setWalkSpeed(0.2f);
        player.setFlySpeed(0.1f);
        if (configManager.isHideUnauthenticated()) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                other.showPlayer(plugin, player);
                // Only authenticated players become visible again to this player; unauthenticated
                // ones stay hidden.
                if (isAuthenticated(other.getUniqueId())) player.showPlayer(plugin, other);
            }
        }
    }

    /**
     * The delay is seconds times 20 ticks, so 60 seconds becomes 1200 ticks. The kick happens only
     * if the player is still online and not authenticated when it fires.
     */
    private void scheduleTimeout(Player player) {
        UUID uuid = player.getUniqueId();
        cancelTimeout(uuid);
        int taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> {
            AuthSession session = sessions.get(uuid);
            // Rechecked at fire time, since logout or a new prompt may have reset the stage
            // meanwhile.
            if (session != null && !session.isAuthenticated() && player.isOnline()) {
                player.kickPlayer(messageManager.get("login-timeout"));
            }
        }, configManager.getLoginTimeoutSeconds() * 20L);
        timeoutTasks.put(uuid, taskId);
    }

    private void cancelTimeout(UUID uuid) {
        Integer taskId = timeoutTasks.remove(uuid);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    /**
     * An interval of 0 or less turns reminders off. The task starts at tick 0 and repeats every
     * interval. Example: 5 seconds gives a 100-tick period and a 110-tick stay, so each title is
     * still up when the next one arrives.
     */
    private void startReminder(Player player, String titleKey, String subtitleKey) {
        cancelReminder(player.getUniqueId());
        int intervalSeconds = configManager.getReminderIntervalSeconds();
        if (intervalSeconds <= 0) return;

        UUID uuid = player.getUniqueId();
        long periodTicks = intervalSeconds * 20L;

        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // The task cancels itself once the player leaves or authenticates.
            if (!player.isOnline() || isAuthenticated(uuid)) {
                cancelReminder(uuid);
                return;
            }
            // Skips a round while a captcha is pending but keeps running.
            if (captchaManager.isRequired(uuid)) {
                // Captcha takes priority over reminders.
                return;
            }
            player.sendTitle(messageManager.get(titleKey), messageManager.get(subtitleKey), 0, (int) periodTicks + 10, 10);
        }, 0L, periodTicks);
        reminderTasks.put(uuid, taskId);
    }

    private void cancelReminder(UUID uuid) {
        Integer taskId = reminderTasks.remove(uuid);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    /**
     * Returns the message for the first failing rule, or null when all pass. The special-character
     * rule passes if any character is neither a letter nor a digit, so "Abc123!" passes and
     * "Abc123" fails. The username check ignores case.
     */
    private String validatePassword(String username, String password) {
        if (password.length() < configManager.getMinPasswordLength()) {
            return messageManager.get("password-too-short", Map.of("min", String.valueOf(configManager.getMinPasswordLength())));
        }
        if (password.length() > configManager.getMaxPasswordLength()) {
            return messageManager.get("password-too-long", Map.of("max", String.valueOf(configManager.getMaxPasswordLength())));
        }
        if (configManager.isRequireUppercase() && password.chars().noneMatch(Character::isUpperCase)) {
            return messageManager.get("password-needs-uppercase");
        }
        if (configManager.isRequireNumber() && password.chars().noneMatch(Character::isDigit)) {
            return messageManager.get("password-needs-number");
        }
        if (configManager.isRequireSpecialChar() && password.chars().allMatch(Character::isLetterOrDigit)) {
            return messageManager.get("password-needs-special");
        }
        if (configManager.isRejectUsernameAsPassword() && password.equalsIgnoreCase(username)) {
            return messageManager.get("password-equals-username");
        }
        return null;
    }

    /**
     * Returns "unknown" when the player has no socket address; the result is used as the session
     * key and in every log entry.
     */
    private String addressOf(Player player) {
        return player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
    }

    // Online-mode (Mojang-authenticated) profiles carry random version 4 UUIDs; offline profiles are name-derived.
    private boolean hasOnlineModeIdentity(Player player) {
        // Example: offline-mode UUIDs built from the name are version 3, so they fail here and
        // skip the premium lookup.
        return player.getUniqueId().version() == 4;
    }

    /**
     * An unknown UUID counts as not authenticated.
     */
    public boolean isAuthenticated(UUID uuid) {
        AuthSession session = sessions.get(uuid);
        return session != null && session.isAuthenticated();
    }

    /**
     * True from the moment join handling chooses a path until quit or unregister, at any stage.
     */
    public boolean hasSession(UUID uuid) {
        return sessions.containsKey(uuid);
    }

    /**
     * Returns the shared session object, so changes made by callers affect the live flow.
     */
    public AuthSession getSession(UUID uuid) {
        return sessions.get(uuid);
    }

    /**
     * Returns the live cached account, the same instance the methods above update and save.
     */
    public PlayerAccount getLoadedAccount(UUID uuid) {
        return loadedAccounts.get(uuid);
    }

    public PlayerDAO getPlayerDAO() {
        return playerDAO;
    }

    /**
     * Runs the full quit teardown for each online player, so tasks are cancelled and each loaded
     * account is written back with its location.
     */
    public void saveAllOnlinePlayersLocationAndShutdown() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            handleQuit(player);
        }
    }
}
