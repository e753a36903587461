// Stand-in for the Paper server API (not the real server): only the members MaanAuth calls.
package org.bukkit;

import org.bukkit.entity.Firework;

public class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /** Only fireworks are spawned by the plugin. */
    public <T> T spawn(Location location, Class<T> type) {
        return type.cast(new Firework(location));
    }
}
