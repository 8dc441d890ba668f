/*
 * Lists the backup tasks stored as child nodes of the tasks path in the config workspace, one row
 * each, with a text summary of the schedule, enabled state and target folder, and a button that
 * deletes that task node. For each task, initFields calls the getItem helpers; each reloads the
 * task's automatedExecution child and splits its cron property on single spaces, reading token 1
 * as minutes, 2 as hours, 3 as day of month and 5 as day of week. Delete listeners share the root
 * layout with initFields: they remove their own row and show the no-tasks text once root is empty.
 */
package info.magnolia.module.backup.app.field;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.VerticalLayout;

import info.magnolia.context.MgnlContext;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.repository.RepositoryConstants;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.form.field.StaticField;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a summary of existing tasks.
 */
public class ExistingTasksField extends CustomField<String> {

    private static final Logger log = LoggerFactory.getLogger(ExistingTasksField.class);

    static final String CRON_PROPERTY = "cron";
    static final String TARGET_PATH_PROPERTY = "targetPath";
    static final String ENABLED_PROPERTY = "enabled";
    static final String DISABLED_STATUS = "(disabled)";
    /**
     * Config-workspace path whose direct children are the listed tasks; each task needs an
     * automatedExecution child holding its schedule.
     */
    public static final String TASKS = "/modules/backup/config/tasks";
    public static final String AUTOMATED_EXEC = "automatedExecution";

    private final SimpleTranslator i18n;
    private final UiContext context;
    /**
     * Replaced by initContent; delete listeners read this field when clicked, so they act on
     * whichever layout was built most recently.
     */
    private VerticalLayout root = new VerticalLayout();

    public ExistingTasksField(SimpleTranslator i18n, UiContext context) {
        this.i18n = i18n;
        this.context = context;
    }

    @Override
    protected Component initContent() {
        root = new VerticalLayout();
        root.setSizeUndefined();
        root.setSpacing(true);
        initFields();
        return root;
    }

    private void initFields() {
        try {
            Session session = MgnlContext.getJCRSession(RepositoryConstants.CONFIG);
            // When the tasks node is absent nothing is added, so root stays empty and no no-tasks
            // text is shown.
            if (session.nodeExists(TASKS)) {
                Node tasksNode = session.getNode(TASKS);
                List<Node> nodes = NodeUtil.asList(NodeUtil.getNodes(tasksNode));
                if (nodes.size() > 0) {
                    for (Node node : nodes) {
                        String itemName = node.getName();
                        String message = "Backup to be executed once a ";
                        // Weekly wins over monthly, which wins over daily. Example: cron "0 30 2 ?
                        // * 2" has day token "2", so the monday translation, and the row reads
                        // "Backup to be executed once a week on Monday at 02:30". A null from a
                        // failed read counts as blank and falls through to the next case.
                        if (StringUtils.isNotBlank(getItemDay(itemName)))
                            message = message + "week on " + getItemDay(itemName);
                        else if (StringUtils.isNotBlank(getItemDate(itemName))) {
                            message = message + "month on " + getItemDate(itemName);
                        } else {
                            message = message + "day";
                        }
                        message = message + " at " +  getItemTime(itemName);
                        // An enabled task returns "", leaving a trailing space that trim removes;
                        // a disabled one gets " (disabled)" appended.
                        message = (message + " " + getIsItemEnabled(itemName)).trim();
                        // A task without targetPath throws here, which ends the loop: rows already
                        // added stay, later tasks are skipped and the error is logged.
                        message = message + ".<br/>Target folder: " +  node.getProperty(TARGET_PATH_PROPERTY).getString();
                        HorizontalLayout hLayout = new HorizontalLayout();
                        StaticField field = new StaticField(message);
                        Button button = new Button(i18n.translate("backup.app.buttons.existingTasks.label"));
                        button.addStyleName("commit");
                        // The node path travels as button data, so the listener knows which node
                        // to delete; the listener is bound to this row's layout so it removes
                        // exactly this row.
                        button.setData(node.getPath());
                        button.addClickListener(getDeleteButtonClickListener(hLayout));

                        hLayout.setSpacing(true);
                        hLayout.addComponent(field);
                        hLayout.addComponent(button);
                        root.addComponent(hLayout);
                    }
                } else {
                    HorizontalLayout hLayout = new HorizontalLayout();
                    StaticField field = new StaticField(i18n.translate("backup.app.existingTasks.noTasks"));
                    hLayout.addComponent(field);
                    root.addComponent(hLayout);
                }
            }
        } catch (RepositoryException e) {
            log.error("Unable to init fields.", e);
        }
    }

    @Override
    public Class<? extends String> getType() {
        return String.class;
    }

    /**
     * Builds the delete handler for one row. It removes the node at the button's stored path and
     * saves the session, and only after the save succeeds does it drop the row from root and show
     * a success notice.
     */
    private Button.ClickListener getDeleteButtonClickListener(final HorizontalLayout layout) {
        return new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                String path = (String) event.getButton().getData();
                try {
                    Session session = MgnlContext.getJCRSession(RepositoryConstants.CONFIG);
                    session.getNode(path).remove();
                    session.save();
                } catch (RepositoryException e) {
                    log.error("Unable to delete node {}", path, e);
                    context.openNotification(
                            MessageStyleTypeEnum.ERROR,
                            true,
                            i18n.translate("backup.app.buttons.existingTasks.delete.error", e.getMessage())
                    );
                    // On failure the row stays and no success notice is shown, so the task still
                    // appears in the list.
                    return;
                }
                root.removeComponent(layout);
                // Root holds only task rows at this point, so zero means the last task was removed
                // and the placeholder takes its place.
                if (root.getComponentCount() == 0) {
                    HorizontalLayout hLayout = new HorizontalLayout();
                    StaticField field = new StaticField(i18n.translate("backup.app.existingTasks.noTasks"));
                    hLayout.addComponent(field);
                    root.addComponent(hLayout);
                }
                context.openNotification(
                        MessageStyleTypeEnum.INFO,
                        true,
                        i18n.translate("backup.app.buttons.existingTasks.delete.success")
                );
            }
        };
    }

    /**
     * Returns hours:minutes from tokens 2 and 1, zero-padding single digits: "0 5 9 * * ?" gives
     * "09:05". Fewer than three tokens logs an error and gives ""; a repository error gives null.
     */
    private String getItemTime(String itemName) {
        try {
            Node task = getAutomatedExecutionNode(itemName);
            String cron = task.getProperty(CRON_PROPERTY).getString();
            String[] tokens = cron.split(" ");
            if (tokens.length <= 2) {
                log.error("Cannot parse cron property: {}={}.", task.getProperty(CRON_PROPERTY), cron);
                return "";
            }
            return (tokens[2].length() < 2 ? "0" : "") + tokens[2] + ":" + (tokens[1].length() < 2 ? "0" : "") + tokens[1];
        } catch (RepositoryException e) {
            log.error("Failed to retrieve scheduled backup time due to " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the translated weekday when token 5 starts with a digit, using it as a 1-based index
     * from Sunday: "1" is Sunday, "7" Saturday. Fewer than six tokens, or a token such as "?" or
     * "*", gives "", which the caller reads as not weekly; a repository error gives null.
     */
    private String getItemDay(String itemName) {
        try {
            Node task = getAutomatedExecutionNode(itemName);
            String cron = task.getProperty(CRON_PROPERTY).getString();
            String[] tokens = cron.split(" ");
            if (tokens.length <= 5) {
                log.error("Cannot parse cron property: {}={}.", task.getProperty(CRON_PROPERTY), cron);
                return "";
            }
            String[] days = new String[]{i18n.translate("backup.schedule.repeat.weekly.options.sunday"), i18n.translate("backup.schedule.repeat.weekly.options.monday"),
                    i18n.translate("backup.schedule.repeat.weekly.options.tuesday"), i18n.translate("backup.schedule.repeat.weekly.options.wednesday"),
                    i18n.translate("backup.schedule.repeat.weekly.options.thursday"), i18n.translate("backup.schedule.repeat.weekly.options.friday"),
                    i18n.translate("backup.schedule.repeat.weekly.options.saturday")};
            if (!Character.isDigit(tokens[5].charAt(0))) {
                return "";
            }
            return days[Integer.parseInt(tokens[5]) - 1];
        } catch (RepositoryException e) {
            log.error("Failed to retrieve scheduled backup time due to " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the day of month from token 3. Digits are parsed, so "05" comes back as "5"; "L"
     * gives the translated last-day option; anything else, or fewer than four tokens, gives "".
     */
    private String getItemDate(String itemName) {
        try {
            Node task = getAutomatedExecutionNode(itemName);
            String cron = task.getProperty(CRON_PROPERTY).getString();
            String[] tokens = cron.split(" ");
            if (tokens.length <= 3) {
                log.error("Cannot parse cron property: {}={}.", task.getProperty(CRON_PROPERTY), cron);
                return "";
            }
            if (Character.isDigit(tokens[3].charAt(0))) {
                return "" + Integer.parseInt(tokens[3]);
            }
            if ('L' != tokens[3].charAt(0)) {
                return "";
            }

            return i18n.translate("backup.schedule.repeat.monthly.options.last");
        } catch (RepositoryException e) {
            log.error("Failed to retrieve scheduled backup time due to " + e.getMessage(), e);
            return null;
        }
    }


    /**
     * Gives "" for an enabled task and "(disabled)" otherwise. A missing property counts as
     * disabled, and Boolean.valueOf is true only for "true" in any letter case, so values such as
     * "yes" or "1" also read as disabled.
     */
    private String getIsItemEnabled(String itemName) {
        try {
            Node task = getAutomatedExecutionNode(itemName);
            if (!task.hasProperty(ENABLED_PROPERTY)) {
                return DISABLED_STATUS;
            }
            String enabled = task.getProperty(ENABLED_PROPERTY).getString();
            return Boolean.valueOf(enabled) ? "" : DISABLED_STATUS;
        } catch (RepositoryException e) {
            log.error("Failed to check if scheduled backup is enabled.", e);
            return null;
        }
    }

    /**
     * Opens the session on each call and walks tasks, then itemName, then automatedExecution. A
     * missing node at any step throws PathNotFoundException, a RepositoryException that every
     * caller catches and logs.
     */
    private Node getAutomatedExecutionNode(String itemName) throws RepositoryException {
        Session session = MgnlContext.getJCRSession(RepositoryConstants.CONFIG);
        return session.getNode(TASKS).getNode(itemName).getNode(AUTOMATED_EXEC);
    }

}
