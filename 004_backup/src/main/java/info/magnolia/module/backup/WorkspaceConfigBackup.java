/*
 * Copies a workspace's workspace.xml into the entry "WspConf_NAME", finding the file through the
 * workspace home directory held in the repository context. Restore creates the workspace from that
 * XML only when no accessible workspace already has the name. Backup calls finalize() on every
 * exit path.
 */
package info.magnolia.module.backup;

import info.magnolia.tools.PersistenceManagerUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.api.JackrabbitWorkspace;
import org.xml.sax.InputSource;

/**
 * Entry "WspConf_NAME": the workspace's workspace.xml. Restore creates the workspace from it
 * unless the repository has one of that name.
 */
public class WorkspaceConfigBackup extends Backup {

    static final String PREFIX = "WspConf_";

    private final String workspace;

    public WorkspaceConfigBackup(Repository repo, BackupConfig conf, String workspace, String login, String password, int saveAfter, Writer progressInfo) throws LoginException, RepositoryException {
        super(repo, conf, login, password, saveAfter, progressInfo);
        this.workspace = workspace;
    }

    @Override
    public void backup(FileHandler h) throws RepositoryException, IOException {
        try {
            // getContext can throw IllegalAccessException, which is wrapped as RepositoryException
            // below.
            File home = new File(PersistenceManagerUtil.getContext(getSession()).getWorkspaceInfo(workspace).getConfig().getHomeDir());
            // The entry name joins the prefix and workspace, so workspace website gives
            // WspConf_website.
            stream = h.getOutputStream(PREFIX + workspace);
            // The file's bytes are copied unchanged.
            stream.write(Files.readAllBytes(new File(home, "workspace.xml").toPath()));
            stream.flush();
        } catch (IllegalAccessException e) {
            throw new RepositoryException(e);
        } finally {
            finalize();
        }
    }

    @Override
    public void restore(FileHandler h) throws RepositoryException, IOException {
        JackrabbitWorkspace wsp = (JackrabbitWorkspace) getSession().getWorkspace();
        // An existing workspace is left as it is, and its entry is never opened, so a missing
        // entry then causes no error.
        if (!Arrays.asList(wsp.getAccessibleWorkspaceNames()).contains(workspace)) {
            h.openEntry(PREFIX + workspace);
            // The whole entry is read into a byte array and given to createWorkspace as the new
            // workspace's XML configuration.
            wsp.createWorkspace(workspace, new InputSource(new ByteArrayInputStream(IOUtils.toByteArray(h.getInputStream()))));
        }
    }
}
