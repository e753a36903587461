package com.quadavan.maanauth.database;

import com.quadavan.maanauth.MaanAuth;
import com.quadavan.maanauth.config.ConfigManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Owns the one connection and the one thread that uses it, so every query runs off the main thread
 * and in the order it was asked for. The server supplies the JDBC drivers.
 */
public class DatabaseManager {

    @FunctionalInterface
    public interface SqlFunction<A, T> {
        T apply(A input) throws SQLException;
    }

    private final MaanAuth plugin;
    private final ConfigManager config;
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "MaanAuth-Database"));
    private Connection connection;

    public DatabaseManager(MaanAuth plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** Opens the database that database.type names and creates the tables when absent. */
    public void initialize() throws SQLException {
        boolean mysql = "MYSQL".equalsIgnoreCase(config.getDatabaseType());
        if (mysql) {
            connection = DriverManager.getConnection("jdbc:mysql://" + config.getMysqlHost() + ":"
                    + config.getMysqlPort() + "/" + config.getMysqlDatabase(),
                    config.getMysqlUsername(), config.getMysqlPassword());
        } else {
            plugin.getDataFolder().mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:"
                    + new File(plugin.getDataFolder(), config.getSqliteFile()).getAbsolutePath());
        }
        String autoId = mysql ? "BIGINT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS maanauth_accounts ("
                    + "uuid VARCHAR(36) PRIMARY KEY, username VARCHAR(16) NOT NULL, password_hash VARCHAR(255), "
                    + "hash_algorithm VARCHAR(16), premium BOOLEAN NOT NULL DEFAULT FALSE, "
                    + "registered_at BIGINT NOT NULL DEFAULT 0, last_login BIGINT NOT NULL DEFAULT 0, "
                    + "last_logout BIGINT NOT NULL DEFAULT 0, last_ip VARCHAR(45), "
                    + "failed_attempts INT NOT NULL DEFAULT 0, locked_until BIGINT NOT NULL DEFAULT 0, "
                    + "totp_secret VARCHAR(64), totp_enabled BOOLEAN NOT NULL DEFAULT FALSE, world VARCHAR(64), "
                    + "x DOUBLE NOT NULL DEFAULT 0, y DOUBLE NOT NULL DEFAULT 0, z DOUBLE NOT NULL DEFAULT 0, "
                    + "yaw FLOAT NOT NULL DEFAULT 0, pitch FLOAT NOT NULL DEFAULT 0)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS maanauth_history (id " + autoId + ", "
                    + "uuid VARCHAR(36) NOT NULL, username VARCHAR(16), ip VARCHAR(45), "
                    + "action VARCHAR(32) NOT NULL, created_at BIGINT NOT NULL)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS maanauth_sessions ("
                    + "uuid VARCHAR(36) PRIMARY KEY, ip VARCHAR(45) NOT NULL, expires_at BIGINT NOT NULL)");
        }
    }

    /** Runs the work on the database thread; a failure is logged and fails the future. */
    public <T> CompletableFuture<T> submit(SqlFunction<Connection, T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.apply(connection);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Database query failed", e);
                throw new CompletionException(e);
            }
        }, executor);
    }

    /** Lets queued work finish, then closes the connection. */
    public void shutdown() {
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not close the database", e);
        }
    }
}
