/*
 * Pages-app editor extension that holds a soft lock for the current user on the page open in edit
 * view and turns lock callbacks into notifications and view updates. On author instances start
 * registers a UI detach fallback, takes the lock and turns on polling. onLocationUpdate releases
 * the old lock and takes one for the new location, while deactivate and stop release it. As a
 * LockListener it compares each incoming user set with the previous one to report who joined or
 * left, and it reports pages modified by others, moved or removed. currentLock keeps the
 * identifier of the page last resolved, which every later unlock uses.
 */
package info.magnolia.module.softlocking.extension;

import com.google.common.collect.Sets;
import com.vaadin.server.ClientConnector;
import com.vaadin.shared.Registration;
import com.vaadin.ui.UI;

import info.magnolia.cms.beans.config.ServerConfiguration;
import info.magnolia.context.Context;
import info.magnolia.context.MgnlContext;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.module.softlocking.Lock;
import info.magnolia.module.softlocking.SoftLockingModule;
import info.magnolia.module.softlocking.SoftLockingSupport;
import info.magnolia.pages.app.editor.extension.Extension;
import info.magnolia.repository.RepositoryConstants;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.api.view.View;
import info.magnolia.ui.contentapp.detail.DetailLocation;
import info.magnolia.ui.contentapp.detail.DetailView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension integrating {@link SoftLockingView} into the pages app.
 */
public class SoftLockingExtension implements Extension, SoftLockingSupport.LockListener {

    private static final Logger log = LoggerFactory.getLogger(SoftLockingExtension.class);

    private final SoftLockingView view;

    private final SoftLockingSupport softLockingSupport;
    private final SimpleTranslator translator;
    private final UiContext uiContext;
    private final ServerConfiguration serverConfiguration;
    private final SoftLockingModule config;

    private String currentLock;
    private String userName;
    /**
     * Starts empty, and after each update holds the other users locking the page, which is what
     * the next update is compared against.
     */
    private Set<String> locks = Collections.emptySet();
    /**
     * The fallback registered on the UI at start, removed at stop.
     */
    private Registration detachRegistration;

    @Inject
    public SoftLockingExtension(SoftLockingView view, SoftLockingSupport softLockingSupport, Context context, SimpleTranslator translator, UiContext uiContext, ServerConfiguration serverConfiguration, SoftLockingModule config) {
        this.view = view;
        this.softLockingSupport = softLockingSupport;
        this.translator = translator;
        this.uiContext = uiContext;
        this.serverConfiguration = serverConfiguration;
        this.config = config;
        // The user name is read once, at construction, and used for every lock, unlock and
        // comparison that follows.
        this.userName = context.getUser().getName();
    }

    @Override
    public View start(DetailLocation location) {
        if (serverConfiguration.isAdmin()) {
            // The fallback is registered before the lock is taken, so a detach soon after start
            // still finds a listener in place.
            registerSessionDetachFallback();
            lock(location);
            registerPolling();
        } else {
            // Non-author instances show no indicator and take neither a lock nor polling.
            view.setVisible(false);
        }
        return view;
    }

    @Override
    public void onLocationUpdate(DetailLocation location) {
        // Clearing the stored set means the next update compares against no users, and the view
        // drops its earlier list and warning.
        locks = Collections.emptySet();
        view.reset();
        // Only author instances take locks, as in start.
        if (serverConfiguration.isAdmin()) {
            lock(location);
        }
    }

    private void lock(DetailLocation location) {
        try {
            // The path is resolved first; if that throws, currentLock and any lock already held
            // stay as they were.
            String lock = getNodeIdentifierByPath(location.getNodePath());
            if (StringUtils.isNotEmpty(currentLock)) {
                // Unlocking removes all of this user's locks on that page, including ones held
                // through other extension instances.
                softLockingSupport.unLock(userName, currentLock);
            }
            this.currentLock = lock;
            if (DetailView.ViewType.EDIT.equals(location.getViewType())) {
                view.setVisible(true);
                // Passing this as listener makes the support call updateLocks at once with
                // lockedBy equal to this user, which fills the view without any joined notice.
                softLockingSupport.lock(userName, this.currentLock, this);
            } else {
                // only the edit view takes a lock
                view.setVisible(false);
            }
        } catch (RepositoryException e) {
            log.error("Could obtain lock identifier for page '{}'.", location.getNodePath(), e);
        }
    }

    @Override
    public void deactivate() {
        // unLock works by user name, so this also frees the same user's locks on this page opened
        // elsewhere.
        softLockingSupport.unLock(userName, currentLock);
        view.setVisible(false);
    }

    @Override
    public void stop() {
        softLockingSupport.unLock(userName, currentLock);
        // Runs after the unlock, so polling stops only when the user holds no lock on any page.
        unregisterPolling();
        if (detachRegistration != null) {
            detachRegistration.remove();
        }
    }

    @Override
    public void updateLocks(Set<String> locks, String lockedBy) {
        // Mutating the argument is allowed because DefaultSoftLockingSupport hands each listener
        // its own copy; what remains is the other users.
        locks.remove(userName);
        // Changes this user caused give no notice, but the stored set and the view are still
        // updated below.
        if (!userName.equals(lockedBy)) {
            // Both differences are views read before this.locks is replaced; with previous {bob,
            // carol} and new {carol, dave}, left is {bob} and joined is {dave}.
            Set<String> left = Sets.difference(this.locks, locks);
            Set<String> joined = Sets.difference(locks, this.locks);
            if (!left.isEmpty()) {
                String notification = translator.translate(SoftLockingView.Status.EDITORS_LEFT.getTranslationKey(), left, left.size());
                uiContext.openNotification(SoftLockingView.Status.EDITORS_LEFT.getNotificationLevel(), true, notification);
            }
            if (!joined.isEmpty()) {
                String notification = translator.translate(SoftLockingView.Status.EDITORS_JOINED.getTranslationKey(), joined, joined.size());
                uiContext.openNotification(SoftLockingView.Status.EDITORS_JOINED.getNotificationLevel(), true, notification);
            }
        }
        this.locks = locks;
        view.setLocks(locks);
    }

    @Override
    public void pageModified(String modifiedBy, Calendar date) {
        // skip own modifications, also those recorded with the user name in brackets
        if (!userName.equals(modifiedBy) && !modifiedBy.contains("[" + userName + "]")) {
            String notification = translator.translate(SoftLockingView.Status.MODIFIED.getTranslationKey(), modifiedBy);
            uiContext.openNotification(SoftLockingView.Status.MODIFIED.getNotificationLevel(), true, notification);
            view.setNotification(notification);
        }
    }

    @Override
    public void pageRemoved() {
        String notification = translator.translate(SoftLockingView.Status.REMOVED.getTranslationKey());
        uiContext.openNotification(SoftLockingView.Status.REMOVED.getNotificationLevel(), true, notification);
        view.setNotification(notification);
    }

    @Override
    public void pageMoved(String newPath) {
        String notification = translator.translate(SoftLockingView.Status.MOVED.getTranslationKey(), newPath);
        uiContext.openNotification(SoftLockingView.Status.MOVED.getNotificationLevel(), true, notification);
        view.setNotification(notification);
    }

    /**
     * In order to get notified about changes of other editors we set a poll interval.
     */
    private void registerPolling() {
        int pollInterval = config.getPollInterval();
        // Only a positive interval is applied; with -1 the UI's current poll setting is left
        // alone.
        if (pollInterval > 0) {
            UI.getCurrent().setPollInterval(pollInterval);
        }
    }

    private void unregisterPolling() {
        // The interval is set on the whole UI, so it is turned off only when hasLocks finds no
        // lock for this user anywhere.
        if (!softLockingSupport.hasLocks(userName)) {
            // this user holds no more locks -> stop polling!
            UI.getCurrent().setPollInterval(-1);
        }
    }

    /**
     * Removes locks if the session is detached.
     */
    private void registerSessionDetachFallback() {
        if (UI.getCurrent() != null) {
            detachRegistration = UI.getCurrent().addDetachListener(new ClientConnector.DetachListener() {

                @Override
                public void detach(ClientConnector.DetachEvent event) {
                    // getLocks returns a copy, so unlocking inside the loop does not disturb the
                    // iteration; only locks whose listener is this extension trigger the unlock.
                    for (Lock lock : softLockingSupport.getLocks(userName, currentLock)) {
                        if (SoftLockingExtension.this.equals(lock.getListener())) {
                            softLockingSupport.unLock(userName, currentLock);
                            log.debug("{} unlocked {} because session was detached.", userName, currentLock);
                        }
                    }
                    unregisterPolling();
                }
            });
        }
    }

    private String getNodeIdentifierByPath(String path) throws RepositoryException {
        Session session = MgnlContext.getJCRSession(RepositoryConstants.WEBSITE);
        // Uses the current user's session, unlike the lookups of the lock support; getNode throws
        // for a missing path, and lock catches that.
        return session.getNode(path).getIdentifier();
    }

}
