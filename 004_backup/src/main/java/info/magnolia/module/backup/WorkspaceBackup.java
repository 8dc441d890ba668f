/*
 * Dumps one workspace's content through its persistence manager. The root node is written first,
 * then each child subtree of the root except the system node, with one running item count threaded
 * through every call. Backup closes the handler it was given and calls finalize() on every exit
 * path. Restore instead opens NAME.gz beside the given handler's file with a GZIPHandler and
 * restores it into the session's root node.
 */
package info.magnolia.module.backup;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.persistence.PersistenceManager;
import org.apache.jackrabbit.core.state.ChildNodeEntry;

/**
 * The content of one workspace, read from its persistence manager: the root node, then each
 * subtree below it but the shared jcr:system. Written to its own handler ("NAME.gz"), which backup
 * closes; restore reads "NAME.gz" beside the main file and replaces the root node.
 */
public class WorkspaceBackup extends Backup {

    private final String workspace;

    public WorkspaceBackup(Repository repo, BackupConfig conf, String workspace, String login, String password, int saveAfter, Writer progressInfo) throws LoginException, RepositoryException {
        super(repo, conf, login, password, saveAfter, progressInfo);
        this.workspace = workspace;
    }

    @Override
    public void backup(FileHandler h) throws RepositoryException, IOException {
        try {
            // The blob store lives in the handler's folder, so binaries end up next to the
            // workspace file.
            initBlobStore(h.getParentFolder().getPath());
            PersistenceManager pm = workspacePM();
            SessionImpl s = (SessionImpl) getSession();
            // The root's identifier string is converted to a NodeId because the persistence
            // manager loads states by id.
            NodeId root = NodeId.valueOf(s.getRootNode().getIdentifier());
            stream = h.getOutputStream(workspace);
            // The root is written with flag false, and each child below is written with true. Each
            // call receives the running count and returns the new one.
            int count = serializeNode(stream, pm, s, root, false, 0);
            for (ChildNodeEntry child : pm.load(root).getChildNodeEntries()) {
                // The system subtree is shared by all workspaces, and its version storage is saved
                // by NodeVersionHistoriesBackup, so it is skipped here.
                if (!RepositoryImpl.SYSTEM_ROOT_NODE_ID.equals(child.getId())) {
                    count = serializeNode(stream, pm, s, child.getId(), true, count);
                }
            }
            progressInfo.write(workspace + ": " + count + " items.<br/>");
            progressInfo.flush();
        } catch (RepositoryException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(e);
        } finally {
            // The handler is closed even when serialization fails, so the file handle is released
            // before finalize() runs.
            h.close();
            finalize();
        }
    }

    @Override
    public void restore(FileHandler h) throws RepositoryException, IOException {
        initBlobStore(h.getParentFolder().getPath());
        // The given handler supplies only the folder, and the file name must be the workspace name
        // plus .gz, as written at backup time.
        FileHandler gz = new GZIPHandler(new File(h.getParentFolder(), workspace + ".gz"), false);
        try {
            // The target is the session's root node identifier, so the saved content is restored
            // under the live root.
            restore(gz, getSession().getRootNode().getIdentifier(), workspacePM());
            progressInfo.write("Restored " + workspace + ".<br/>");
            progressInfo.flush();
        } finally {
            // The gzip file is closed whether or not the restore succeeds.
            gz.close();
        }
    }

    private PersistenceManager workspacePM() throws RepositoryException {
        try {
            return getPM(workspace);
        } catch (Exception e) {
            // The cause is kept when the lookup failure is turned into RepositoryException.
            throw new RepositoryException("No workspace " + workspace, e);
        }
    }
}
