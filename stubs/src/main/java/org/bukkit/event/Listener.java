// Stand-in for the Paper server API (not the real server): only the members MaanAuth calls.
package org.bukkit.event;

public interface Listener {}
