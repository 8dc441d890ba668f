/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache;

import info.magnolia.cms.util.ObservationUtil;
import info.magnolia.repository.RepositoryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

/**
 * Flush policy fed by repository observation: for each started cache it listens to its workspaces
 * ("workspaces", else all but "excludedWorkspaces") at the paths of getPaths; a batch of events runs
 * preHandleEvents, then (if it returned true) handleSingleEvent per event and postHandleEvents.
 */
public abstract class AbstractListeningFlushPolicy implements FlushPolicy {

    private final RepositoryManager repositoryManager;
    private List<String> workspaces = new ArrayList<>();
    private List<String> excludedWorkspaces = new ArrayList<>();
    private final Map<String, List<Object[]>> registrations = new ConcurrentHashMap<>();

    protected AbstractListeningFlushPolicy(CacheModule cacheModule, RepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    public void setWorkspaces(List<String> workspaces) {
        this.workspaces = workspaces;
    }

    public void setExcludedWorkspaces(List<String> excludedWorkspaces) {
        this.excludedWorkspaces = excludedWorkspaces;
    }

    private Collection<String> getObservedWorkspaces() {
        if (!workspaces.isEmpty()) {
            return workspaces;
        }
        List<String> all = new ArrayList<>(repositoryManager.getWorkspaceNames());
        all.removeAll(excludedWorkspaces);
        return all;
    }

    protected Collection<String> getPaths(Cache cache, String workspace) {
        return Collections.singleton("/");
    }

    @Override
    public void start(Cache cache) {
        List<Object[]> registered = new ArrayList<>();
        for (String workspace : getObservedWorkspaces()) {
            for (String path : getPaths(cache, workspace)) {
                EventListener listener = events -> handle(cache, workspace, events);
                ObservationUtil.registerChangeListener(workspace, path, listener);
                registered.add(new Object[] {workspace, listener});
            }
        }
        registrations.put(cache.getName(), registered);
    }

    @Override
    public void stop(Cache cache) {
        List<Object[]> registered = registrations.remove(cache.getName());
        if (registered != null) {
            for (Object[] r : registered) {
                ObservationUtil.unregisterChangeListener((String) r[0], (EventListener) r[1]);
            }
        }
    }

    private void handle(Cache cache, String workspace, EventIterator events) {
        if (preHandleEvents(cache, workspace)) {
            while (events.hasNext()) {
                handleSingleEvent(cache, workspace, events.nextEvent());
            }
            postHandleEvents(cache, workspace);
        }
    }

    protected abstract boolean preHandleEvents(Cache cache, String workspace);

    protected void handleSingleEvent(Cache cache, String workspace, Event event) {
    }

    protected void postHandleEvents(Cache cache, String workspace) {
    }
}
