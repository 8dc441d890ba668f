package info.magnolia.module.softlocking.extension;

import info.magnolia.ui.api.view.View;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

import java.util.Set;

/**
 * Provides a component which shows how locks for modifiables identified by path.
 */
public interface SoftLockingView extends View {

    /**
     * Informs about the visibility. As soon as the view is not needed any more it should call set the visibility to false.
     */
    void setVisible(boolean visible);

    /**
     * Sets a notification.
     */
    void setNotification(String notification);

    /**
     * Sets a set of locks.
     */
    void setLocks(Set<String> locks);

    /**
     * Resets the ui.
     */
    void reset();

    /**
     * Pairs a translation key with a notification level. The joined and left keys get the user set
     * and its size, MODIFIED gets the user, MOVED gets the new path, and REMOVED gets no argument.
     */
    public static enum Status {
        EDITORS_JOINED("soft-locking.info.user.joined", MessageStyleTypeEnum.INFO),
        EDITORS_LEFT("soft-locking.info.user.left", MessageStyleTypeEnum.INFO),
        MODIFIED("soft-locking.warn.page.modified", MessageStyleTypeEnum.WARNING),
        MOVED("soft-locking.warn.page.moved", MessageStyleTypeEnum.WARNING),
        REMOVED("soft-locking.warn.page.removed", MessageStyleTypeEnum.WARNING);

        private final String translationKey;
        private final MessageStyleTypeEnum notificationLevel;

        private Status(String translationKey, MessageStyleTypeEnum notificationLevel) {
            this.translationKey = translationKey;
            this.notificationLevel = notificationLevel;
        }

        public MessageStyleTypeEnum getNotificationLevel() {
            return notificationLevel;
        }

        public String getTranslationKey() {
            return translationKey;
        }
    };

}
