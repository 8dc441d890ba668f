/*
 * Contract between presenter and view: the three form keys, listener callbacks for the two
 * buttons, and validation inherited from EditorValidator, which applies to the form of the last
 * action.
 */
package info.magnolia.module.backup.app;

import info.magnolia.ui.api.view.View;
import info.magnolia.ui.form.EditorValidator;
import info.magnolia.ui.vaadin.form.FormViewReduced;

/**
 * Backup view.
 */
public interface BackupView extends View, EditorValidator {

    public final static String FORM_VIEW_MANUAL_BACKUP = "manual";
    public final static String FORM_VIEW_SCHEDULE_BACKUP = "schedule";
    public final static String FORM_VIEW_EXISTING_TASKS = "existingTasks";

    public interface Listener {

        public void manualBackup();

        public void scheduleBackup();

    }

    public void setListener(Listener listener);

    public void addFormViewReduced(String label, FormViewReduced formView);

    void build();

}
