// Stand-in for the Paper server API (not the real server): only the members MaanAuth calls.
package org.bukkit;

import java.util.UUID;

public class OfflinePlayer {
    private final UUID uuid;

    public OfflinePlayer(UUID uuid) { this.uuid = uuid; }

    public UUID getUniqueId() { return uuid; }
}
