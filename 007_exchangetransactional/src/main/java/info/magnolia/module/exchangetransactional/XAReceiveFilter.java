/*
 * Receives content activation requests and makes each one undoable until a later commit or
 * rollback request arrives. Before an activate or deactivate changes the target workspace, the
 * original node is copied into a backup workspace together with its parent path, the UUIDs of its
 * following siblings and a timestamp. Commit deletes that backup copy; rollback restores the node
 * from it, or deletes the node when the backup is flagged as new. A backup copy that exists for a
 * UUID also acts as the transaction lock: applyLock waits and retries while one exists, and drops
 * it once it is older than transactionExpireSeconds. doFilter stores a transactionId request
 * attribute that the other methods read for logging, and the shared user field is set in receive
 * and read by update and remove.
 */
package info.magnolia.module.exchangetransactional;

import com.google.inject.Inject;

import info.magnolia.cms.beans.runtime.MultipartForm;
import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.ItemType;
import info.magnolia.cms.exchange.ExchangeException;
import info.magnolia.cms.security.AccessDeniedException;
import info.magnolia.cms.util.Rule;
import info.magnolia.cms.util.RuleBasedContentFilter;
import info.magnolia.context.MgnlContext;
import info.magnolia.module.activation.ActivationModule;
import info.magnolia.module.activation.ReceiveFilter;

import java.io.IOException;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of the {@link ReceiveFilter} that supports atomic transactions for content activation
 * rolling back all relevant changes to content repository when at least one activation inside
 * the atomic transaction fails or if user decides to cancel the transaction.
 */
public class XAReceiveFilter extends ReceiveFilter {
    /**
     * Property on a backup copy holding the ';'-separated UUIDs of the same-type siblings that
     * followed the node; rollback uses it to put a restored node back in place.
     */
    private static final String MGNL_ORDERING_INFO = "mgnl:ordering_info";

    /**
     * Property on a backup copy holding the parent path of the original node; rollback clones the
     * backup under this path when the live node no longer exists.
     */
    private static final String MGNL_PATH = "mgnl:path";

    /**
     * Flag on a backup copy meaning the node did not exist before this activation, so rollback
     * deletes the live node instead of restoring it.
     */
    private static final String MGNL_NEW = "mgnl:new";

    /**
     * Time in milliseconds when the backup was written; applyLock compares it with
     * transactionExpireSeconds to decide whether a lingering backup still blocks.
     */
    private static final String MGNL_ACTIVATION_STAMP = "mgnl:activation_stamp";

    private static final Logger log = LoggerFactory.getLogger(XAReceiveFilter.class);

    /**
     * Number of times applyLock re-checks a locked node before giving up; with the defaults, 10
     * retries of 2 seconds each wait about 20 seconds plus the time spent in waitForLock.
     */
    private int transactionUnlockRetries = 10;

    /**
     * Seconds to sleep between lock retries; applyLock multiplies it by 1000, so 2 becomes 2000
     * ms.
     */
    private int transactionRetryWait = 2;

    /**
     * Age in seconds after which a backup copy stops counting as a lock; 900 is 15 minutes.
     */
    private long transactionExpireSeconds = 900;

    /**
     * Set from the authentication result on every receive call and shared by all requests handled
     * by this instance; update and remove read it only for their log lines.
     */
    private String user;

    @Inject
    public XAReceiveFilter(ActivationModule module) {
        super(module);
    }

    /*
     * Handles activation requests of an atomic transaction, tagging each with a transaction id and logging its duration
     */
    @Override
    public void doFilter(final HttpServletRequest request, final HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

        // With an invalid license the method returns without calling the superclass, so nothing is
        // received and the response is left untouched here.
        if (!ExchangeTransactionalModule.isLicenseValid()) {
            log.warn("Detected license is not valid for transactional activation. Activation disabled.");
            return;
        }
        String action = request.getHeader("mgnlExchangeAction");
        String uuid = request.getHeader("mgnlExchangeNodeUUID");
        // The start time and thread id form the transaction id "threadId:millis"; for example,
        // thread 42 starting at 1000 ms gives "42:1000".
        long millis = System.currentTimeMillis();
        long threadId = Thread.currentThread().getId();

        Content node = null;
        // The attribute is set only after getNode succeeds, so a failing lookup leaves
        // transactionId unset and later methods log null for it.
        try {
            node = getNode(request);
            request.setAttribute("transactionId", threadId + ":" + millis);
            log.debug("{}:{} About to begin {} of {}:{}:{}", new Object[] {threadId, millis, action, node == null ? "unknown" : node.getWorkspace().getName(), uuid, node == null ? "unknown" : node.getHandle()});
        }catch(Exception e){
            // node could not be resolved, continue without it
        }
        // The path is read before the action runs because a deactivate or rollback may move or
        // remove the node.
        String path = node == null ? "unknown" : node.getHandle();
        try {
            super.doFilter(request, response, chain);
        }finally{
            // Runs whether the delegated call returned or threw, so the timing is logged for
            // failed actions too; a RepositoryException here costs only the log lines.
            try {
                String workspace = node == null  ? "unknown" : node.getWorkspace().getName();
                String transactionId = threadId + ":" + millis;
                log.debug("{} Finished {} of {}:{}:{}", new Object[]{transactionId, action, workspace, uuid, path});
                // Elapsed time in seconds; for example, 12500 ms gives 12.5, which in the website
                // workspace is over the 10-second threshold and triggers the warning.
                double totalTime = (System.currentTimeMillis() - millis) / 1000.0;
                if("website".equals(workspace) && totalTime > 10.0) {
                    log.warn("{} {} of page {} in website took {} seconds. If this page doesn't contain big binary file it might mean that the performance of your public instance is sub-optimal. Please contact support about review of load or configuration of your instances.", new Object[]{transactionId, action, path, totalTime});
                }
                log.debug("{} {} was executed in total of {} seconds ", new Object[]{transactionId, action, totalTime});
            }
            catch (RepositoryException e) {
                // nothing, we just lost logging
            }
        }
    }

    @Override
    protected void setResponseHeaders(HttpServletResponse response, String statusMessage, String status, String result) {
        // receive returns the node UUID for activate and deactivate and null for commit and
        // rollback. A non-null result is added as the sa_attribute_version header, next to the
        // headers the superclass sets.
        super.setResponseHeaders(response, statusMessage, status, result);
        // in case of success for create/update and deactivate ...
        if (result != null) {
            response.setHeader("sa_attribute_version", result);
        }
    }

    /**
     * Dispatches the requested exchange action to update, remove, commit or rollback.
     */
    protected synchronized String receive(HttpServletRequest request) throws Exception {
        // The action header selects the branch below. Each branch runs while this instance's
        // monitor is held, so receive calls on one filter instance never overlap.
        String action = request.getHeader("mgnlExchangeAction");
        String transactionId = (String) request.getAttribute("transactionId");
        log.debug("{} About to perform {}", transactionId, action);
        // checkAuthenticated returns an array whose element 1 is the user name and element 2 is
        // the resources checksum that update and remove pass on.
        String[] auth = checkAuthenticated(request);
        user = auth[1];
        String resourcesmd5 = auth[2];
        String webapp = getWebappName();

        if ("activate".equalsIgnoreCase(action)) {
            String name = update(request, resourcesmd5);
            log.debug("{} User {} attempted to activate {} on {}.", new Object[]{transactionId, user, name, webapp});
            return name;
        }
        else if ("deactivate".equalsIgnoreCase(action)) {
            String name = remove(request, resourcesmd5);
            log.debug("{} User {} attempted to deactivate {} on {}.", new Object[]{transactionId, user, name, webapp});
            return name;
        }
        else if ("commit".equalsIgnoreCase(action)){
            commit(request);
            log.debug("{} User transaction committed on {}.", new Object[]{transactionId, webapp});
        }
        else if ("rollback".equalsIgnoreCase(action)){
                // Rollback runs inside the system context because it deletes, restores and
                // reorders nodes in the target workspace, and the MgnlContext.getHierarchyManager
                // lookup inside rollback then resolves with system rights.
                MgnlContext.doInSystemContext(new MgnlContext.Op<Void, Exception>() {
                            @Override
                            public Void exec() throws Exception {
                                rollback(request);
                                return null;
                            }
                        });
            log.debug("{} User transaction rolled back on {}.", new Object[]{transactionId, webapp});
        }
        else {
            // Any other action value, including a missing header, fails the request.
            throw new UnsupportedOperationException("Method not supported : " + action);
        }
        // Only activate and deactivate produce a result, so commit and rollback add no version
        // header.
        return null;
    }

    /**
     * Imports the posted content. If the UUID already exists, the current node is first backed up
     * and then updated in place; otherwise a backup flagged as new is written and the content is
     * imported fresh. Returns the content UUID, or null when no form was posted.
     */
    protected synchronized String update(HttpServletRequest request, String resourcesmd5) throws Exception {
        String transactionId = (String) request.getAttribute("transactionId");
        log.debug("{} Starting content update", transactionId);
        MultipartForm data = MgnlContext.getPostedForm();
        String name = null;
        String versionName = null;

        // Without a posted multipart form nothing is imported and null is returned.
        if (null != data) {
            String newParentPath = getParentPath(request);
            String resourceFileName = request.getHeader("mgnlExchangeResourceMappingFile");
            HierarchyManager hm = getHierarchyManager(request);

            Element rootElement = getImportedContentRoot(data, resourceFileName, resourcesmd5);
            Element topContentElement = rootElement.getChild("File");

            try {
                // check if node exists and if so do update
                String uuid = topContentElement.getAttributeValue("contentUUID");
                versionName = uuid;
                log.debug("{} Checking for existence of content {}:{}", new Object[]{transactionId, hm.getName(), uuid});
                // Throws ItemNotFoundException when the UUID is unknown in the target workspace,
                // which switches to the fresh-import branch below.
                Content content = hm.getContentByUUID(uuid);
                String currentPath = content.getHandle();
                log.debug("{} Content {} was located under path {}:{}", new Object[]{transactionId, uuid, hm.getName(), currentPath});

                // The backup has to be written before any change to the node, or rollback would
                // restore already-modified content. The identifier is used only in logs, for
                // example "website:/a/b:1234".
                backupContentForRollback(content, hm.getName() + ":" + currentPath + ":" + uuid);

                name = content.getName();

                // The returned path replaces newParentPath, so the ordering and the log line below
                // use the node's new parent.
                newParentPath = handleMovedContent(newParentPath, hm, topContentElement, content);

                handleChildren(request, content);

                importOnExisting(topContentElement, data, hm, content);

            }
            catch (ItemNotFoundException e) {
                log.debug("{} {} doesn't exist in {} and will be imported under parent path: {}", new Object[]{transactionId, versionName, hm.getName(), newParentPath});

                // if doesn't exist, import a backup copy marked as new, then import the content itself
                HierarchyManager thm = getBackupHierarchyManager();
                // For new content, a copy is imported at the root of the backup workspace. It
                // serves both as the transaction lock and as the marker that tells rollback to
                // delete the node.
                importFresh(topContentElement, data, thm, "/");
                Content tContent = thm.getContentByUUID(topContentElement.getAttributeValue("contentUUID"));
                tContent.setNodeData(MGNL_NEW, true);
                // Called on the backup copy itself, so the stored parent path is the backup root
                // "/" and the ordering info lists the siblings inside the backup workspace.
                backupContentMetaInfo(thm, tContent);
                thm.save();

                // The real import into the target workspace happens only after the backup is
                // saved.
                importFresh(topContentElement,data,hm,newParentPath);

                name = topContentElement.getAttributeValue("name");
            }
            // Ordering runs for both branches, under the parent path that was possibly updated by
            // handleMovedContent.
            super.orderImportedNode(newParentPath, hm, rootElement, topContentElement);

            // A trailing slash is added only for the log line; for example, parent "/a" and name
            // "page" log as "/a/page".
            if (!newParentPath.endsWith("/")) {
                newParentPath += "/";
            }
            log.info("{} User {} successfully activated {}{} on {}.", new Object[]{transactionId, user, newParentPath, name,getWebappName()});
        }
        return versionName;
    }

    /**
     * Backs up original content into the backup workspace for later rollback of the operation if needed.
     *
     * @param content to backup
     * @param identifier of content used in logs
     * @throws javax.jcr.RepositoryException
     * @throws javax.jcr.PathNotFoundException
     * @throws info.magnolia.cms.security.AccessDeniedException
     */
    protected void backupContentForRollback(final Content content, String identifier) throws RepositoryException, PathNotFoundException, AccessDeniedException {
        // The copy itself is made in the system context, while the metadata is then written
        // through the backup workspace manager of the system context.
        final HierarchyManager thm = getBackupHierarchyManager();
        MgnlContext.doInSystemContext(new MgnlContext.Op<Void, RepositoryException>() {
            @Override
            public Void exec() throws RepositoryException {
                CopyUtil cu = new CopyUtil(getBackupHierarchyManager());
                // copy using the rule filter of the content's node type
                cu.copyToSystem(content, getRuleFilter(content));
                return null;
            }
        });


        // Must run after the copy, because backupContentMetaInfo looks the copy up by UUID and
        // fails if it is not there.
        backupContentMetaInfo(thm, content);
        log.debug("Stored content {} for rollback later", identifier);
    }

    /**
     * Stores on the backup copy of the content the information needed for rollback:
     *   <ol>
     *     <li>order of the node among its siblings,</li>
     *     <li>path of its parent,</li>
     *     <li>timestamp of the activation.</li>
     *   </ol>
     * @param thm to save backup information into
     * @param content for which copy and which information is backed up
     * @throws javax.jcr.RepositoryException
     * @throws javax.jcr.PathNotFoundException
     * @throws info.magnolia.cms.security.AccessDeniedException
     */
    protected void backupContentMetaInfo(HierarchyManager thm, Content content) throws RepositoryException, PathNotFoundException, AccessDeniedException {
        // The ordering is read from the live node before anything is moved or reimported, so it
        // reflects the order that existed before the change.
        String orderingInfo = getOrderingInfo(content);
        // the backup copy is looked up by UUID in the backup workspace
        Content tContent = thm.getContentByUUID(content.getUUID());
        tContent.setNodeData(MGNL_ORDERING_INFO,orderingInfo);
        // Records the parent of the content that was passed in; for a new-content backup this is
        // the backup root.
        tContent.setNodeData(MGNL_PATH, content.getParent().getHandle());
        // Refreshed on every backup; applyLock uses this stamp to expire locks left behind by
        // unfinished transactions.
        tContent.setNodeData(MGNL_ACTIVATION_STAMP, System.currentTimeMillis());
        thm.save();
    }

    /**
     * Deleting the backup copy discards the rollback data and also releases the lock that
     * applyLock checks for this UUID. Always returns null.
     */
    protected synchronized String commit(HttpServletRequest request) throws Exception {
        String name = null;
        String uuid = request.getHeader("mgnlExchangeVersionName");

        String transactionId = (String) request.getAttribute("transactionId");
        log.debug("{} Proceeding with commit of content {}", transactionId, uuid);
        try {

            HierarchyManager thm = getBackupHierarchyManager();
            Content content = thm.getContentByUUID(uuid);

            content.delete();

            thm.save();
            log.debug("{} Commited content {}", transactionId, uuid);
        }
        catch (ItemNotFoundException e) {
            // A missing backup is only logged; the commit still completes normally.
            log.error("Backup copy of the content that should have been present until the end of transaction was not found. Please check your logs for earlier errors and check consistence of content with uuid " + uuid, e);
        }

        return name;
    }


    /**
     * Restores the node identified by the mgnlExchangeVersionName header from its backup copy: a
     * new-content backup deletes the live node, otherwise the backup is copied over the live node
     * or cloned back under its recorded parent, then repositioned among its siblings.
     */
    protected synchronized String rollback(HttpServletRequest request) throws Exception {
        String uuid = request.getHeader("mgnlExchangeVersionName");
        String repo = request.getHeader("mgnlExchangeRepositoryName");

        String transactionId = (String) request.getAttribute("transactionId");
        log.debug("{} Proceeding with rollback of {}", transactionId, uuid);
        Content rolledBackContent = null;
        Content tContent = null;

        try {
            final HierarchyManager thm = getBackupHierarchyManager();

            try {
                tContent = thm.getContentByUUID(uuid);

                // A node created by this transaction is deleted through a system-context session,
                // its backup is removed, and the method returns early with no reordering.
                if (tContent.getNodeData(MGNL_NEW).getBoolean())  {
                    HierarchyManager lockingSessionHM = MgnlContext.getSystemContext().getHierarchyManager(repo);
                    lockingSessionHM.getContentByUUID(uuid).delete();
                    lockingSessionHM.save();
                    tContent.delete();
                    thm.save();
                    return null;
                }
            }
            catch (ItemNotFoundException e) {
                // Without a backup nothing can be restored; the backup may already have been
                // removed by expiry in applyLock or by cleanUp.
                throw new ExchangeException("Error during rollback. Please make sure you check state of " + uuid
                        + " node as it might be in inconsistent state. Current transaction might have already expired due to inavailability"
                        + " of the server. You might try to reactivate this node in case the error leading to rollback has been fixed.", e);
            }

            String parentPath = tContent.getNodeData(MGNL_PATH).getString();

            HierarchyManager lockingSessionHM = MgnlContext.getHierarchyManager(repo);

            Content lockedContent;
            try {
                // If the node still exists, such as after an activate, its content is overwritten
                // from the backup. If it is gone, such as after a deactivate, the backup is cloned
                // under the recorded parent path.
                lockedContent = lockingSessionHM.getContentByUUID(uuid);
                // now lets restore original content
                new CopyUtil(getBackupHierarchyManager()).copyFromSystem(tContent, lockedContent, getRuleFilter(tContent));
            } catch (ItemNotFoundException e) {
                // now lets restore original content
                new CopyUtil(getBackupHierarchyManager()).clone(tContent, lockingSessionHM.getContent(parentPath));
            }
            // The backup is deleted only after the restore call has returned, so a failed restore
            // leaves it in place.
            tContent.delete();
            // get rid of the backup
            thm.save();


            // A null, blank or "/" parent path resolves to the workspace root.
            Content parent = parentPath == null || "/".equals(parentPath) || StringUtils.isBlank(parentPath) ? lockingSessionHM.getRoot() : lockingSessionHM.getContent(parentPath);

            rolledBackContent = lockingSessionHM.getContentByUUID(uuid);

            String name = rolledBackContent.getName();

            // The ordering property comes from the backup copy through the restore.
            final String orderingInfoStr = rolledBackContent.getNodeData(MGNL_ORDERING_INFO).getString();
            final String[] siblings = orderingInfoStr.split(";");

            // Takes the first listed sibling that still exists and places the node before it. For
            // "u1;u2" with u1 deleted, the node goes before u2. If none is found, the order stays
            // unchanged.
            for (int i = 0; i < siblings.length; i++) {
                String siblingUUID = siblings[i];
                try {
                    Content beforeContent = lockingSessionHM.getContentByUUID(siblingUUID);
                    order(parent, name, beforeContent.getName());
                    break;
                } catch (ItemNotFoundException e) {
                    log.debug(transactionId + " Failed to order node " + siblingUUID + " under " + parent.getHandle(), e);
                } catch (PathNotFoundException e){
                    log.debug(transactionId + " Failed to order node " + siblingUUID + " under " + parent.getHandle(), e);
                } catch (RepositoryException re){
                    log.warn(transactionId + " Failed to order node " + siblingUUID + " under " + parent.getHandle(), re);
                }
            }

            // The helper properties are removed so they do not remain on live content.
            rolledBackContent.deleteNodeData(MGNL_ORDERING_INFO);
            rolledBackContent.deleteNodeData(MGNL_PATH);
            rolledBackContent.deleteNodeData(MGNL_ACTIVATION_STAMP);
            rolledBackContent.save();
            log.debug("{} Rolled back {} and released XA lock", request.getAttribute("transactionId"), uuid);
        }
        catch (ItemNotFoundException e) {
            // Builds a location hint for the error from whichever of the backup copy and the
            // restored node were reached before the lookup failed.
            String backupContentPath = "";
            if (tContent != null && StringUtils.isNotBlank(tContent.getHandle())) {
                backupContentPath = "mgnlSystem:" + tContent.getHandle();
            }
            if (rolledBackContent != null && StringUtils.isNotBlank(rolledBackContent.getHandle())) {
                backupContentPath += repo + ":" + rolledBackContent.getHandle();
            }
            throw new ExchangeException("Error during rollback. Please make sure you check state of " + uuid + "[" + backupContentPath
            + "] node as it might be in inconsistent state. You might try to reactivate this node in case the error leading to rollback has been fixed.", e);
        }
        return null;
    }

    /**
     * Deactivation: the whole node is cloned to the backup root and its metadata recorded before
     * the node is deleted. This lets rollback clone it back and also makes the backup act as the
     * lock. Returns the UUID.
     */
    protected synchronized String remove(HttpServletRequest request, String resourcesmd5) throws Exception {
        HierarchyManager hm = getHierarchyManager(request);
        String transactionId = (String) request.getAttribute("transactionId");
        log.debug("{} About to remove deactivated content.", transactionId);
        String handle = null;
        String versionName = null;
        try {
            Content node = getNode(request);
            versionName = node.getUUID();

            HierarchyManager thm = getBackupHierarchyManager();

            // The clone must come before the metadata step, which looks the copy up by UUID, and
            // before the delete.
            new CopyUtil(thm).clone(node, thm.getRoot());

            handle = node.getHandle();

            backupContentMetaInfo(thm, node);

            handle = node.getHandle();
            hm.delete(handle);
            hm.save();
        } catch (ItemNotFoundException e) {
            // A missing node is logged at debug level only; versionName stays null when the node
            // lookup itself failed.
            log.debug(transactionId + " Unable to delete node", e);
        }
        log.info("{} User {} successfully deactivated {} on {}.", new Object[]{transactionId, user, handle, getWebappName()});
        return versionName;
    }

    /**
    * Stores the original order of the content being activated for later rollback.
    * @param content for which to backup the order when moved after roll back
    * @return UUIDs of all siblings of the same node type to the right of the content, separated by ; character
    */
    protected String getOrderingInfo(Content content) {
        // Walks the parent's children in two passes over one iterator: the first pass skips up to
        // and including this node, the second collects later siblings of the same type. For
        // children A(page), B(para), C(page), D(page) and node A, the result is "C;D". A last
        // child or a node not found yields "".
        StringBuffer siblings = new StringBuffer();
        final Node thisNode = content.getJCRNode();
        try {
            String thisNodeType = content.getNodeTypeName();
            String thisNodeUUID = content.getUUID();
            final NodeIterator nodeIterator = thisNode.getParent().getNodes();
            // move until we hit the node
            while (nodeIterator.hasNext()) {
                Node sibling = nodeIterator.nextNode();
                if (sibling.isNodeType(thisNodeType) && thisNodeUUID.equalsIgnoreCase(sibling.getUUID())) {
                    break;
                }
            }
            // prepare rest of the nodes (if there is any) for buffering
            while (nodeIterator.hasNext()) {
                Node sibling = nodeIterator.nextNode();
                if (sibling.isNodeType(thisNodeType)) {
                    siblings.append(sibling.getUUID()).append(";");
                }
            }
            // Strips the trailing separator, so "C;D;" becomes "C;D".
            if (siblings.length() > 0){
                // delete last semicolon
                siblings.setLength(siblings.length() - 1);
            }
        }
        catch (RepositoryException re) {
            // On failure, whatever was collected so far is returned and the failure is only
            // logged.
            log.warn("Failed to get backup information about order of siblings of " + content.getUUID(), re);
        }
        return siblings.toString();
    }

    protected void applyLock(final HttpServletRequest request) throws ExchangeException {

        String action = request.getHeader("mgnlExchangeAction");
        String uuid = getUUID(request);
        // Converts the configured seconds to the milliseconds Thread.sleep expects.
        long retryWait = getTransactionRetryWait() * 1000;
        int retries = getTransactionUnlockRetries();
        Object transactionId = request.getAttribute("transactionId");
        Content node = null;
        try {
            // The node is looked up only for logging and for the final lock call; it stays null
            // for content that does not exist yet.
            node = getHierarchyManager(request).getContentByUUID(uuid);
            log.debug("About to begin {} of {}:{}:{}", new Object[]{ action, node == null ? "unknown" : node.getWorkspace().getName(), uuid, node == null ? "unknown" : node.getHandle()});
        }
        catch (ItemNotFoundException e) {
            // this is expected behavior for new content creation
        }
        catch (RepositoryException re) {
            log.warn("Exception caught during " +action, re);
        }

        try {
            // First waits for any JCR lock on the parent, then checks for a transaction lock.
            Content parent = waitForLock(request);
            log.debug("{} Got clearance for JCR lock on parent node {}", transactionId, parent == null ? "null" : parent.getHandle());
            // there is no XA locking in case of commit & rollback
            if(!"commit".equals(action) && !"rollback".equals(action)){
                log.debug("{} Requesting XA lock", transactionId);
                // an existing backup copy means the content is locked by an unfinished transaction
                Content backupContent = null;
                try{
                    // can happen on new content where even the uuid wasn't generated for any new node in JCR
                    if(StringUtils.isNotBlank(uuid)){
                        backupContent =  getBackupHierarchyManager().getContentByUUID(uuid);
                    }
                }catch(RepositoryException e){
                    // nothing - no backup copy means the content is not locked by a transaction
                }
                // Each round sleeps, decrements the counter, waits for the parent lock again and
                // re-reads the backup. The first check above does not test expiry, so even an
                // expired backup costs one wait. For a stamp at 1,000,000 ms checked at 1,950,000
                // ms, 950 s is over 900 s, so the backup is deleted and the lock counts as
                // released.
                while (backupContent != null && retries > 0) {
                    log.info("{} Content {} is locked by transaction. Will retry {} more times.", new Object[]{transactionId, node != null ? node.getHandle() : backupContent.getHandle(), retries});

                    // An interrupt only restores the interrupt flag; the retry loop goes on.
                    try{ Thread.sleep(retryWait); }catch(InterruptedException e){Thread.currentThread().interrupt(); }

                    retries--;
                    parent = waitForLock(request);
                    backupContent = null;
                    try{
                        // can happen on new content where even the uuid wasn't generated for any new node in JCR
                        if(StringUtils.isNotBlank(uuid)){
                            backupContent =  getBackupHierarchyManager().getContentByUUID(uuid);

                            long timestamp = backupContent.getNodeData(MGNL_ACTIVATION_STAMP).getLong();
                            if(System.currentTimeMillis() - timestamp > (transactionExpireSeconds * 1000)){
                                // renew lock as transaction expired
                                backupContent.delete();
                                getBackupHierarchyManager().save();
                                backupContent = null;
                            }
                        }
                    }catch(RepositoryException e){
                        // means that it isn't locked
                    }
                }
                // Once the retries are used up, a remaining JCR lock on the parent or a remaining
                // backup copy fails the request.
                if((parent != null && parent.isLocked()) || backupContent != null){
                    throw new ExchangeException("Operation not permitted, " + (backupContent != null ? backupContent.getHandle() : parent.getHandle()) + " is locked" + (backupContent != null ? " by unfinished transaction." : ""));
                }
            }
            lock(node, parent);
        }
        catch (ItemNotFoundException e) {
            if ("commit".equals(action) || "rollback".equals(action)){
                log.debug("Attempt to lock non existing content {} during {}.", uuid, action);
            }else{
                // can mean that its new content so ignoring it
                log.warn("Attempt to lock non existing content {}:{} during {}.",new Object[]{getHierarchyManager(request).getName(), uuid, action});
            }
        }
        catch (PathNotFoundException e) {
            // can mean that its new content so ignoring it
            log.debug("Attempt to lock non existing content {}:{} during {}.", new Object[] {getHierarchyManager(request).getName(), getParentPath(request), action});
        }
        catch (RepositoryException re) {
            log.warn("Exception caught during " + action, re);
        }
    }

    public int getTransactionRetryWait() {
        return transactionRetryWait;
    }

    public int getTransactionUnlockRetries() {
        return transactionUnlockRetries;
    }

    public void setTransactionUnlockRetries(int transactionUnlockRetries) {
        this.transactionUnlockRetries = transactionUnlockRetries;
    }

    public void setTransactionRetryWait(int transactionRetryWait) {
        this.transactionRetryWait = transactionRetryWait;
    }

    public long getTransactionExpireSeconds() {
        return transactionExpireSeconds;
    }

    public void setTransactionExpireSeconds(long transactionExpireSeconds) {
        this.transactionExpireSeconds = transactionExpireSeconds;
    }

    /**
     * The backup workspace (mgnlSystem) of the system context.
     */
    protected HierarchyManager getBackupHierarchyManager() {
        // The backup workspace is always opened through the system context, so backups are read
        // and written with system rights whatever the requesting user.
        return MgnlContext.getSystemContext().getHierarchyManager(ExchangeTransactionalUtil.BACKUP_WORKSPACE);
    }

    protected Content.ContentFilter getRuleFilter(Content content) throws RepositoryException {
        // Backup and restore both take their filter from here, so copyToSystem and copyFromSystem
        // work on the same set of node types: the content's own type and the system type, given as
        // a comma-separated rule that is reversed before being wrapped.
        Rule rule = new Rule(content.getNodeTypeName() + "," + ItemType.SYSTEM.getSystemName(), ",");
        rule.reverse();
        return new RuleBasedContentFilter(rule);
    }
    @Override
    protected void cleanUp(HttpServletRequest request, String status) {
        super.cleanUp(request, status);
        // After a failed request the backup copy for the node is deleted, so a failed activation
        // does not keep the content locked until the transaction expires.
        if("sa_failed".equals(status)) {
            HierarchyManager thm = getBackupHierarchyManager();
            final String uuid = request.getHeader("mgnlExchangeNodeUUID");
            // it can happen that the node doesn't yet have UUID
            if (StringUtils.isNotBlank(uuid)) {
                try {
                    // refresh hm before looking up the backup
                    thm.refresh(true);
                    Content tContent = thm.getContentByUUID(uuid);
                    tContent.delete();
                    thm.save();
                } catch (ItemNotFoundException e) {
                    // The stack trace is attached only when debug logging is enabled; otherwise a
                    // short warning is logged.
                    if (log.isDebugEnabled()) {
                        log.warn("Could not delete backup copy of " + request.getHeader("mgnlExchangeRepositoryName") + ":" + uuid + " because it doesn't exist. Please check the logs above if some earlier activation of said node failed while creating the backup", e);
                    } else {
                        log.warn("Could not delete backup copy of {}:{} because it doesn't exist. Please check the logs above if some earlier activation of said node failed while creating the backup", request.getHeader("mgnlExchangeRepositoryName"), uuid);
                    }
                } catch (RepositoryException e) {
                    // Any other repository failure leaves the backup in place, and per the log
                    // message, activation of that content stays blocked until the backup is
                    // removed by hand.
                    log.error("Failed to cleanup backup of " + uuid + ". Activation of this content will not be possible until manual cleanup of mgnlSystem workspace is performed.", e);
                }
            }
        }
    }
}
