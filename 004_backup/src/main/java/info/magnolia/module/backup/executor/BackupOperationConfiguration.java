/*
 * Holds the immutable settings of one backup or restore run: repository home, configuration file,
 * backup location, compression with its zip path, retry count and wait, and connection details.
 * The constructor is private, so code builds instances through the nested Builder returned by the
 * static factory, whose setters chain in any order. Unset paths and strings stay null and unset
 * booleans stay false, while the retry fields default to three attempts and thirty seconds.
 * Building performs no checks; BackupExecutor validates the combination when it runs.
 */
package info.magnolia.module.backup.executor;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.nio.file.Path;

public class BackupOperationConfiguration implements Serializable {

    public static Builder backupOperationConfiguration() {
        return new Builder();
    }

    private final Path repositoryPath;

    private final Path configurationPath;

    /**
     * For a backup this is the target directory and must be absolute; for a compressed restore it
     * is the zip file to unpack.
     */
    private final Path backupLocation;

    private final boolean compression;

    /**
     * Must be set exactly when compression is on, and must not lie inside the backup location.
     */
    private final Path zipPath;

    private final boolean isMagnoliaRunning;

    private final String hostUrl;

    private final String usernamePassword;

    /**
     * Seconds to sleep between attempts, after the failed attempt's backup directory has been
     * deleted.
     */
    private final int retryTimeout;

    /**
     * Total number of attempts, not extra retries: with 3 the backup runs at most three times, and
     * with 0 or less it never runs and the executor fails at once.
     */
    private final int maxRetries;

    /**
     * Names the constructor parameters in order so that java.beans-aware tools can map properties
     * onto this constructor; the list must stay aligned with the parameter order.
     */
    @ConstructorProperties({"repositoryPath", "configurationPath", "backupLocation", "compression", "zipPath",
            "isMagnoliaRunning", "hostUrl", "usernamePassword", "retryTimeout", "maxRetries"})
    private BackupOperationConfiguration(Path repositoryPath, Path configurationPath, Path backupLocation,
                                        boolean compression, Path zipPath, boolean isMagnoliaRunning,
                                        String hostUrl, String usernamePassword, int retryTimeout, int maxRetries) {

        this.repositoryPath = repositoryPath;
        this.configurationPath = configurationPath;
        this.backupLocation = backupLocation;
        this.compression = compression;
        this.zipPath = zipPath;
        this.isMagnoliaRunning = isMagnoliaRunning;
        this.hostUrl = hostUrl;
        this.usernamePassword = usernamePassword;
        this.retryTimeout = retryTimeout;
        this.maxRetries = maxRetries;
    }

    public Path getRepositoryPath() {
        return repositoryPath;
    }

    public Path getConfigurationPath() {
        return configurationPath;
    }

    public Path getBackupLocation() {
        return backupLocation;
    }

    public boolean isCompression() {
        return compression;
    }

    public Path getZipPath() {
        return zipPath;
    }

    public boolean isMagnoliaRunning() {
        return isMagnoliaRunning;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public String getUsernamePassword() {
        return usernamePassword;
    }

    public int getRetryTimeout() {
        return retryTimeout;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public static class Builder {
        private Path repositoryPath;

        private Path configurationPath;

        private Path backupLocation;

        private boolean compression;

        private Path zipPath;

        private boolean magnoliaRunning;

        private String hostUrl;

        private String usernamePassword;

        private int retryTimeout = 30;// in seconds

        private int maxRetries = 3;

        public Builder withRepositoryPath(Path repositoryPath) {
            this.repositoryPath = repositoryPath;
            return this;
        }

        public Builder withConfigurationPath(Path configurationPath) {
            this.configurationPath = configurationPath;
            return this;
        }

        public Builder withBackupLocation(Path backupLocation) {
            this.backupLocation = backupLocation;
            return this;
        }

        public Builder withCompression(boolean compression) {
            this.compression = compression;
            return this;
        }

        public Builder withZipPath(Path zipPath) {
            this.zipPath = zipPath;
            return this;
        }

        public Builder withMagnoliaRunning(boolean magnoliaRunning) {
            this.magnoliaRunning = magnoliaRunning;
            return this;
        }

        public Builder withHostUrl(String hostUrl) {
            this.hostUrl = hostUrl;
            return this;
        }

        public Builder withUsernamePassword(String usernamePassword) {
            this.usernamePassword = usernamePassword;
            return this;
        }

        public Builder withRetryTimeout(int retryTimeout) {
            this.retryTimeout = retryTimeout;
            return this;
        }

        public Builder withMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * Passes the current values through unchanged, so later changes to the builder do not
         * affect an instance already built.
         */
        public BackupOperationConfiguration build() {
            return new BackupOperationConfiguration(repositoryPath, configurationPath,
                    backupLocation, compression, zipPath, magnoliaRunning, hostUrl, usernamePassword,
                    retryTimeout, maxRetries);
        }
    }
}
