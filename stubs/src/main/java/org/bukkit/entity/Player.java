// Stand-in for the Paper server API (not the real server): only the members MaanAuth calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** A connected player; everything the player is sent is printed under their name. */
public class Player extends CommandSender {
    private final UUID uuid;
    private final InetSocketAddress address;
    private final Set<UUID> hidden = new HashSet<>();
    private Location location;
    private boolean online = true;
    private boolean op;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;

    public Player(String name, UUID uuid, InetSocketAddress address, Location location) {
        super(name);
        this.uuid = uuid;
        this.address = address;
        this.location = location;
    }

    public UUID getUniqueId() { return uuid; }
    public InetSocketAddress getAddress() { return address; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }
    @Override
    public boolean hasPermission(String permission) { return op; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public float getWalkSpeed() { return walkSpeed; }
    public float getFlySpeed() { return flySpeed; }
    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    /**
     * No range check, unlike Bukkit, which throws IllegalArgumentException for speeds outside -1
     * to 1.
     */
    public void setWalkSpeed(float speed) {
        walkSpeed = speed;
        show("walk speed", String.valueOf(speed));
    }

    public void setFlySpeed(float speed) { flySpeed = speed; }

    /** Moves without a teleport, as walking does. */
    public void setLocation(Location location) { this.location = location; }

    public boolean teleport(Location to) {
        location = to.clone();
        show("teleport", to.toString());
        return true;
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title", title + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle));
    }

    /**
     * Shows only a TextComponent's own content, dropping children; any other component throws
     * ClassCastException here.
     */
    public void sendActionBar(Component message) { show("action bar", ((TextComponent) message).content()); }

    public void playSound(Location at, Sound sound, float volume, float pitch) { show("sound", sound.name()); }

    public void kickPlayer(String reason) {
        show("kicked", reason);
        Bukkit.getServer().quit(this);
    }

    public void hidePlayer(JavaPlugin plugin, Player other) {
        if (other != this && hidden.add(other.getUniqueId())) show("hidden", "can no longer see " + other.getName());
    }

    public void showPlayer(JavaPlugin plugin, Player other) {
        if (hidden.remove(other.getUniqueId())) show("shown", "can see " + other.getName() + " again");
    }
}
