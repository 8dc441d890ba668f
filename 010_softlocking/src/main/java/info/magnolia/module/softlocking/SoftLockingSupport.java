package info.magnolia.module.softlocking;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Provides locks for modifiable object identified by path.
 */
public interface SoftLockingSupport {

    /**
     * Starts to observe changes of the pages.
     */
    void start();

    /**
     * Stops observing changes of the pages.
     */
    void stop();

    /**
     * Locks the modifiable identified by path.
     */
    void lock(String userName, String identifier, LockListener listener);

    /**
     * Get locks of an identifier for the given user.
     * 
     * @param userName the user
     * @param identifier of the requested locks
     * @return a list of locks
     */
    List<Lock> getLocks(String userName, String identifier);

    /**
     * Unlocks the modifiable identified by path.
     */
    void unLock(String userName, String identifier);

    /**
     * Returns true if the user has any locks.
     */
    boolean hasLocks(String userName);

    /**
     * Interface for getting notified about changes on modifiables identified by path.
     */
    public interface LockListener {

        /**
         * Called when the set of users locking a modifiable has changed.
         * 
         * @param locks set of users which are editing the modifiable.
         * @param modifiedBy user who locked or unlocked
         */
        void updateLocks(Set<String> locks, String modifiedBy);

        /**
         * Called when a modifiable has been modified.
         * 
         * @param modifiedBy modifying user
         * @param date calendar of the modification date
         */
        void pageModified(String modifiedBy, Calendar date);

        /**
         * Called when a modifiable has been deleted.
         */
        void pageRemoved();

        /**
         * Called when a modifiable has been moved.
         * 
         * @param newPath new path
         */
        void pageMoved(String newPath);

    }

}
