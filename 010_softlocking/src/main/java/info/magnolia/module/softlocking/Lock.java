package info.magnolia.module.softlocking;

/**
 * Maps a jcr model object identified by its identifier to a particular client which requested a lock and the related {@link SoftLockingSupport.LockListener}.
 */
public class Lock {

    private final String identifier;

    private final String userName;

    private final SoftLockingSupport.LockListener listener;

    /**
     * Equality stays identity-based, which lets the lock map hold several locks by the same user
     * on one identifier.
     */
    public Lock(String identifier, String userName, SoftLockingSupport.LockListener listener) {
        this.identifier = identifier;
        this.userName = userName;
        this.listener = listener;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getUserName() {
        return userName;
    }

    public SoftLockingSupport.LockListener getListener() {
        return listener;
    }

}
