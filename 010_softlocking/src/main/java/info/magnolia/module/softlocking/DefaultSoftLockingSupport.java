/*
 * Keeps an in-memory multimap from page identifier to soft locks, each lock pairing a user name
 * with the listener that asked for it. lock and unLock change the map and then call notifyLocks,
 * which sends each listener of that page the set of distinct user names still holding locks there.
 * On author (admin) instances start registers this object for JCR observation of page nodes in the
 * website workspace. onEvent passes each event's identifier and type to notifyChangeListeners,
 * which tells the page's listeners about removal, move or modification. Reads go through locksOf,
 * so listeners are never called while holding the map's monitor.
 */
package info.magnolia.module.softlocking;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import info.magnolia.cms.beans.config.ServerConfiguration;
import info.magnolia.cms.util.ObservationUtil;
import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.util.NodeTypes;
import info.magnolia.repository.RepositoryConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default soft locking support. Listens on jcr model observation events for:
 * <ul>
 * <li>Page updates</li>
 * <li>Page moves</li>
 * <li>Page deletions</li>
 * </ul>
 */
@Singleton
public class DefaultSoftLockingSupport implements SoftLockingSupport, EventListener {

    private static final Logger log = LoggerFactory.getLogger(DefaultSoftLockingSupport.class);

    /**
     * Keyed by node identifier. Lock does not override equals, so each lock call adds a separate
     * entry, even for the same user and page. Iterating a view of a synchronized multimap needs
     * the map's monitor, which is why every method that iterates one synchronizes on this map.
     */
    private final Multimap<String, Lock> locks = Multimaps.synchronizedMultimap(HashMultimap.<String, Lock>create());
    private final ServerConfiguration serverConfiguration;

    @Inject
    public DefaultSoftLockingSupport(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    @Override
    public void start() {
        // Only author instances observe the repository; elsewhere locks can still be taken, but no
        // page events ever reach their listeners.
        if (serverConfiguration.isAdmin()) {
            String[] nodeTypes = { NodeTypes.Page.NAME };
            // Registers for changes under the root path, filtered to the page node type, with this
            // object as the listener that onEvent serves.
            ObservationUtil.registerChangeListener(RepositoryConstants.WEBSITE, "/", true, nodeTypes, this);
        }
    }

    @Override
    public void stop() {
        if (serverConfiguration.isAdmin()) {
            ObservationUtil.unregisterChangeListener(RepositoryConstants.WEBSITE, this);
            // Locks are dropped only on author instances, mirroring start; on other instances the
            // map keeps its entries after stop.
            locks.clear();
        }
    }

    @Override
    public void lock(String userName, String identifier, LockListener listener) {
        synchronized (locks) {
            // The entry is added before notifyLocks runs, so the new user is in the set sent out,
            // and the locking listener itself is notified too.
            locks.put(identifier, new Lock(identifier, userName, listener));
        }
        notifyLocks(identifier, userName);
    }

    @Override
    public List<Lock> getLocks(String username, String identifier) {
        List<Lock> userLocks = new LinkedList<Lock>();
        // Works on a snapshot, so the returned list is new and empty when the page has no locks;
        // username must not be null, since equals is called on it.
        for (Lock pageLocks : locksOf(identifier)) {
            if (username.equals(pageLocks.getUserName())) {
                userLocks.add(pageLocks);
            }
        }
        return userLocks;
    }

    @Override
    public void unLock(String userName, String identifier) {
        // get returns a live view of the page's entries, so removing through its iterator removes
        // them from the multimap itself. Every lock of this user on the page goes, whichever
        // listener owns it.
        Collection<Lock> pageLocks = locks.get(identifier);
        synchronized (locks) {
            for (Iterator<Lock> it = pageLocks.iterator(); it.hasNext();) {
                Lock lock = it.next();
                if (userName.equals(lock.getUserName())) {
                    it.remove();
                }
            }
        }
        // Runs after the removal, so the remaining listeners get the reduced user set; the
        // unlocking user's listeners are no longer in the map and hear nothing. It also runs when
        // nothing was removed.
        notifyLocks(identifier, userName);
    }

    @Override
    public boolean hasLocks(String userName) {
        synchronized (locks) {
            // getLocks takes the same monitor again through locksOf, which Java monitors allow;
            // the scan stops at the first page on which the user holds a lock.
            for (final String identifier : locks.keySet()) {
                if (!getLocks(userName, identifier).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onEvent(EventIterator events) {
        while (events.hasNext()) {
            Event event = events.nextEvent();
            try {
                // A failure to read one event's identifier is logged and the loop goes on with the
                // next event.
                notifyChangeListeners(event.getIdentifier(), event.getType());
            } catch (RepositoryException e) {
                log.error("Could not retrieve identifier from node-observation event.", e);
            }
        }
    }

    /**
     * A copy of the page's locks, taken under the map's monitor; listeners are called without it.
     */
    private Collection<Lock> locksOf(String identifier) {
        synchronized (locks) {
            return new ArrayList<Lock>(locks.get(identifier));
        }
    }

    private void notifyLocks(String identifier, String lockedBy) {
        Collection<Lock> pathLocks = locksOf(identifier);
        // The set drops duplicate names: for alice locking twice plus bob, three listeners are
        // each sent {alice, bob}.
        Set<String> users = new HashSet<String>();
        for (Lock lock : pathLocks) {
            users.add(lock.getUserName());
        }
        for (Lock lock : pathLocks) {
            // Each listener gets its own copy, because SoftLockingExtension.updateLocks removes
            // its own user name from the set it receives.
            lock.getListener().updateLocks(new HashSet<String>(users), lockedBy);
        }
    }

    protected void notifyChangeListeners(String identifier, int type) {
        Collection<Lock> pageLocks = locksOf(identifier);
        // No lock updates required if we have no locks for path
        if (pageLocks.isEmpty()) {
            return;
        }

        // Removal and move get their own callbacks; every other event type on a locked page is
        // handled as a modification.
        switch (type) {
        case javax.jcr.observation.Event.NODE_REMOVED:
            for (Lock lock : pageLocks) {
                lock.getListener().pageRemoved();
            }
            log.debug("Page with identifier '{}' has been removed.", identifier);
            break;

        case javax.jcr.observation.Event.NODE_MOVED:
            try {
                // The node is looked up again by identifier, since a move keeps the identifier and
                // only the fresh node yields the new path.
                Node page = getPageNodeByIdentifier(identifier);

                String newPath = page.getPath();
                for (Lock lock : pageLocks) {
                    lock.getListener().pageMoved(newPath);
                }
            } catch (RepositoryException e) {
                log.error("Could not retrieve new path for moved page with identifier '{}'.", identifier, e);
            }
            log.debug("Page with identifier '{}' has been moved.", identifier);
            break;
        default:
            try {
                Node page = getPageNodeByIdentifier(identifier);

                String userId = NodeTypes.LastModified.getLastModifiedBy(page);
                Calendar modifiedDate = NodeTypes.LastModified.getLastModified(page);
                Calendar createdDate = NodeTypes.Created.getCreated(page);

                // Skips the case where the last modification is not after creation, for example
                // both stamped at the same instant; when either date is missing, listeners are
                // still told.
                if (createdDate == null || modifiedDate == null || modifiedDate.after(createdDate)) {
                    for (Lock lock : pageLocks) {
                        lock.getListener().pageModified(userId, modifiedDate);
                    }
                }
            } catch (RepositoryException e) {
                log.error("Could not retrieve page node or related properties with identifier '{}'.", identifier, e);
            }
            break;
        }
    }

    private Node getPageNodeByIdentifier(final String identifier) throws RepositoryException {
        // The lookup runs in the system context, and the session is opened inside the operation so
        // that it comes from that context.
        return MgnlContext.doInSystemContext(new MgnlContext.Op<Node, RepositoryException>() {

            @Override
            public Node exec() throws RepositoryException {
                Session session = MgnlContext.getJCRSession(RepositoryConstants.WEBSITE);
                return session.getNodeByIdentifier(identifier);
            }
        });
    }

}
