package stubs.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/** Stand-in server part: hands each fired event to the @EventHandler methods that accept it, by priority. */
public final class EventBus {
    private static final Set<Object> CANCELLED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final List<Handler> handlers = new ArrayList<>();
    private final StubServer server;

    EventBus(StubServer server) { this.server = server; }

    public static boolean isCancelled(Cancellable event) { return CANCELLED.contains(event); }

    public static void setCancelled(Cancellable event, boolean cancel) {
        if (cancel) CANCELLED.add(event);
        else CANCELLED.remove(event);
    }

    void register(Listener listener, Plugin plugin) {
        // Only public methods are scanned, where Bukkit also registers non-public handlers
        // declared on the listener class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    void unregister(Plugin plugin) { handlers.removeIf(handler -> handler.plugin() == plugin); }

    <T extends Event> T fire(T event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.plugin().isEnabled() || !handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
                server.log().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getDescription().getName(), cause);
            }
        }
        return event;
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {}
}
