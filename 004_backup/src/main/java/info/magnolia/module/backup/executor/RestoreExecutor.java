/*
 * Restores a Jackrabbit repository from a backup into a repository home that must not yet exist. A
 * compressed backup is a zip file that is first unpacked into a sibling temporary folder; an
 * uncompressed backup is read directly from its directory. The source configuration comes from the
 * backup itself, and the target from the given configuration file or, when none is set, the
 * repository.xml inside the backup. Locking is disabled on both before RepositoryCopier copies the
 * content.
 */
package info.magnolia.module.backup.executor;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.core.RepositoryCopier;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class RestoreExecutor {

    private static final Logger log = LoggerFactory.getLogger(RestoreExecutor.class);
    private final BackupOperationConfiguration restoreConfiguration;

    public RestoreExecutor(BackupOperationConfiguration restoreConfiguration) {
        this.restoreConfiguration = restoreConfiguration;
    }

    public void execute() throws Exception {

        log.info("Starting to restore from location: {}", restoreConfiguration.getBackupLocation());

        File repository = restoreConfiguration.getRepositoryPath().toFile();
        if (repository.exists()) {
            throw new IllegalArgumentException("Repository with directory " + repository.getPath() + " should be " +
                    "wiped out before doing the backing up");
        }

        final File backupSource;

        if (restoreConfiguration.isCompression()) {
            Path backup = restoreConfiguration.getBackupLocation();
            // The extraction folder sits beside the zip: for /backups/b1.zip it is
            // /backups/temporaryExtractedBackupFiles.
            File unpackingLocation = backup.getParent().resolve("temporaryExtractedBackupFiles").toFile();
            log.debug("Compression option is on, therefore unpacking backup to location: {} ", unpackingLocation.getPath());
            ZipUtil.unpack(backup.toFile(), unpackingLocation);
            backupSource = unpackingLocation;
        } else {
            backupSource = restoreConfiguration.getBackupLocation().toFile();
        }

        final File configuration;
        if (restoreConfiguration.getConfigurationPath() != null) {
            configuration = restoreConfiguration.getConfigurationPath().toFile();
        } else {
            configuration = new File(backupSource + "/repository.xml");
        }

        repository.mkdirs();

        // The one-argument create reads the backup's own repository.xml, with the backup directory
        // as its home.
        RepositoryConfig sourceRepositoryConfiguration = RepositoryConfig.create(backupSource);
        RepositoryConfig targetRepositoryConfiguration = RepositoryConfig.create(configuration, repository);

        RepositoryLockingDisablerUtil.disableRepositoryLocking(sourceRepositoryConfiguration);
        RepositoryLockingDisablerUtil.disableRepositoryLocking(targetRepositoryConfiguration);

        RepositoryCopier.copy(sourceRepositoryConfiguration, targetRepositoryConfiguration);

        // The temporary folder is removed only after a successful copy; if the copy throws, the
        // folder stays on disk.
        if (restoreConfiguration.isCompression()) {
            log.debug("Starting to remove temporary unpacked files.");
            FileUtils.deleteDirectory(backupSource);
            log.debug("Removed temporary unpacked files.");
        }

        log.info("Restore successfully");
    }
}
