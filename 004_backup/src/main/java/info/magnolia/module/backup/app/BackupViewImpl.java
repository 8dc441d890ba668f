/*
 * Lays out three sections in a small-app layout, each made of a title and the form registered
 * under its key; the manual and schedule sections also get a button. addFormViewReduced stores
 * forms in formViews and, when a key is already taken, swaps the old component for the new one
 * inside the sections. Each button click records its form's key in action before calling the
 * listener, and showValidation and isValid delegate to that form. build must run after all three
 * forms are registered.
 */
package info.magnolia.module.backup.app;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.v7.ui.Label;

import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.ui.vaadin.form.FormViewReduced;
import info.magnolia.ui.vaadin.layout.SmallAppLayout;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Backup view implementation.
 */
public class BackupViewImpl implements BackupView {

    private final SimpleTranslator i18n;
    private final SmallAppLayout root = new SmallAppLayout();
    private final Map<String, FormViewReduced> formViews = new HashMap<>();
    private Listener listener;
    /**
     * Key of the form whose button was clicked last; null until the first click, and
     * showValidation and isValid rely on it being set.
     */
    private String action;


    @Inject
    public BackupViewImpl(final SimpleTranslator i18n) {
        this.i18n = i18n;
    }

    @Override
    public void build() {

        Button manualBackupButton = new Button(i18n.translate("backup.app.buttons.manualBackupButton.label"));
        manualBackupButton.addStyleName("v-button-smallapp");
        manualBackupButton.addStyleName("commit");
        manualBackupButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Set before the listener call because the presenter's validation goes through
                // showValidation and isValid, which read action.
                action = BackupView.FORM_VIEW_MANUAL_BACKUP;
                listener.manualBackup();
            }
        });

        Button scheduleBackupButton = new Button(i18n.translate("backup.app.buttons.scheduleBackupButton.label"));
        scheduleBackupButton.addStyleName("v-button-smallapp");
        scheduleBackupButton.addStyleName("commit");
        scheduleBackupButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                action = BackupView.FORM_VIEW_SCHEDULE_BACKUP;
                listener.scheduleBackup();
            }
        });

        CssLayout manualBackupButtonLayout = new CssLayout();
        manualBackupButtonLayout.addStyleName("v-csslayout-smallapp-actions");
        manualBackupButtonLayout.addComponent(manualBackupButton);

        CssLayout scheduleBackupButtonLayout = new CssLayout();
        scheduleBackupButtonLayout.addStyleName("v-csslayout-smallapp-actions");
        scheduleBackupButtonLayout.addComponent(scheduleBackupButton);

        CssLayout manualBackupLayout = new CssLayout();
        Label label = new Label(i18n.translate("backup.manual.label"));
        label.addStyleName("section-title");
        manualBackupLayout.addComponent(label);
        // formViews must already hold this key; build reads each form directly by its key.
        manualBackupLayout.addComponent(formViews.get(FORM_VIEW_MANUAL_BACKUP).asVaadinComponent());
        manualBackupLayout.addComponent(manualBackupButtonLayout);

        CssLayout scheduleBackupLayout = new CssLayout();
        label = new Label(i18n.translate("backup.schedule.label"));
        label.addStyleName("section-title");
        scheduleBackupLayout.addComponent(label);
        scheduleBackupLayout.addComponent(formViews.get(FORM_VIEW_SCHEDULE_BACKUP).asVaadinComponent());
        scheduleBackupLayout.addComponent(scheduleBackupButtonLayout);


        CssLayout existingTasksSection = new CssLayout();
        label = new Label(i18n.translate("backup.existingTasks.label"));
        label.addStyleName("section-title");
        existingTasksSection.addComponent(label);
        existingTasksSection.addComponent(formViews.get(FORM_VIEW_EXISTING_TASKS).asVaadinComponent());

        root.addSection(manualBackupLayout);
        root.addSection(scheduleBackupLayout);
        root.addSection(existingTasksSection);
        root.setDescription(i18n.translate("backup.app.description"));
    }

    @Override
    public void addFormViewReduced(String label, FormViewReduced formView) {
        // Replacement only happens when a form with this label is already registered, for example
        // when the presenter refreshes existingTasks.
        if (formViews.containsKey(label)) {
            Component oldView = formViews.get(label).asVaadinComponent();

            // Searches only the direct children of CssLayout sections, which is where build places
            // each form.
            for (Component component : root.getSections()) {

                if (component instanceof CssLayout) {
                    CssLayout cssLayout = (CssLayout) component;
                    int count = cssLayout.getComponentCount();

                    for (int i = 0; i < count; i++) {

                        // Matches the old form's component by equals and puts the new component in
                        // the same place within that section.
                        if (cssLayout.getComponent(i).equals(oldView)) {
                            cssLayout.replaceComponent(oldView, formView.asVaadinComponent());
                        }
                    }
                }
            }

        }
        // Stored after the swap, so a later replacement looks for this new form's component.
        formViews.put(label, formView);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Component asVaadinComponent() {
        return root;
    }

    @Override
    public void showValidation(boolean visible) {
        // Applies only to the form of the last clicked button.
        formViews.get(action).showValidation(visible);
    }

    @Override
    public boolean isValid() {
        return formViews.get(action).isValid();
    }
}
