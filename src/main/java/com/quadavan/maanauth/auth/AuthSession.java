/*
 * Holds one player's progress through authentication: a stage from the enum, the join time in
 * epoch milliseconds taken at construction, and a failed-attempt count kept for this session only.
 * The mutable fields are volatile, so a write on one thread is seen by readers on another.
 */
package com.quadavan.maanauth.auth;

import java.util.UUID;

public class AuthSession {

    public enum Stage {
        AWAITING_REGISTRATION,
        AWAITING_LOGIN,
        AWAITING_2FA,
        AUTHENTICATED
    }

    private final UUID uuid;
    private volatile Stage stage;
    private volatile long joinedAt;
    private volatile int sessionFailedAttempts;

    public AuthSession(UUID uuid, Stage stage) {
        this.uuid = uuid;
        this.stage = stage;
        this.joinedAt = System.currentTimeMillis();
    }

    public UUID getUuid() { return uuid; }
    public Stage getStage() { return stage; }
    public void setStage(Stage stage) { this.stage = stage; }
    public boolean isAuthenticated() { return stage == Stage.AUTHENTICATED; }
    public long getJoinedAt() { return joinedAt; }
    public int getSessionFailedAttempts() { return sessionFailedAttempts; }
    public void incrementSessionFailedAttempts() { this.sessionFailedAttempts++; }
}
