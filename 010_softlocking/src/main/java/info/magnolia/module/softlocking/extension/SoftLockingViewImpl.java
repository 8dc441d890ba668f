/*
 * Vaadin indicator for soft locks: a PopupView whose minimized button shows an icon and the number
 * of other editors, and whose popup lists their names and the latest warning. setNotification,
 * setLocks and reset delegate to PopupContent and then mark the PopupView dirty so the button HTML
 * is rendered again. PopupContent keeps the shown user set and a flag for a pending warning. A
 * warning inserts the notification block at the top of the popup, and reset clears the flag, the
 * warning and the name list.
 */
package info.magnolia.module.softlocking.extension;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.PopupView;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;

import info.magnolia.i18nsystem.SimpleTranslator;

import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Default {@link SoftLockingView} implementation.
 */
@StyleSheet("soft-locking.css")
public class SoftLockingViewImpl extends CustomComponent implements SoftLockingView {

    public static final String SOFT_LOCKING_CSS_CLASS = "soft-locking";
    public static final String SOFT_LOCKING_INDICATOR_CSS_CLASS = "soft-locking-indicator";

    public static final String TRANSLATION_CONCURRENT_EDITORS = "soft-locking.info.users.editing";
    private final HorizontalLayout root = new HorizontalLayout();

    private final SimpleTranslator translator;

    private final PopupView popupView;
    private final SoftLockingViewImpl.PopupContent content;

    @Inject
    public SoftLockingViewImpl(SimpleTranslator translator) {
        this.translator = translator;
        this.content = new SoftLockingViewImpl.PopupContent();
        // The PopupView takes its button HTML and popup body from content, so that object alone
        // holds what is shown.
        this.popupView = new PopupView(content);
        this.popupView.setPrimaryStyleName(SOFT_LOCKING_CSS_CLASS);
        this.popupView.addStyleName(SOFT_LOCKING_CSS_CLASS);
        this.root.addStyleName(SOFT_LOCKING_INDICATOR_CSS_CLASS);
        this.root.addComponent(popupView);
        setCompositionRoot(root);
    }

    @Override
    public Component asVaadinComponent() {
        return this;
    }

    @Override
    public void setNotification(String notification) {
        content.setNotification(notification);
        // The button text comes from getMinimizedValueAsHTML, which changes only through content
        // state; marking the view dirty makes the client fetch it again.
        popupView.markAsDirty();
    }

    @Override
    public void setLocks(Set<String> locks) {
        content.setLocks(locks);
        popupView.markAsDirty();
    }

    @Override
    public void reset() {
        this.content.reset();
        this.popupView.markAsDirty();
    }

    public class PopupContent implements PopupView.Content {

        public static final String SOFT_LOCKING_POPUP_CSS_CLASS = "soft-locking-popup";
        public static final String SOFT_LOCKING_LOCKS_CSS_CLASS = "soft-locking-locks";
        public static final String SOFT_LOCKING_MODIFICATIONS_CSS_CLASS = "soft-locking-notification";
        public static final String USER_COUNT_CSS_CLASS = "user-count";

        private final CssLayout layout = new CssLayout();
        private final CssLayout locksLayout = new CssLayout();
        private final CssLayout notificationLayout = new CssLayout();

        private final Label lockCountLabel = new Label();
        private final Label lockLabel = new Label();
        private final Label notificationLabel = new Label();

        /**
         * Starts empty so the constructor's setLocks call shows a count of zero and no name list.
         */
        private Set<String> locks = Collections.emptySet();
        private boolean notify = false;

        public PopupContent() {
            layout.setPrimaryStyleName(SOFT_LOCKING_POPUP_CSS_CLASS);
            layout.setWidth(200, Sizeable.Unit.PIXELS);
            locksLayout.setPrimaryStyleName(SOFT_LOCKING_LOCKS_CSS_CLASS);
            notificationLayout.setPrimaryStyleName(SOFT_LOCKING_MODIFICATIONS_CSS_CLASS);
            lockCountLabel.setStyleName(USER_COUNT_CSS_CLASS);
            lockLabel.setContentMode(ContentMode.HTML);
            notificationLabel.setContentMode(ContentMode.HTML);
            notificationLayout.addComponent(notificationLabel);
            locksLayout.addComponent(lockCountLabel);
            layout.addComponent(locksLayout);
            // Fills the count label from the start, before any lock update arrives.
            setLocks(locks);
        }

        public void setNotification(String notification) {
            notify = true;
            // The label renders HTML, so the translated text, which can carry user names or paths,
            // is escaped before being placed into the markup.
            notificationLabel.setValue(String.format("<span class='icon-error'></span><p>%s</p>", StringEscapeUtils.escapeHtml4(notification)));
            // Index 0 puts the warning above the user list in the popup.
            layout.addComponent(notificationLayout, 0);
        }

        @Override
        public final Component getPopupComponent() {
            return layout;
        }

        /*
         * This determines what the minimized version of content looks like (inside
         * the minimized PopupView's button).
         */
        @Override
        public final String getMinimizedValueAsHTML() {
            String iconSpan = "<span class='icon-user-group'></span>";
            // Once a warning is set the error icon replaces the group icon until reset; with two
            // other editors this yields the error span followed by a count span of 2.
            if (notify) {
                iconSpan = "<span class='icon-error'></span>";
            }
            iconSpan+=String.format("<span class='locksLayout'>%d</span>", locks.size());
            return iconSpan;
        }

        public void setLocks(Set<String> locks) {
            this.locks = locks;
            // The count text is translated with the set size, so the translation decides how zero,
            // one or many editors read.
            lockCountLabel.setValue(translator.translate(TRANSLATION_CONCURRENT_EDITORS, locks.size()));
            if (locks.size() > 0) {
                String users = "";
                for (String lock : locks) {
                    // Each user name is escaped and set in its own paragraph because the label
                    // renders HTML.
                    users += "<p>" + StringEscapeUtils.escapeHtml4(lock) + "</p>";
                }
                lockLabel.setValue(users);
                locksLayout.addComponent(lockLabel);
            } else {
                // With no other editors the name list is taken out of the popup, leaving only the
                // count.
                locksLayout.removeComponent(lockLabel);
            }
        }

        public void reset() {
            locks = Collections.emptySet();
            notify = false;
            layout.removeComponent(notificationLayout);
            // The count label keeps its text here; it is refreshed by the next setLocks.
            locksLayout.removeComponent(lockLabel);
        }
    }

}
