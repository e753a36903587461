// Stand-in for the Paper server API (not the real server): only the members MaanAuth calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventPriority priority) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Every public method annotated with @EventHandler takes the events of its one parameter. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && m.getParameterCount() == 1) handlers.add(new Handler(listener, m, h.priority()));
        }
    }

    /** Calls each handler that takes this event, in EventPriority order, and returns the event. */
    public <T extends Event> T callEvent(T event) {
        handlers.stream()
                .filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority))
                .forEach(h -> {
                    try {
                        h.method().invoke(h.listener(), event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        Logger.getLogger("Server").log(Level.SEVERE, "Could not pass "
                                + event.getClass().getSimpleName() + " to " + h.listener().getClass().getName(),
                                e.getCause() != null ? e.getCause() : e);
                    }
                });
        return event;
    }

    /** Calls onDisable, then drops the plugin's listeners and tasks. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.setEnabled(false);
        handlers.clear();
        Bukkit.getScheduler().cancelTasks();
    }
}
