/*
 * Coordinates a full backup or restore by running each Backup step held in the BackupConfig, in
 * collection order, against one FileHandler. Its constructor logs itself and every configured step
 * in with the same credentials and progress writer, so each step has its own session. After a run
 * the handler is closed, and finalize logs all of those sessions out. Backup also appends a
 * RepositoryBackup step and can leave out version histories.
 */
package info.magnolia.module.backup;

import info.magnolia.debug.PerformanceTestStatus;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupManager extends Backup {

    private static final Logger log = LoggerFactory.getLogger(BackupManager.class);

    /**
     * When false, backup skips NodeVersionHistoriesBackup steps; restore does not read this flag.
     */
    private boolean keepVersions = true;

    public BackupManager(Repository repo, BackupConfig conf, String login, String password, int saveAfter, Writer progressInfo) throws LoginException, RepositoryException {
        super(repo, conf, login, password, saveAfter, progressInfo);
        Iterator<Backup> it = getConf().getAllResources().iterator();
        while (it.hasNext()) {
            Backup b = it.next();
            // Steps made by BackupConfig.create have no session until this init.
            b.init(repo, conf, login, password, saveAfter, progressInfo);
        }
    }

    public BackupManager() {
        super();
    }

    public static BackupManager create(Repository repository, BackupConfig conf, String login, String password, int saveAfter, Writer progressInfo) throws LoginException, RepositoryException {        
        return new BackupManager(repository, conf, login, password, saveAfter, progressInfo);
    }

    @Override
    public void backup(FileHandler h) throws RepositoryException, IOException {
        // Appended last, so it runs after the steps already in the configuration; each call to
        // backup adds another one.
        addResource(new RepositoryBackup());

        Backup b = null;
        log.info("Backup will {}include versions.", keepVersions ? "" : "not ");
        try {
            Iterator<Backup> it = getConf().getAllResources().iterator();
            while (it.hasNext()) {
                b = it.next();
                if (!keepVersions && (b instanceof NodeVersionHistoriesBackup)) {
                    continue;
                }
                b.backup(h);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            // The handler is closed even on failure, and the PerformanceTestStatus timings for the
            // run are logged.
            h.close();
            log.info(PerformanceTestStatus.getInstance().toString());

            finalize();
        }
    }

    private void addResource(Backup backup) throws LoginException, RepositoryException {
        String login = getCredentials().getUserID();
        String password = String.valueOf(getCredentials().getPassword());
        // The added step gets a NullWriter instead of the progress writer passed to this manager.
        backup.init(getRepo(), getConf(), login, password, getSaveAfter(), new NullWriter());
        getConf().addResource(backup);
    }

    @Override
    public void restore(FileHandler h) throws RepositoryException, IOException {
        try {
            Collection<Backup> resources = getConf().getAllResources();
            Backup b = null;
            Iterator<Backup> it = resources.iterator();
            while (it.hasNext()) {
                b = it.next();
                log.info("Restoring {}", b);
                // Every step restores from the same handler, in collection order.
                b.restore(h);
            }
        } finally {
            h.close();
            finalize();
        }
    }

    public void setKeepVersions(boolean keepVersions) {
        this.keepVersions = keepVersions;
    }

    /**
     * A failure closing one step is logged at debug and does not stop the others; the manager's
     * own session is closed last.
     */
    public void finalize() {
        Iterator<Backup> it = getConf().getAllResources().iterator();
        while (it.hasNext()) {
            Backup b = it.next();
            try {
                b.finalize();
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
            }
        }
        super.finalize();
    }
}
