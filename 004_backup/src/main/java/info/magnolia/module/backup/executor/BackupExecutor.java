/*
 * Validates one backup configuration and then copies a Jackrabbit repository into the backup
 * directory, optionally zipping the result. Every check runs before any file is touched and throws
 * IllegalArgumentException, which ObservationAwareBackupExecutor treats as final instead of
 * retrying. The repository configuration is built from the configuration file and the repository
 * home, and its locking is swapped for a no-op. RepositoryCopier then writes the copy into the
 * target directory.
 */
package info.magnolia.module.backup.executor;

import java.io.File;

import org.apache.jackrabbit.core.RepositoryCopier;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class BackupExecutor {

    private static final Logger log = LoggerFactory.getLogger(BackupExecutor.class);
    private final BackupOperationConfiguration backupConfiguration;

    public BackupExecutor(BackupOperationConfiguration backupConfiguration) {
        this.backupConfiguration = backupConfiguration;
    }

    public void execute() throws Exception {
        if (backupConfiguration.getConfigurationPath() == null) {
            throw new IllegalArgumentException("Configuration path should not be empty");
        }

        if (backupConfiguration.isCompression() && backupConfiguration.getZipPath() == null) {
            throw new IllegalArgumentException("ZIP file path must be set if compression is set to true");
        }

        if (!backupConfiguration.isCompression() && backupConfiguration.getZipPath() != null) {
            throw new IllegalArgumentException("ZIP file path can't be set if compression isn't enabled");
        }

        if (!backupConfiguration.getBackupLocation().toFile().isAbsolute()) {
            throw new IllegalArgumentException("The backup target directory cannot be a relative path");
        }

        // Path.startsWith compares whole name elements: a zip at /backups/b1/out.zip with location
        // /backups/b1 is rejected, while /backups/b1.zip is accepted.
        if (backupConfiguration.isCompression() && backupConfiguration.getZipPath().startsWith(backupConfiguration.getBackupLocation())) {
            throw new IllegalArgumentException("The target ZIP can't be a children of the backup directory");
        }

        File repository = backupConfiguration.getRepositoryPath().toFile();
        File configuration = backupConfiguration.getConfigurationPath().toFile();
        File backup = backupConfiguration.getBackupLocation().toFile();

        log.info("Starting to backup to location: {}", backup.getPath());

        RepositoryConfig repositoryConfiguration = RepositoryConfig.create(configuration, repository);
        RepositoryLockingDisablerUtil.disableRepositoryLocking(repositoryConfiguration);

        // Missing parent directories are created as well; when compression is on, the zip is
        // packed from this directory and the directory itself is left in place.
        backup.mkdirs();
        RepositoryCopier.copy(repositoryConfiguration, backup);

        if (backupConfiguration.isCompression()) {
            File zipFile = backupConfiguration.getZipPath().toFile();
            log.debug("Compression option is on, therefore compressing backup to a zip file with path: {}", zipFile.getPath());
            ZipUtil.pack(backup, zipFile);
            log.info("Zip archive has been created, however, source directory may manually deleted from: {}", backup);
        }
        log.info("Backed up successfully");
    }
}
