/*
 * Base class for the backup steps: each instance holds a repository, a session logged in with
 * given credentials, a progress writer and a batch size, and subclasses implement backup and
 * restore against a FileHandler. It also supplies the shared binary record format. Serialization
 * walks a node tree through a PersistenceManager and writes, for each node, a UTF record name and
 * the serialized node state, then one record per property and one for the node's references,
 * before descending into children. Restore reads the same records back into a ChangeLog and stores
 * it in batches. init must run before use, and finalize logs the session out.
 */
package info.magnolia.module.backup;

import info.magnolia.debug.PerformanceTestStatus;
import info.magnolia.tools.PersistenceManagerUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipException;

import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.fs.FileSystemException;
import org.apache.jackrabbit.core.fs.local.LocalFileSystem;
import org.apache.jackrabbit.core.id.NodeId;
import org.apache.jackrabbit.core.id.PropertyId;
import org.apache.jackrabbit.core.persistence.PersistenceManager;
import org.apache.jackrabbit.core.persistence.util.FileSystemBLOBStore;
import org.apache.jackrabbit.core.persistence.util.Serializer;
import org.apache.jackrabbit.core.state.ChangeLog;
import org.apache.jackrabbit.core.state.ChildNodeEntry;
import org.apache.jackrabbit.core.state.ItemState;
import org.apache.jackrabbit.core.state.ItemStateException;
import org.apache.jackrabbit.core.state.NoSuchItemStateException;
import org.apache.jackrabbit.core.state.NodeReferences;
import org.apache.jackrabbit.core.state.NodeState;
import org.apache.jackrabbit.core.state.PropertyState;
import org.apache.jackrabbit.core.value.InternalValue;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.commons.name.NameFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Backup {

    private Repository repo;

    private BackupConfig conf;

    private Session session;

    private SimpleCredentials credentials;

    protected Writer progressInfo;

    protected DataOutputStream stream;

    /**
     * Number of restored records per ChangeLog store; it stays 100 unless init sets another value.
     */
    private int saveAfter = 100;

    private static final Logger log = LoggerFactory.getLogger(Backup.class);

    /**
     * Keeps binary property values outside the record stream; it stays null until initBlobStore
     * runs.
     */
    protected FileSystemBLOBStore blobStore;

    private File blobStoreLoc;

    public Backup(Repository repo, BackupConfig conf, String login, String password, int saveAfter, Writer progressInfo) throws LoginException, RepositoryException {
        init(repo, conf, login, password, saveAfter, progressInfo);
    }

    /**
     * Blobs are kept in a "blobs" folder under parentFolder. If the file system fails to
     * initialize, no store is created and the backup or restore fails.
     */
    protected void initBlobStore(String parentFolder) throws IOException {
        LocalFileSystem blobFS = new LocalFileSystem();
        this.blobStoreLoc = new File(parentFolder, "blobs");
        blobFS.setRoot(this.blobStoreLoc);
        try {
            blobFS.init();
        } catch (FileSystemException e) {
            throw new IOException("Failed to initialize blob store.", e);
        }
        this.blobStore = new FileSystemBLOBStore(blobFS);
    }

    /**
     * Leaves every field at its default; init must be called before the object can back up or
     * restore.
     */
    protected Backup() {
        super();
    }

    /**
     * Sets credentials only, with no repository or session; password must not be null because
     * toCharArray is called on it.
     */
    protected Backup(String login, String password) {
        this.credentials = new SimpleCredentials(login, password.toCharArray());
    }

    protected void init(Repository repo, BackupConfig conf, String login, String password, int saveAfter, Writer progressInfo) throws LoginException, RepositoryException {
        this.repo = repo;
        this.conf = conf;
        this.credentials = new SimpleCredentials(login, password.toCharArray());
        // Each Backup opens its own session here, and finalize is what releases it.
        this.session = this.repo.login(this.credentials);
        // Progress output goes through a SoftWriter, so once the garbage collector clears the
        // wrapped writer, further progress text is silently dropped.
        this.progressInfo = new SoftWriter(progressInfo);
        this.saveAfter = saveAfter;
    }

    public Repository getRepo() {
        return repo;
    }

    protected void setRepo(RepositoryImpl repo) {
        this.repo = repo;
    }

    public abstract void backup(FileHandler h) throws RepositoryException, IOException;

    public abstract void restore(FileHandler h) throws FileNotFoundException, RepositoryException, IOException;

    protected Session getSession() {
        return session;
    }

    protected BackupConfig getConf() {
        return conf;
    }

    protected void setConf(BackupConfig conf) {
        this.conf = conf;
    }

    protected SimpleCredentials getCredentials() {
        return credentials;
    }

    protected void setCredentials(SimpleCredentials cred) {
        this.credentials = cred;
    }

    /**
     * Called explicitly by the backup and restore flows to log the session out; as an override of
     * Object.finalize, the garbage collector can also run it. A failure is only logged.
     */
    public void finalize() {
        try {
            if (this.session != null && this.session.isLive()) {
                this.session.logout();
            }
        } catch (Exception e) {
            log.error("Failed to close session " + this.session);
        }
    }

    public PersistenceManager getPM(String wksName) throws Exception {
        return PersistenceManagerUtil.getPM(this.session, wksName);
    }

    /**
     * Serializes the whole subtree under node.
     */
    protected int serializeNode(DataOutputStream io, PersistenceManager pm, SessionImpl s, NodeId node, int count) throws RepositoryException, NoSuchItemStateException, ItemStateException, IOException, FileNotFoundException {
        return serializeNode(io, pm, s, node, true, count);
    }

    /**
     * Writes the node, then its properties, then its references, then each child in the order of
     * its child node entries, depth first. count is the running record total. It is returned
     * increased by one per node, one per property and one if references exist: a node with three
     * properties and references, starting at 10, returns 15 before its children add theirs.
     */
    protected int serializeNode(DataOutputStream io, PersistenceManager pm, SessionImpl s, NodeId id, boolean recursive, int count) throws RepositoryException, NoSuchItemStateException, ItemStateException, IOException, FileNotFoundException {
        NodeState state = null;
        // Load and write times are collected under the "read" and "write" keys of
        // PerformanceTestStatus.
        PerformanceTestStatus.getInstance().start("read");
        try {
            state = pm.load(id);
        } catch (Exception e) {
            log.error("Failed to load {}. Perhaps you should skip backup of this node.", e.getMessage(), e);
        }
        PerformanceTestStatus.getInstance().stop("read");
        // A node that cannot be loaded is skipped with its subtree.
        if (state == null) {
            return count;
        }
        try {
            count++;
            serializeObject(io, state, id.toString() + ".ser");
            Set props = state.getPropertyNames();
            if (props != null) {
                Iterator piter = props.iterator();
                while (piter.hasNext()) {
                    // The return value of serializeProperty is not used; the post-increment here
                    // is what counts the property.
                    serializeProperty(io, pm, s, id, (Name) piter.next(), count++);
                }
                piter = null;
            }
            props = null;
            // serialize node references
            if (pm.existsReferencesTo(state.getNodeId())) {
                NodeReferences refs = pm.loadReferencesTo(state.getNodeId());
                serializeReference(io, pm, s, id, refs, count++);
            }
            // The child entries are taken before the state is discarded, so the loop still has
            // them after the node state is released.
            if (recursive) {
                Iterator iter = state.getChildNodeEntries().iterator();
                state.discard();
                state = null;
                while (iter.hasNext()) {
                    ChildNodeEntry ni = (ChildNodeEntry) iter.next();
                    count = serializeNode(io, pm, s, ni.getId(), recursive, count);
                    ni = null;
                }
            }
            return count;
        } catch (Exception e) {
            log.error("Failed to serialize state of {} with message {}", new Object[] { id, e.getMessage() });
            throw new RuntimeException(e);
        }
    }

    /**
     * If loading the property fails, a fresh state from createNew is written in its place, so the
     * record still exists. A write failure is logged and the walk continues. count is returned
     * unchanged.
     */
    protected int serializeProperty(DataOutputStream io, PersistenceManager pm, SessionImpl s, NodeId parentId, Name propName, int count) throws RepositoryException, NoSuchItemStateException, ItemStateException, IOException, FileNotFoundException {
        PropertyId id = new PropertyId(parentId, propName);
        PropertyState state;
    
        PerformanceTestStatus.getInstance().start("read");
        try
        {
           state = pm.load(id);
        }
        catch (Exception e)
        {
           state = pm.createNew(id);
        }
        PerformanceTestStatus.getInstance().stop("read");
        
        try {
            // Record name is "<nodeId>_<propertyName>.ser"; restore splits it on the first
            // underscore to rebuild the property id.
            serializeObject(io, state, id.getParentId() + "_" + propName + ".ser");
            state.discard();
            state = null;
        } catch (Exception e) {        
            log.error("Failed to backup property " + propName + " of node " + id.getParentId() + " due to " + e.getMessage(), e);
        }
        return count;
    }

    protected int serializeReference(DataOutputStream io, PersistenceManager pm, SessionImpl s, NodeId parentId, NodeReferences refs, int count) throws RepositoryException, NoSuchItemStateException, ItemStateException, IOException, FileNotFoundException {
        try {
            // The record name "<nodeId>_jcrreferences.ser" is what restore recognizes as a
            // references record.
            serializeObject(io, refs, parentId + "_jcrreferences.ser");
        } catch (Exception e) {        
            log.error("Failed to serialize references to node " + parentId, e);
        }
        return count;
    }


    /**
     * Each record is the UTF name followed by the serializer's output for the state's type;
     * anything that is neither a NodeState nor a PropertyState is cast to NodeReferences.
     */
    private void serializeObject(DataOutputStream io, Object state, String name) throws Exception {
        PerformanceTestStatus.getInstance().start("write");
        io.writeUTF(name);
        if (state instanceof NodeState) {
            Serializer.serialize((NodeState) state, io);
        }
        else if (state instanceof PropertyState)
        {
        	if (this.blobStore == null) {
                log.error("BlobStore is null. Perhaps configuration error or disk access denied.");
            }
        	PropertyState propState = (PropertyState) state;
        	InternalValue[] values = propState.getValues();
        	
        	// The serializer is handed copies of the values, and the original array is set back
        	// afterwards, so the loaded state keeps the values it had.
        	propState.setValues(copy(values));
            Serializer.serialize((PropertyState) state, io, this.blobStore);
            propState.setValues(values);  
        }
        else
        {
            Serializer.serialize((NodeReferences) state, io);
        }
        PerformanceTestStatus.getInstance().stop("write");
    }

    /**
     * Builds a same-length array of createCopy results; an empty input gives an empty array.
     */
    private InternalValue[] copy(InternalValue[] values) throws RepositoryException {
    	InternalValue[] copies = new InternalValue [values.length];
    	for (int i = 0; i < values.length; i++) {
			copies[i] = values[i].createCopy();
		}
    	
    	return copies;
	}

	/**
	 * Writer that forwards to a softly referenced target and does nothing once that target has
	 * been cleared.
	 */
	class SoftWriter extends Writer {

        private final SoftReference ref;

        public SoftWriter(Writer progressInfo) {
            ref = new SoftReference(progressInfo);
        }

        @Override
        public void close() throws IOException {
            Writer out = (Writer) ref.get();
            if (out != null) {
                out.close();
            }
        }

        @Override
        public void flush() throws IOException {
            Writer out = (Writer) ref.get();
            if (out != null) {
                out.flush();
            }
        }

        /**
         * The other write overloads of Writer funnel into this method, so they skip writing in the
         * same way once the target is cleared.
         */
        public void write(char[] cbuf, int off, int len) throws IOException {
            Writer out = (Writer) ref.get();
            if (out != null) {
                out.write(cbuf, off, len);
            }
        }
    }

    /**
     * Replays the records from h into a ChangeLog and stores it every saveAfter records, plus once
     * at the end for the remainder. A record whose node id equals skipNode replaces the stored
     * item: the existing one, or a new empty one if loading fails, is deleted and the restored one
     * is added. A record that fails to deserialize is left out.
     */
    protected void restore(FileHandler h, String skipNode, PersistenceManager pm) throws ZipException, IOException {
        // Reading ends at the EOFException from readUTF, so the stream must end right after a
        // whole record.
        DataInputStream dis = h.getInputStream();
        ChangeLog cl = new ChangeLog();
        int count = 0;
        while (true) {
            String id;
            try {
                id = dis.readUTF();
            } catch (EOFException e) {
                log.debug("Reached end of the file {}", h.getPath());
                break;
            }
            // count counts every record read, including ones later dropped because they failed to
            // deserialize.
            count++;
            // An underscore marks a property or references record; node records are just
            // "<uuid>.ser", and a UUID string contains no underscore.
            int idx = id.indexOf("_");
            if (idx > 0) {
                // Strips the ".ser" suffix: "<uuid>_title.ser" gives "title".
                String name = id.substring(idx + 1, id.length() - 4);
                int idx2 = name.indexOf('}');
                Name qName;
                // A name written as "{uri}local" is split into namespace and local part, e.g.
                // "{ns}title" gives uri "ns" and local name "title"; other names are created as
                // given.
                if (idx2 > 0) {
                    String uri = name.substring(1, idx2);
                    name = name.substring(idx2 + 1);
                    qName = NameFactoryImpl.getInstance().create(uri, name);
                } else if (name.equals("jcrreferences")) {
                    qName = null;
                } else {
                    qName = NameFactoryImpl.getInstance().create(name);
                }
                id = id.substring(0, idx);
                if (name.equals("jcrreferences")) {
                    // deserialize node references
                    NodeReferences refs = new NodeReferences(new NodeId(UUID.fromString(id)));
                    try {
                        Serializer.deserialize(refs, dis);
                        cl.modified(refs);
                    } catch (Exception e) {
                        log.error("Failed to restore property " + name + " of node " + id, e);
                    }
                } else {
                    PropertyId propId = new PropertyId(new NodeId(UUID.fromString(id)), qName);
                    // Each restored property is created with status NEW and goes into the change
                    // log as added.
                    PropertyState state = new PropertyState(propId, ItemState.STATUS_NEW, false);
                    try {
                        Serializer.deserialize(state, dis, this.blobStore);
                        // Only records of skipNode replace an existing item; all others are simply
                        // added.
                        if (id.equals(skipNode)) {
                            PropertyState root = null;
                            try {
                                root = pm.load(state.getPropertyId());
                            } catch (Exception e) {
                                root = pm.createNew(state.getPropertyId());
                            }
                            cl.deleted(root);
                            cl.added(state);
                            continue;
                        }
                    } catch (Exception e) {
                        log.error("Failed to restore property " + name + " of node " + id, e);
                        continue;
                    }
                    cl.added(state);
                }
            } else {
                // Node records keep only the UUID once the ".ser" suffix is removed.
                id = id.substring(0, id.length() - 4);
                NodeState state = new NodeState(new NodeId(UUID.fromString(id)), null, null, ItemState.STATUS_NEW, false);
                try {
                    Serializer.deserialize(state, dis);
                    if (id.equals(skipNode)) {
                        log.info("Replacing {} node.", skipNode);
                        NodeState root = null;
                        try {
                            root = pm.load(state.getNodeId());
                        } catch (Exception e) {
                            root = pm.createNew(state.getNodeId());
                        }
                        cl.deleted(root);
                        cl.added(state);
                        continue;
                    }
                } catch (Exception e) {
                    log.error("Failed to restore node " + id, e);
                    continue;
                }
                cl.added(state);
            }
            try {
                // Stores after a record that brings count to a multiple of saveAfter, e.g. after
                // records 100, 200 and so on with saveAfter 100. Records left by continue do not
                // trigger a store, so a batch can grow past saveAfter.
                if (count > 0 && (count % getSaveAfter() == 0)) {
                    pm.store(cl);
                    // Reset after each store so the next batch starts empty.
                    cl.reset();
                }
            } catch (ItemStateException e) {
                log.error("Failed to persist restored nodes with message {}", e.getMessage());
                throw new RuntimeException(e);
            }
        }
        try {
            // Stores whatever was added after the last full batch, if anything was.
            if (cl.hasUpdates()) {
                pm.store(cl);
                cl.reset();
            }
        } catch (ItemStateException e) {
            log.error("Failed to persist restored nodes with message {}", e.getMessage());
            throw new RuntimeException(e);
        }
        // The logged total is count, which includes records that failed to restore.
        log.info("Restored {} version nodes and properties", "" + count);
    }

    /**
     * Folder of the blob store; null until initBlobStore has run.
     */
    public File getBlobStoreLoc() {
        return blobStoreLoc;
    }

    public int getSaveAfter() {
        return saveAfter;
    }
}
