/*
 * Runs BackupExecutor repeatedly until one attempt completes without the version workspace
 * changing during it. A JCR listener on the whole magnolia-mgnlVersion workspace sets a volatile
 * flag from the event thread, and the flag is checked after each attempt. A set flag or a failed
 * attempt leads to deleting the backup directory, clearing the flag and sleeping the retry timeout
 * before the next attempt. Validation errors stop at once, and when all attempts are used up the
 * last recorded exception is thrown.
 */
package info.magnolia.module.backup.executor;

import info.magnolia.observation.WorkspaceEventListenerRegistration;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObservationAwareBackupExecutor {

    private static final Logger log = LoggerFactory.getLogger(ObservationAwareBackupExecutor.class);

    private volatile boolean interrupted;

    public boolean execute(BackupOperationConfiguration configuration) throws Exception {

        // Register listener for the version workspace, if anything is changed, then hotbackup should be interrupted.
        WorkspaceEventListenerRegistration.Registrar mgnlVersionWorkspaceObserver = WorkspaceEventListenerRegistration.observe("magnolia-mgnlVersion", "/", new EventListener() {
            @Override
            public void onEvent(EventIterator events) {
                setInterrupted(true);
            }
        });
        // The listener stays registered across all attempts and is removed on every exit,
        // also when clearing a failed attempt fails.
        WorkspaceEventListenerRegistration.Handle observerHandle = mgnlVersionWorkspaceObserver.register();

        BackupExecutor backupExecutor = new BackupExecutor(configuration);
        int count = 0;
        int maxRetries = configuration.getMaxRetries();
        // Thrown when every attempt was interrupted without an error: with maxRetries 3 and events
        // during all three copies, the loop ends with this default, and with maxRetries 0 it is
        // thrown without any attempt.
        Exception ex = new RuntimeException("Backup execution failed due to modification of version workspace.");
        while (count < maxRetries) {
            try {
                count++;
                backupExecutor.execute();
                // A copy that finished but overlapped a version change is discarded; on the last
                // attempt this still deletes the directory and waits before the loop ends.
                if (interrupted) {
                    log.info("Version workspace has been modified while backup was ongoing, therefore, retriggering the backup execution.");
                    resetObservationAndWaitForNextRound(configuration);
                    continue;
                }
                log.info("Backed up successfully");
                observerHandle.unregister();
                return false;
            } catch (IllegalArgumentException e) {
                ex = e;
                break;
            } catch (Exception e) {
                ex = e;
                log.info("An error occurred while backup was ongoing, therefore, retrying to backup once more.");
                try {
                    resetObservationAndWaitForNextRound(configuration);
                } catch (Exception resetFailure) {
                    observerHandle.unregister();
                    throw resetFailure;
                }
            }
        }
        if (ex instanceof IllegalArgumentException) {
            log.error(ex.getMessage(), ex);
        } else {
            log.error("Failed to execute backup successfully, please consider shutting down magnolia instance before backing up.", ex);
            log.error("Failure above may occur if version workspace is modified while backup process was running.");
        }

        observerHandle.unregister();
        throw ex;
    }

    /**
     * The flag is cleared before deleting and sleeping, so an event that arrives during the wait
     * marks the next attempt as interrupted too; a failed delete is logged and rethrown.
     */
    private void resetObservationAndWaitForNextRound(BackupOperationConfiguration configuration) throws Exception {
        interrupted = false;
        try {
            FileUtils.deleteDirectory(configuration.getBackupLocation().toFile());
        } catch (IOException e) {
            log.error("Failed to remove the backup directory content", e);
            throw e;
        }
        TimeUnit.SECONDS.sleep(configuration.getRetryTimeout());
    }

    private void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }
}
