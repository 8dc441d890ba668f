/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.util;

import info.magnolia.objectfactory.Components;
import info.magnolia.repository.RepositoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.apache.jackrabbit.commons.iterator.EventIteratorAdapter;

/**
 * Registers listeners with the repository's observation (one session of their own each).
 */
public final class ObservationUtil {

    private static final int ALL_EVENTS = Event.NODE_ADDED | Event.NODE_REMOVED | Event.NODE_MOVED
            | Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED;
    private static final Map<EventListener, Session> sessions = new ConcurrentHashMap<>();

    private ObservationUtil() {
    }

    public static void registerChangeListener(String workspace, String path, EventListener listener) {
        registerChangeListener(workspace, path, true, null, listener);
    }

    public static void registerChangeListener(String workspace, String path, boolean deep, String[] nodeTypes, EventListener listener) {
        try {
            Session session = Components.getComponent(RepositoryManager.class).login(workspace);
            session.getWorkspace().getObservationManager().addEventListener(listener, ALL_EVENTS, path, deep, null, nodeTypes, false);
            sessions.put(listener, session);
        } catch (RepositoryException e) {
            throw new RuntimeException("Could not register listener on " + workspace + ":" + path, e);
        }
    }

    /**
     * The workspace argument is ignored in this stub: the session is found by the listener it was
     * registered with, and a listener not registered here is silently ignored.
     */
    public static void unregisterChangeListener(String workspace, EventListener listener) {
        Session session = sessions.remove(listener);
        if (session == null) {
            return;
        }
        try {
            session.getWorkspace().getObservationManager().removeEventListener(listener);
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        } finally {
            session.logout();
        }
    }

    /**
     * Wraps listener so that events are collected and handed on once no new event came for delay ms
     * (or maxDelay ms after the first one).
     */
    public static EventListener instanciateDeferredEventListener(final EventListener listener, final long delay, final long maxDelay) {
        return new EventListener() {
            private final Timer timer = new Timer("deferred-events", true);
            private final List<Event> collected = new ArrayList<>();
            private TimerTask task;
            private long first;

            @Override
            public synchronized void onEvent(EventIterator events) {
                while (events.hasNext()) {
                    collected.add(events.nextEvent());
                }
                long now = System.currentTimeMillis();
                if (task == null) {
                    first = now;
                } else {
                    task.cancel();
                }
                task = new TimerTask() {
                    @Override
                    public void run() {
                        fire();
                    }
                };
                timer.schedule(task, Math.max(0, Math.min(delay, first + maxDelay - now)));
            }

            private void fire() {
                List<Event> batch;
                synchronized (this) {
                    batch = new ArrayList<>(collected);
                    collected.clear();
                    task = null;
                }
                listener.onEvent(new EventIteratorAdapter(batch));
            }
        };
    }
}
