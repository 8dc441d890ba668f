/*
 * Runs a repository backup as a command, in one of two modes chosen by whether an automated backup
 * name is set. With a name, it looks up that task in the backup module and derives the repository
 * and configuration paths from the Magnolia configuration properties. It then writes into a
 * timestamped folder under the task's target path, and any failure is logged, shown as an alert
 * and answered with true. Without a name, it uses the values injected through the setters and lets
 * exceptions propagate. Both modes hand a built configuration to ObservationAwareBackupExecutor,
 * which returns false on success.
 */
package info.magnolia.module.backup.commands;

import info.magnolia.cms.util.AlertUtil;
import info.magnolia.commands.MgnlCommand;
import info.magnolia.context.Context;
import info.magnolia.init.MagnoliaConfigurationProperties;
import info.magnolia.module.backup.AutomatedBackupConfiguration;
import info.magnolia.module.backup.BackupModule;
import info.magnolia.module.backup.executor.BackupOperationConfiguration;
import info.magnolia.module.backup.executor.ObservationAwareBackupExecutor;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupCommand extends MgnlCommand {

    private static final Logger log = LoggerFactory.getLogger(BackupCommand.class);

    private String automatedBackupName;
    private String repositoryPath;
    private String configurationPath;
    private String backupLocation;
    /**
     * Compression, zip path and both retry fields are read only in the manual mode; the automated
     * mode leaves them at the builder's defaults of no compression, three attempts and thirty
     * seconds.
     */
    private boolean compression = false;
    private String zipPath;
    private int retryTimeout = 30;// in seconds
    private int maxRetries = 3;

    /**
     * Resolved through the provider only when an automated backup runs, not when the command is
     * constructed.
     */
    private final Provider<BackupModule> backupModule;
    private final MagnoliaConfigurationProperties properties;

    @Inject
    public BackupCommand(Provider<BackupModule> backupModule, MagnoliaConfigurationProperties properties) {
        this.backupModule = backupModule;
        this.properties = properties;
    }

    @Override
    public boolean execute(Context ctx) throws Exception {
        String backupName = getAutomatedBackupName();
        if (StringUtils.isNotEmpty(backupName)) {
            return executeAutomatedBackup(ctx, backupName);
        } else {
            return executeBackup();
        }
    }

    private boolean executeAutomatedBackup(Context ctx, String backupName) {
        // A null task means no automated backup of that name is configured, so an alert is raised
        // and true is returned without attempting a backup.
        AutomatedBackupConfiguration configuration = backupModule.get().getTask(backupName);
        if (configuration == null) {
            log.error("Failed to locate {} backup task.", backupName);
            AlertUtil.setMessage(ctx.getMessages("info.magnolia.module.backup.messages")
                    .get("module.backup.command.backup.error.nohandler", new Object[]{backupName}));
            return true;
        }
        try {
            if (!BackupModule.isLicenseValid()) { // Refuse to back up without a valid license for this module.
                throw new RuntimeException("Current license is not valid for Backup module. Canceling the backup.");
            }
            // The repository home is the magnolia subfolder of magnolia.repositories.home, and the
            // Jackrabbit configuration file is resolved against magnolia.home; a missing property
            // makes Paths.get throw, which the catch below turns into an alert.
            Path realPath = Paths.get(properties.getProperty("magnolia.repositories.home"), "magnolia");
            Path conf = Paths.get(properties.getProperty("magnolia.home"), properties.getProperty("magnolia.repositories.jackrabbit.config"));
            // The folder name has minute resolution, backup- followed by yy-MM-dd_HHmm, so two
            // runs of the same task within one minute target the same directory.
            SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd_HHmm");
            Path backupDir = new File(configuration.getTargetPath(), "backup-" + format.format(new Date())).toPath();

            BackupOperationConfiguration backupConfiguration = BackupOperationConfiguration.backupOperationConfiguration()
                    .withConfigurationPath(conf)
                    .withBackupLocation(backupDir)
                    .withRepositoryPath(realPath).build();
            return new ObservationAwareBackupExecutor().execute(backupConfiguration);
        } catch (Exception e) {
            log.error("exception during backup", e);
            AlertUtil.setMessage(ctx.getMessages("info.magnolia.module.backup.messages")
                    .get("module.backup.command.backup.error", new Object[]{backupName}), e);
            return true;
        }
    }

    /**
     * Requires backupLocation, repositoryPath and configurationPath to be set, because Paths.get
     * throws on null; zipPath may stay null, which BackupExecutor accepts only while compression
     * is off.
     */
    private boolean executeBackup() throws Exception {
        BackupOperationConfiguration backupConfiguration = BackupOperationConfiguration.backupOperationConfiguration()
                .withBackupLocation(Paths.get(backupLocation))
                .withRepositoryPath(Paths.get(repositoryPath))
                .withConfigurationPath(Paths.get(configurationPath))
                .withCompression(compression)
                .withZipPath(zipPath != null ? Paths.get(zipPath) : null)
                .withMaxRetries(maxRetries)
                .withRetryTimeout(retryTimeout)
                .build();
        return new ObservationAwareBackupExecutor().execute(backupConfiguration);
    }

    public void setAutomatedBackupName(String automatedBackupName) {
        this.automatedBackupName = automatedBackupName;
    }

    public void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    public void setConfigurationPath(String configurationPath) {
        this.configurationPath = configurationPath;
    }

    public void setBackupLocation(String backupLocation) {
        this.backupLocation = backupLocation;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    public void setRetryTimeout(int retryTimeout) {
        this.retryTimeout = retryTimeout;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * Maps an unset name to the empty string so that execute's isNotEmpty test falls back to the
     * manual backup.
     */
    public String getAutomatedBackupName() {
        if (automatedBackupName == null) {
            return "";
        } else {
            return automatedBackupName;
        }
    }
}
