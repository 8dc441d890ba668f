/*
 * Backs up and restores every workspace of the repository by handing each one to a WorkspaceBackup
 * for content and a WorkspaceConfigBackup for its configuration. During backup, each workspace's
 * content goes to its own gzip file beside the archive, while its configuration goes into the
 * archive handler itself. Restore walks the archive entries and, for each workspace configuration
 * entry, restores configuration first and then content. Progress lines go to the inherited
 * progress writer, and the inherited session is logged out when either operation ends.
 */
package info.magnolia.module.backup;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import javax.jcr.LoginException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllWorkspacesBackup extends Backup {

    private static final String JR_DEFAULT_WORKSPACE_NAME = "default";

    private static final Logger log = LoggerFactory.getLogger(AllWorkspacesBackup.class);

    public AllWorkspacesBackup(RepositoryImpl repo, BackupConfig conf, String login, String password, int saveAfter, Writer out) throws LoginException, RepositoryException {
        super(repo, conf, login, password, saveAfter, out);
    }

    /**
     * Leaves repository, config and session unset; BackupManager's constructor calls init on
     * instances made this way before they are used.
     */
    protected AllWorkspacesBackup() {
        super();
    }

    @Override
    public void backup(FileHandler h) throws RepositoryException, IOException {
        Session s = getSession();
        try {
            Workspace wsp = s.getWorkspace();
            // Only the workspaces the logged-in user can access are backed up, and the same
            // credentials are reused for each helper below.
            String[] allWsp = wsp.getAccessibleWorkspaceNames();
            String login = getCredentials().getUserID();
            String password = String.valueOf(getCredentials().getPassword());
            for (int i = 0; i < allWsp.length; i++) {
                this.progressInfo.write("Backing up " + allWsp[i] + ".<br/>");
                this.progressInfo.flush();
                // Elapsed time is reported in whole seconds by integer division, e.g. 2500 ms
                // shows as 2 s.
                long stamp = System.currentTimeMillis();
                WorkspaceBackup wspb = new WorkspaceBackup(getRepo(), getConf(), allWsp[i], login, password, getSaveAfter(), this.progressInfo);
                WorkspaceConfigBackup wspConfb = new WorkspaceConfigBackup(getRepo(), getConf(), allWsp[i], login, password, getSaveAfter(), this.progressInfo);
                // Content is written to "<workspace>.gz" in the handler's parent folder, e.g.
                // website.gz, and not into h.
                wspb.backup(new GZIPHandler(new File(h.getParentFolder(), allWsp[i] + ".gz"), true));
                wspConfb.backup(h);
                this.progressInfo.write("Backup of " + allWsp[i] + " finished in " + ((System.currentTimeMillis() - stamp) / 1000) + " s.<br/>");
                this.progressInfo.flush();
            }
        } finally {
            // Logs out this object's session even if a workspace backup throws.
            finalize();
        }
    }

    @Override
    public void restore(FileHandler h) throws ZipException, IOException, LoginException, RepositoryException {
        try {
            Enumeration<ZipEntry> entries = h.getEntries();
            while (entries.hasMoreElements()) {
                String s = entries.nextElement().getName();
                log.info("testing " + s);
                // to restore workspaces configurations...
                if ((s.indexOf("WspConf_") != -1) && (!s.endsWith(".xml"))) {
                    int begin = "WspConf_".length();
                    // The workspace name is everything after the first eight characters, e.g.
                    // "WspConf_website" gives "website".
                    String name = s.substring(begin);
                    if (JR_DEFAULT_WORKSPACE_NAME.equals(name)) {
                        log.warn("Caution: Workspace {} is auto-created by Jackrabbit and will not be restored from backup!", name);
                        continue;
                    }
                    String login = getCredentials().getUserID();
                    String password = new String(getCredentials().getPassword());
                    WorkspaceConfigBackup wspConfb = new WorkspaceConfigBackup(getRepo(), getConf(), name, login, password, getSaveAfter(), this.progressInfo);
                    // Configuration is restored before content, and each helper is finalized even
                    // when its restore fails, so its session is released.
                    try {
                        wspConfb.restore(h);
                    } finally {
                        wspConfb.finalize();
                    }
                    // gz restore;
                    WorkspaceBackup wsb = new WorkspaceBackup(getRepo(), getConf(), name, login, password, getSaveAfter(), this.progressInfo);
                    try {
                        wsb.restore(h);
                    } finally {
                        wsb.finalize();
                    }
                }
            }
        } finally {
            finalize();
        }
    }
}
