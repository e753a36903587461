// Stand-in for the Paper server API (not the real server): only the members MaanAuth calls.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;

/**
 * A class here rather than an interface: it prints everything the sender is sent, as
 * "[name] kind: text", and keeps those lines so tests can read them.
 */
public abstract class CommandSender {
    private final String name;
    private final List<String> received = new CopyOnWriteArrayList<>();

    protected CommandSender(String name) { this.name = name; }

    public String getName() { return name; }
    public abstract boolean hasPermission(String permission);
    public void sendMessage(String message) { show("chat", message); }
    public List<String> getReceived() { return received; }

    public void show(String kind, String text) {
        String line = "[" + name + "] " + kind + ": " + ChatColor.stripColor(text);
        received.add(line);
        System.out.println(line);
    }
}
