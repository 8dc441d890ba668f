package info.magnolia.module.softlocking;

import info.magnolia.module.ModuleLifecycle;
import info.magnolia.module.ModuleLifecycleContext;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds support for locking on edited pages to avoid accidental overwriting of modifications of other editors.
 * Based on a simple memory optimistic "understanding". So only a hint is given if users edit the same pages and that can be ignored at any time.
 */
public class SoftLockingModule implements ModuleLifecycle {

    private static final Logger log = LoggerFactory.getLogger(SoftLockingModule.class);

    /**
     * Milliseconds. Every value passed to setPollInterval below this is raised to it.
     */
    private static final int MIN_POLL_INTERVAL = 5000;

    private final Provider<SoftLockingSupport> softLockingSupport;
    /**
     * The default of -1 leaves UI polling off, because SoftLockingExtension only sets a poll
     * interval when this is positive.
     */
    private int pollInterval = -1;

    public SoftLockingModule(Provider<SoftLockingSupport> softLockingSupport) {
        this.softLockingSupport = softLockingSupport;
    }

    @Override
    public void start(ModuleLifecycleContext moduleLifecycleContext) {
        softLockingSupport.get().start();
    }

    @Override
    public void stop(ModuleLifecycleContext moduleLifecycleContext) {
        softLockingSupport.get().stop();
    }

    public int getPollInterval() {
        return pollInterval;
    }

    /**
     * Sets the poll interval for the page editor. If the given interval is smaller then {@link #MIN_POLL_INTERVAL} it will be defaulted to MIN_POLL_INTERVAL automatically.
     * Set it to -1 in order to disable polling completely.
     * <b>Caution</b>: This has an impact on all opened jcr content apps at any given time (all applications running in the current vaadin ui!).
     */
    public void setPollInterval(int pollInterval) {
        log.warn("Polling is considered an experimental feature.");
        // For example, 1000 becomes 5000, 10000 stays 10000 and -1 stays -1.
        if (pollInterval != -1 && pollInterval < MIN_POLL_INTERVAL) {
            log.warn("Minimal poll interval is {}ms.", MIN_POLL_INTERVAL);
            pollInterval = MIN_POLL_INTERVAL;
        }
        this.pollInterval = pollInterval;
    }
}
