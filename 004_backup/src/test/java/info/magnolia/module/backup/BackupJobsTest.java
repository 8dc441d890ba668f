/*
 * Boots one test host with the backup module installed and seeds a website page, then drives the
 * module end to end. The tests fill and click the sub-app's Vaadin forms, start the module so that
 * enabled tasks become Quartz jobs, fire a job, run the backup command with and without ZIP,
 * restore into a fresh repository, check argument errors, and check retries after a concurrent
 * change. The class is its own UiContext, so notifications raised by the forms land in notes,
 * where the tests assert on them. The host, the temp folder and conf are static and shared by all
 * tests, so each test uses its own subfolder.
 */
package info.magnolia.module.backup;

import static org.junit.jupiter.api.Assertions.*;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.Field;

import info.magnolia.cms.util.AlertUtil;
import info.magnolia.commands.CommandsManager;
import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.node2bean.Node2BeanProcessor;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.backup.executor.BackupOperationConfiguration;
import info.magnolia.module.backup.executor.RestoreExecutor;
import info.magnolia.module.scheduler.JobDefinition;
import info.magnolia.module.scheduler.SchedulerModule;
import info.magnolia.test.TestHost;
import info.magnolia.ui.api.app.SubAppDescriptor;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.api.overlay.ConfirmationCallback;
import info.magnolia.ui.form.field.StaticField;
import info.magnolia.ui.framework.app.SubAppContextImpl;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

/**
 * The backup jobs on a running host with the module installed: the sub-app as the admin page
 * opens it, module start and a fired job, the catalog command, restore.
 */
class BackupJobsTest implements UiContext {

    /**
     * Because the field is static, JUnit creates it once for the whole class.
     */
    @TempDir
    static Path tmp;

    static TestHost host;

    static Path conf;

    /**
     * Each notification is recorded as "TYPE title", for example "INFO The backup was made.".
     */
    private final List<String> notes = new ArrayList<>();

    /**
     * The root component of the opened sub-app, which open() sets and all() searches.
     */
    private Component view;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.boot();
        host.install("backup");
        // The repository configuration passed to the command runs and to the restore test.
        conf = host.getHome().toPath().resolve("repository.xml");
        Session s = MgnlContext.getJCRSession("website");
        // The page with title Hello is what the restore test later reads back from the restored
        // copy.
        s.getRootNode().addNode("page", "mgnl:page").setProperty("title", "Hello");
        s.save();
        Thread.sleep(5000); // the live search indexes commit when idle; a copy cannot open an uncommitted one
    }

    @AfterAll
    static void close() throws Exception {
        host.close();
    }

    @Override
    public void openNotification(MessageStyleTypeEnum type, boolean doesTimeout, String title) {
        // The order of calls is kept, so the tests can assert on the exact sequence of messages.
        notes.add(type + " " + title);
    }

    @Override
    public void openConfirmation(MessageStyleTypeEnum type, String title, String body, String ok, String cancel, boolean cancelIsDefault, ConfirmationCallback callback) {
    }

    /**
     * The search is breadth first from view, so results come in tree order, and set() counts its
     * index in that order.
     */
    private <T extends Component> List<T> all(Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        List<Component> todo = new ArrayList<>(List.of(view));
        while (!todo.isEmpty()) {
            Component c = todo.remove(0);
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof CustomField) { // a browser builds it on attach
                // getContent is protected, so reflection is needed to reach the inner fields
                // without attaching the component to a browser.
                Method content = CustomField.class.getDeclaredMethod("getContent");
                content.setAccessible(true);
                todo.add((Component) content.invoke(c));
            } else if (c instanceof HasComponents) {
                ((HasComponents) c).forEach(todo::add);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private void set(int index, String caption, Object value) throws Exception {
        // The index picks among fields with the same caption: 0 is the first form's folder field,
        // and 1 is the folder field of the schedule form that follows it. orElseThrow fails the
        // test if no field matches.
        all(Field.class).stream().filter(f -> caption.equals(f.getCaption())).skip(index).findFirst().orElseThrow().setValue(value);
    }

    private void click(String caption) throws Exception {
        // This clicks the first button with the caption, in tree order.
        all(Button.class).stream().filter(b -> caption.equals(b.getCaption())).findFirst().orElseThrow().click();
    }

    private List<String> tasks() throws Exception {
        // Each scheduled task, or the empty-list message, is shown as a StaticField, and their
        // values are returned in tree order.
        return all(StaticField.class).stream().map(StaticField::getValue).collect(Collectors.toList());
    }

    private void open() throws Exception {
        Node node = MgnlContext.getJCRSession("config").getNode("/modules/backup/apps/backup/subApps/main");
        // The descriptor is built from the installed config node and the sub-app is started with
        // this test as its UI context.
        view = new SubAppContextImpl((SubAppDescriptor) Node2BeanProcessor.toBean(node, SubAppDescriptor.class), this).start().getView().asVaadinComponent();
    }

    @Test
    void manualBackup() throws Exception {
        open();
        set(0, "Backup folder (absolute path)", "relative/folder");
        // A relative folder must be rejected with an error notification before the valid absolute
        // one succeeds.
        click("Back up now");
        Path target = tmp.resolve("manual");
        set(0, "Backup folder (absolute path)", target.toString());
        click("Back up now");
        assertEquals(List.of("ERROR The backup failed: The backup target directory cannot be a relative path", "INFO The backup was made."), notes);
        assertTrue(Files.exists(target.resolve("repository.xml")) && Files.isDirectory(target.resolve("workspaces/config")));
    }

    @Test
    void scheduleListAndDeleteTasks() throws Exception {
        open();
        // This only holds while no other test leaves tasks behind, which is why the module-start
        // test removes its tasks.
        assertEquals(List.of("No backups are scheduled."), tasks());
        String target = tmp.resolve("scheduled").toString();
        set(1, "Backup folder (absolute path)", target);
        set(0, "Start time", "14:30");
        // The default repeat gives a daily task at 14:30.
        click("Schedule");
        set(0, "Repeat", "weekly");
        set(0, "Day of the week", "2");
        // The form value 2 becomes cron day-of-week 3, which is Tuesday in Quartz's numbering
        // where Sunday is 1.
        click("Schedule");
        set(0, "Repeat", "monthly");
        set(0, "Day of the month (L = last)", "L");
        set(0, "Start time", "9:00");
        // L is Quartz's last day of the month, and 9:00 becomes minutes 00 and hour 9.
        click("Schedule");
        // All three clicks raise the same message, so distinct() collapses them to one.
        assertEquals(List.of("INFO The backup was scheduled."), notes.stream().distinct().collect(Collectors.toList()));
        List<String> crons = new ArrayList<>();
        for (Node task : NodeUtil.getNodes(MgnlContext.getJCRSession("config").getNode("/modules/backup/config/tasks"))) {
            crons.add(task.getProperty("name").getString() + " " + task.getProperty("automatedExecution/cron").getString());
        }
        // Cron fields are seconds, minutes, hours, day of month, month and day of week, and later
        // tasks get 0 and 1 appended to the name backupTask.
        assertEquals(List.of("backupTask 0 30 14 * * *", "backupTask0 0 30 14 * * 3", "backupTask1 0 00 9 L * *"), crons);
        String text = "Backup to be executed once a %s.<br/>Target folder: " + target;
        assertEquals(List.of(String.format(text, "day at 14:30"), String.format(text, "week on Tuesday at 14:30"),
                String.format(text, "month on last day at 09:00")), tasks());
        click("Delete");
        // This is the fourth note, after the three schedule notifications.
        assertEquals("INFO The scheduled backup was deleted.", notes.get(3));
        assertEquals(2, tasks().size());
        assertEquals(2, MgnlContext.getJCRSession("config").getNode("/modules/backup/config/tasks").getNodes().getSize());
    }

    @Test
    void moduleStartSchedulesTasksAndJobRunsCommandUpToLicence() throws Exception {
        Session s = MgnlContext.getJCRSession("config");
        Node tasks = s.getNode("/modules/backup/config/tasks");
        // Two tasks are made: daily is enabled and off is disabled, both due at 03:00.
        for (String name : new String[] {"daily", "off"}) {
            Node exec = tasks.addNode(name, "mgnl:contentNode").addNode("automatedExecution", "mgnl:contentNode");
            exec.setProperty("cron", "0 0 3 * * *");
            exec.setProperty("enabled", String.valueOf(name.equals("daily")));
            exec.getParent().setProperty("class", AutomatedBackupConfiguration.class.getName());
            exec.getParent().setProperty("name", name);
            exec.getParent().setProperty("targetPath", tmp.resolve("out").toString());
        }
        s.save();
        // A job named off exists before start, so the test can check that module start removes
        // jobs of disabled tasks.
        host.component(SchedulerModule.class).addJob(new JobDefinition("off", "backup", "backup", "0 0 5 * * ?", Map.of()));
        Scheduler quartz = SchedulerRepository.getInstance().lookup(SchedulerModule.SCHEDULER_NAME);
        assertTrue(quartz.checkExists(new JobKey("off")));
        BackupModule module = (BackupModule) host.start("backup");
        // The tasks are removed so that other tests, such as the scheduling one, start with an
        // empty task list.
        tasks.getNode("daily").remove();
        tasks.getNode("off").remove();
        s.save();
        assertTrue(quartz.checkExists(new JobKey("daily")));
        assertFalse(quartz.checkExists(new JobKey("off")));

        quartz.triggerJob(new JobKey("daily"));
        Object alert = null;
        // The alert is polled every 100 ms for at most 100 rounds, about 10 seconds.
        for (int i = 0; i < 100 && alert == null; i++) {
            Thread.sleep(100);
            alert = MgnlContext.getSystemContext().getAttribute(AlertUtil.MESSAGE_ATTRIBUTE);
        }
        assertEquals("The scheduled backup daily failed: Current license is not valid for Backup module. Canceling the backup.", alert);
        // The refused licence stops the job before the target folder is created.
        assertFalse(Files.exists(tmp.resolve("out")));
        // the refusing licence
        assertEquals(0, module.checkLicense(null).getStatus());
        assertFalse(BackupModule.isLicenseValid());
    }

    private static boolean run(Object... params) throws Exception {
        // The defaults come first, and params are key/value pairs that override or add entries in
        // the map.
        Map<String, Object> p = new HashMap<>(Map.of("repositoryPath", host.getHome().toPath().resolve("repositories/magnolia"), "configurationPath", conf, "retryTimeout", 0));
        for (int i = 0; i < params.length; i += 2) {
            p.put((String) params[i], params[i + 1]);
        }
        CommandsManager commands = host.component(CommandsManager.class);
        return commands.executeCommand(commands.getCommand("backup", "backup"), p, MgnlContext.getInstance());
    }

    @Test
    void commandWithAndWithoutZipAndRestore() throws Exception {
        Path plain = tmp.resolve("plain");
        // The command returns false when it completes.
        assertFalse(run("backupLocation", plain));
        assertTrue(Files.exists(plain.resolve("repository.xml")) && Files.isDirectory(plain.resolve("workspaces/website")));
        Path zip = tmp.resolve("zipped.zip");
        // With compression on, the backup is also written to zipPath, which the restore below
        // reads.
        assertFalse(run("backupLocation", tmp.resolve("zipped"), "compression", true, "zipPath", zip));
        // restore
        Path restored = tmp.resolve("restored");
        // The restore goes into a folder that did not exist, giving a repository separate from the
        // live one.
        new RestoreExecutor(BackupOperationConfiguration.backupOperationConfiguration().withBackupLocation(zip).withCompression(true)
                .withConfigurationPath(conf).withRepositoryPath(restored).build()).execute();
        // The copy is opened with the same configuration, so the seeded page must be readable
        // there.
        RepositoryImpl copy = RepositoryImpl.create(RepositoryConfig.create(conf.toFile(), restored.toFile()));
        try {
            Session s = copy.login(new SimpleCredentials("admin", "admin".toCharArray()), "website");
            assertEquals("Hello", s.getNode("/page").getProperty("title").getString());
            s.logout();
        } finally {
            copy.shutdown();
        }
    }

    @Test
    void commandRefusesArguments() {
        Path dir = tmp.resolve("refused");
        // In each case the first element is the expected message fragment, and the rest are
        // key/value command parameters.
        Object[][] cases = {{"relative path", "backupLocation", Path.of("relative")}, {"must be set", "backupLocation", dir, "compression", true},
            {"can't be set", "backupLocation", dir, "zipPath", tmp.resolve("x.zip")},
            {"children", "backupLocation", dir, "compression", true, "zipPath", dir.resolve("x.zip")}};
        for (Object[] c : cases) {
            // The message fragment is dropped, and only the parameter pairs are passed to run.
            Exception e = assertThrows(IllegalArgumentException.class, () -> run(List.of(c).subList(1, c.length).toArray()));
            assertTrue(e.getMessage().contains((String) c[0]), e.getMessage());
        }
    }

    @Test
    void versionWorkspaceChangeRetries() throws Exception {
        Path dir = tmp.resolve("retry");
        AtomicBoolean retried = new AtomicBoolean();
        // The thread waits for the backup folder to appear, changes the mgnlVersion workspace,
        // then waits for the folder to vanish before it sets retried.
        Thread t = new Thread(() -> {
            try {
                while (!Files.exists(dir)) {
                    Thread.sleep(2);
                }
                Session s = host.getHost().getRepositoryManager().login("mgnlVersion");
                s.getRootNode().addNode("changed", "mgnl:content");
                s.save();
                while (Files.exists(dir)) {
                    Thread.sleep(2);
                }
                retried.set(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon, a thread still waiting cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // This allows up to two retries with a retry timeout of 1.
        assertFalse(run("backupLocation", dir, "maxRetries", 2, "retryTimeout", 1));
        // Both a retry and a finished backup are required.
        assertTrue(retried.get() && Files.exists(dir.resolve("repository.xml")));
    }
}
