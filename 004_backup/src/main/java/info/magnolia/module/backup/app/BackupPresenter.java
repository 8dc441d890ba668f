/*
 * Drives the backup app's three forms, manual, schedule and existingTasks, each built from the
 * sub-app descriptor and bound to its own PropertysetItem in items. The view receives the built
 * forms and this presenter as its listener. A manual backup reads the target path from the manual
 * form and runs the backup executor at once. Scheduling writes a task node with a cron expression
 * into the config workspace, then rebuilds the existing-tasks form. Both actions end in a
 * translated notification, and both need start to have filled items first.
 */
package info.magnolia.module.backup.app;

import com.vaadin.v7.data.util.PropertysetItem;

import info.magnolia.cms.core.Path;
import info.magnolia.context.MgnlContext;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.init.MagnoliaConfigurationProperties;
import info.magnolia.module.backup.executor.BackupOperationConfiguration;
import info.magnolia.module.backup.executor.ObservationAwareBackupExecutor;
import info.magnolia.objectfactory.ComponentProvider;
import info.magnolia.ui.api.app.SubAppContext;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.dialog.formdialog.FormBuilder;
import info.magnolia.ui.form.definition.FormDefinition;
import info.magnolia.ui.vaadin.form.FormViewReduced;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.inject.Inject;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backup presenter.
 */
public class BackupPresenter implements BackupView.Listener {

    private static final Logger log = LoggerFactory.getLogger(BackupPresenter.class);
    private final BackupView view;
    private final FormBuilder builder;
    private final ComponentProvider componentProvider;
    private final SubAppContext subAppContext;
    private final UiContext context;
    private final SimpleTranslator i18n;
    private final MagnoliaConfigurationProperties properties;
    /**
     * Form name to the item its form is bound to; the action methods read user input back from
     * these.
     */
    private final HashMap<String, PropertysetItem> items = new HashMap<>();

    @Inject
    public BackupPresenter(BackupView view, FormBuilder builder, ComponentProvider componentProvider, SubAppContext subAppContext, UiContext context, SimpleTranslator i18n, MagnoliaConfigurationProperties properties) {
        this.view = view;
        this.builder = builder;
        this.componentProvider = componentProvider;
        this.subAppContext = subAppContext;
        this.context = context;
        this.i18n = i18n;
        this.properties = properties;
    }

    public BackupView start() {
        FormDefinition formDefinition = ((BackupSubAppDescriptor) subAppContext.getSubAppDescriptor()).getFormDefinitions().get("manual");
        FormViewReduced formView = componentProvider.getComponent(FormViewReduced.class);
        PropertysetItem item = new PropertysetItem();
        items.put("manual", item);
        builder.buildReducedForm(formDefinition, formView, item, null);
        view.addFormViewReduced("manual", formView);

        formDefinition = ((BackupSubAppDescriptor) subAppContext.getSubAppDescriptor()).getFormDefinitions().get("schedule");
        formView = componentProvider.getComponent(FormViewReduced.class);
        item = new PropertysetItem();
        items.put("schedule", item);
        builder.buildReducedForm(formDefinition, formView, item, null);
        view.addFormViewReduced("schedule", formView);

        formDefinition = ((BackupSubAppDescriptor) subAppContext.getSubAppDescriptor()).getFormDefinitions().get("existingTasks");
        formView = componentProvider.getComponent(FormViewReduced.class);
        item = new PropertysetItem();
        items.put("existingTasks", item);
        builder.buildReducedForm(formDefinition, formView, item, null);
        view.addFormViewReduced("existingTasks", formView);

        // Must come after the three addFormViewReduced calls, because BackupViewImpl.build looks
        // up each form by its key.
        view.setListener(this);
        view.build();

        return view;
    }

    @Override
    public void manualBackup() {

        // The view validates only the form whose button was clicked, since it records that form's
        // key before calling this listener.
        view.showValidation(true);
        if (view.isValid()) {
            try {
                // Repository path is the magnolia.repositories.home property plus "magnolia"; for
                // example "/data/repos" gives "/data/repos/magnolia". Any exception from building
                // or executing is caught, logged and reported in a notification.
                BackupOperationConfiguration configuration = BackupOperationConfiguration.backupOperationConfiguration()
                    .withBackupLocation(Paths.get(items.get("manual").getItemProperty("backupPath").getValue().toString()))
                    .withRepositoryPath(Paths.get(properties.getProperty("magnolia.repositories.home"), "magnolia"))
                    .withConfigurationPath(Paths.get(properties.getProperty("magnolia.home"), properties.getProperty("magnolia.repositories.jackrabbit.config")))
                    .build();
                ObservationAwareBackupExecutor executor = new ObservationAwareBackupExecutor();
                executor.execute(configuration);
                context.openNotification(MessageStyleTypeEnum.INFO, true, i18n.translate("backup.app.manualBackup.success"));
            } catch (Exception e) {
                log.error(e.getMessage(),e);
                context.openNotification(MessageStyleTypeEnum.ERROR, true, i18n.translate("backup.app.manualBackup.error", e.getMessage()));
            }
        }
    }

    @Override
    public void scheduleBackup() {

        view.showValidation(true);
        if (view.isValid()) {
            try {
                // The task node is saved before the refresh, so the rebuilt form can show it; a
                // failure in automaticBackup skips the refresh.
                automaticBackup();
                refreshComponent();
                context.openNotification(MessageStyleTypeEnum.INFO, true, i18n.translate("backup.app.scheduleBackup.success"));
            } catch (RepositoryException e) {
                log.error(e.getMessage(), e);
                context.openNotification(MessageStyleTypeEnum.ERROR, true, i18n.translate("backup.app.scheduleBackup.error", e.getMessage()));
            } catch (IllegalArgumentException e) {
                log.error(e.getMessage(), e);
                context.openNotification(MessageStyleTypeEnum.ERROR, true, i18n.translate("backup.app.scheduleBackup.error", e.getMessage()));
            }
        }

    }

    /**
     * Binds a new form view to the same existingTasks item, and the view swaps it in place of the
     * old one.
     */
    private void refreshComponent() {
        FormViewReduced newView = componentProvider.getComponent(FormViewReduced.class);
        builder.buildReducedForm(((BackupSubAppDescriptor) subAppContext.getSubAppDescriptor()).getFormDefinitions().get("existingTasks"), newView, items.get("existingTasks"), null);
        view.addFormViewReduced("existingTasks",newView);
    }

    private void automaticBackup() throws RepositoryException, IllegalArgumentException {
        PropertysetItem values = items.get("schedule");

        Session session = MgnlContext.getJCRSession("config");
        Node tasks = session.getNode("/modules/backup/config/tasks");
        // Picks a node name based on "backupTask" that the Path utility generates for the tasks
        // node; it also becomes the task's name.
        String name = Path.getUniqueLabel(session, tasks.getPath(), "backupTask");
        Node newTask = tasks.addNode(name, "mgnl:contentNode");

        newTask.setProperty("class", "info.magnolia.module.backup.AutomatedBackupConfiguration");
        // The name property equals the node name, and BackupModule uses it as the scheduler job
        // name.
        newTask.setProperty("name", name);

        File backupFile = Paths.get(values.getItemProperty("backupPath").getValue().toString()).toFile();
        // Thrown before session.save, so this call does not save the node added above.
        if (!backupFile.isAbsolute()) {
            throw new IllegalArgumentException("The backup target directory cannot be a relative path");
        }

        newTask.setProperty("targetPath", (String) values.getItemProperty("backupPath").getValue());

        Node timer = newTask.addNode("automatedExecution", "mgnl:contentNode");

        String startTime = (String) values.getItemProperty("startTime").getValue();
        // Expects "hours:minutes"; "02:30" splits into ["02","30"] and gives "0 30 02", that is
        // seconds, minutes, hours.
        String[] time = startTime.split(":");
        String value = "0 " + time[1] + " " + time[0];


        // A missing repeat property leaves repeat null, which keeps both day fields "*".
        String repeat = values.getItemProperty("repeat") != null ? (String) values.getItemProperty("repeat").getValue() : null;
        String dom;
        if (("monthly").equals(repeat)) {
            dom = (String) values.getItemProperty("repeatmonthly").getValue();
        } else {
            dom = "*";
        }
        String dow;
        if (("weekly").equals(repeat)) {
            // Adds one to the form's weekday number, so "0" becomes "1", matching Quartz's
            // day-of-week numbering, which starts at 1.
            dow = "" + (Integer.valueOf((String) values.getItemProperty("repeatweekly").getValue()) + 1);
        } else {
            dow = "*";
        }

        // Examples at 02:30: weekly with "2" gives "0 30 02 * * 3", monthly with "15" gives "0 30
        // 02 15 * *", otherwise "0 30 02 * * *".
        value += " " + dom + " * " + dow;
        timer.setProperty("cron", value);
        timer.setProperty("enabled", "true");

        // Persists the task node, its properties and the automatedExecution child in one save.
        session.save();

    }
}
