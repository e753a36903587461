package com.quadavan.maanauth.database;

import com.quadavan.maanauth.model.PlayerAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Accounts, login history and stored sessions. Every call runs on the database thread and returns
 * a future; values are taken when the call is made.
 */
public class PlayerDAO {

    private static final String COLUMNS = "username, password_hash, hash_algorithm, premium, registered_at, "
            + "last_login, last_logout, last_ip, failed_attempts, locked_until, totp_secret, totp_enabled, "
            + "world, x, y, z, yaw, pitch";

    private final DatabaseManager database;

    public PlayerDAO(DatabaseManager database) {
        this.database = database;
    }

    public CompletableFuture<Optional<PlayerAccount>> find(UUID uuid) {
        return query("SELECT " + COLUMNS + " FROM maanauth_accounts WHERE uuid = ?", rs -> {
            if (!rs.next()) return Optional.empty();
            PlayerAccount a = new PlayerAccount(uuid, rs.getString("username"));
            a.setPasswordHash(rs.getString("password_hash"));
            a.setHashAlgorithm(rs.getString("hash_algorithm"));
            a.setPremium(rs.getBoolean("premium"));
            a.setRegisteredAt(rs.getLong("registered_at"));
            a.setLastLogin(rs.getLong("last_login"));
            a.setLastLogout(rs.getLong("last_logout"));
            a.setLastIp(rs.getString("last_ip"));
            a.setFailedAttempts(rs.getInt("failed_attempts"));
            a.setLockedUntil(rs.getLong("locked_until"));
            a.setTotpSecret(rs.getString("totp_secret"));
            a.setTotpEnabled(rs.getBoolean("totp_enabled"));
            a.setWorld(rs.getString("world"));
            a.setX(rs.getDouble("x"));
            a.setY(rs.getDouble("y"));
            a.setZ(rs.getDouble("z"));
            a.setYaw(rs.getFloat("yaw"));
            a.setPitch(rs.getFloat("pitch"));
            return Optional.of(a);
        }, uuid.toString());
    }

    public CompletableFuture<Void> insert(PlayerAccount account) {
        return execute("INSERT INTO maanauth_accounts (" + COLUMNS + ", uuid) VALUES (" + "?, ".repeat(18) + "?)",
                values(account));
    }

    public CompletableFuture<Void> update(PlayerAccount account) {
        return execute("UPDATE maanauth_accounts SET " + COLUMNS.replace(",", " = ?,") + " = ? WHERE uuid = ?",
                values(account));
    }

    public CompletableFuture<Void> delete(UUID uuid) {
        return execute("DELETE FROM maanauth_accounts WHERE uuid = ?", uuid.toString());
    }

    public CompletableFuture<Void> log(UUID uuid, String username, String ip, String action) {
        return execute("INSERT INTO maanauth_history (uuid, username, ip, action, created_at) VALUES (?, ?, ?, ?, ?)",
                uuid.toString(), username, ip, action, System.currentTimeMillis());
    }

    /** Rows of {action, ip, epoch ms as text}, newest first, at most limit. */
    public CompletableFuture<List<String[]>> getHistory(UUID uuid, int limit) {
        return query("SELECT action, ip, created_at FROM maanauth_history WHERE uuid = ? "
                + "ORDER BY created_at DESC, id DESC LIMIT ?", rs -> {
            List<String[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new String[] {rs.getString(1), rs.getString(2), String.valueOf(rs.getLong(3))});
            }
            return rows;
        }, uuid.toString(), limit);
    }

    public CompletableFuture<Void> upsertSession(UUID uuid, String ip, long expiresAt) {
        return execute("REPLACE INTO maanauth_sessions (uuid, ip, expires_at) VALUES (?, ?, ?)",
                uuid.toString(), ip, expiresAt);
    }

    /** True only for a stored session of this player from this IP that has not expired. */
    public CompletableFuture<Boolean> hasValidSession(UUID uuid, String ip) {
        return query("SELECT 1 FROM maanauth_sessions WHERE uuid = ? AND ip = ? AND expires_at > ?",
                ResultSet::next, uuid.toString(), ip, System.currentTimeMillis());
    }

    public CompletableFuture<Void> deleteSession(UUID uuid) {
        return execute("DELETE FROM maanauth_sessions WHERE uuid = ?", uuid.toString());
    }

    private static Object[] values(PlayerAccount a) {
        return new Object[] {a.getUsername(), a.getPasswordHash(), a.getHashAlgorithm(), a.isPremium(),
                a.getRegisteredAt(), a.getLastLogin(), a.getLastLogout(), a.getLastIp(), a.getFailedAttempts(),
                a.getLockedUntil(), a.getTotpSecret(), a.isTotpEnabled(), a.getWorld(), a.getX(), a.getY(),
                a.getZ(), a.getYaw(), a.getPitch(), a.getUuid().toString()};
    }

    private <T> CompletableFuture<T> query(String sql, DatabaseManager.SqlFunction<ResultSet, T> reader,
                                           Object... values) {
        return database.submit(c -> {
            try (PreparedStatement ps = prepare(c, sql, values); ResultSet rs = ps.executeQuery()) {
                return reader.apply(rs);
            }
        });
    }

    private CompletableFuture<Void> execute(String sql, Object... values) {
        return database.submit(c -> {
            try (PreparedStatement ps = prepare(c, sql, values)) {
                ps.executeUpdate();
                return null;
            }
        });
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }
}
