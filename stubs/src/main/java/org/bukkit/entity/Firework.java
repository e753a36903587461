// Stand-in for the Paper server API (not the real server): only the members MaanAuth calls.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework {
    private final Location location;
    private FireworkMeta meta = new FireworkMeta();
    private boolean dead;

    public Firework(Location location) { this.location = location; }

    public FireworkMeta getFireworkMeta() { return meta; }
    public void setFireworkMeta(FireworkMeta meta) { this.meta = meta; }
    public boolean isDead() { return dead; }

    /** Bursts for every player in its world. */
    public void detonate() {
        dead = true;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld() == location.getWorld()) p.show("firework", meta + " at " + location);
        }
    }
}
