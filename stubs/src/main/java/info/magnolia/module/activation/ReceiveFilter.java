/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.activation;

import info.magnolia.cms.beans.runtime.MultipartForm;
import info.magnolia.cms.core.Content;
import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.exchange.ExchangeException;
import info.magnolia.cms.filters.AbstractMgnlFilter;
import info.magnolia.cms.util.Rule;
import info.magnolia.context.MgnlContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.jcr.ImportUUIDBehavior;
import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.lock.LockManager;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's receiving end of activation (on a public instance): a request to {@link #ACTIVATION_PATH}
 * with the exchange headers and, for "activate", a posted form holding the resource mapping file (XML:
 * {@code <Resources><sibling siblingUUID=".."/><File name=".." contentUUID=".." resourceId="..">}, nested
 * File elements are children imported under the node) and one document per File (system view of the
 * node). Answers with the status headers; works in the system context's sessions.
 */
public class ReceiveFilter extends AbstractMgnlFilter {

    public static final String ACTIVATION_PATH = "/.magnolia/activation";

    private static final Logger log = LoggerFactory.getLogger(ReceiveFilter.class);

    private static final ThreadLocal<List<Node>> locked = ThreadLocal.withInitial(ArrayList::new);

    @Inject
    public ReceiveFilter(ActivationModule module) {
    }

    /**
     * Only activation requests are handled here; others go on down the chain.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest http = (HttpServletRequest) request;
        if (StringUtils.removeStart(http.getRequestURI(), http.getContextPath()).startsWith(ACTIVATION_PATH)) {
            super.doFilter(request, response, chain);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        String statusMessage = "";
        String status = "";
        String result = null;
        try {
            applyLock(request);
        } catch (ExchangeException e) {
            // nothing was taken or changed: nothing to clean up
            log.error(e.getMessage(), e);
            setResponseHeaders(response, e.getMessage(), "sa_failed", null);
            return;
        }
        try {
            result = receive(request);
            status = "sa_success";
        } catch (Exception e) {
            log.error("Activation failed: " + e.getMessage(), e);
            statusMessage = e.getMessage() == null ? e.toString() : e.getMessage();
            status = "sa_failed";
        } finally {
            cleanUp(request, status);
            setResponseHeaders(response, statusMessage, status, result);
        }
    }

    protected void setResponseHeaders(HttpServletResponse response, String statusMessage, String status, String result) {
        response.setHeader("sa_attribute_status", status);
        response.setHeader("sa_attribute_message", statusMessage);
    }

    protected String receive(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("Method not supported : " + request.getHeader("mgnlExchangeAction"));
    }

    /**
     * The authentication result: the action, the authenticated user's name and the MD5 sum the sender
     * gives for the resource mapping file.
     */
    protected String[] checkAuthenticated(HttpServletRequest request) throws ExchangeException {
        if (MgnlContext.getUser() == null || StringUtils.isBlank(MgnlContext.getUser().getName())) {
            throw new ExchangeException("Activation request not authenticated");
        }
        return new String[] {request.getHeader("mgnlExchangeAction"), MgnlContext.getUser().getName(), request.getHeader("mgnlExchangeResourceMD5")};
    }

    protected String getWebappName() {
        return MgnlContext.getContextPath();
    }

    protected String getUUID(HttpServletRequest request) {
        return request.getHeader("mgnlExchangeNodeUUID");
    }

    protected String getParentPath(HttpServletRequest request) {
        return request.getHeader("mgnlExchangeParentPath");
    }

    protected HierarchyManager getHierarchyManager(HttpServletRequest request) {
        return MgnlContext.getSystemContext().getHierarchyManager(request.getHeader("mgnlExchangeRepositoryName"));
    }

    protected Content getNode(HttpServletRequest request) throws RepositoryException {
        String uuid = getUUID(request);
        if (StringUtils.isBlank(uuid)) {
            throw new ItemNotFoundException("No node identifier in the request");
        }
        return getHierarchyManager(request).getContentByUUID(uuid);
    }

    protected Element getImportedContentRoot(MultipartForm data, String resourceFileName, String resourcesmd5) throws ExchangeException, IOException {
        byte[] file = data.getDocument(resourceFileName);
        if (file == null) {
            throw new ExchangeException("Resource mapping file " + resourceFileName + " not posted");
        }
        try {
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
            if (StringUtils.isNotBlank(resourcesmd5) && !resourcesmd5.equalsIgnoreCase(md5)) {
                throw new ExchangeException("Signature of the resource mapping file does not match");
            }
            return new SAXBuilder().build(new ByteArrayInputStream(file)).getRootElement();
        } catch (NoSuchAlgorithmException | JDOMException e) {
            throw new ExchangeException("Cannot read resource mapping file " + resourceFileName, e);
        }
    }

    /**
     * Moves (or renames) the existing content to the parent path and name the sender gives.
     */
    protected String handleMovedContent(String parentPath, HierarchyManager hm, Element topContentElement, Content content) throws RepositoryException {
        String target = (parentPath.endsWith("/") ? parentPath : parentPath + "/") + topContentElement.getAttributeValue("name");
        if (!target.equals(content.getHandle())) {
            log.debug("Moving {} to {}", content.getHandle(), target);
            hm.getJCRSession().move(content.getHandle(), target);
        }
        return parentPath;
    }

    /**
     * Removes the children that come again with the activated content (the types in the header
     * mgnlExchangeFilterRule, by default all but the content's own type); the others stay.
     */
    protected void handleChildren(HttpServletRequest request, Content content) throws RepositoryException {
        String header = request.getHeader("mgnlExchangeFilterRule");
        Rule rule = new Rule(header == null ? content.getNodeTypeName() : header, ",");
        if (header == null) {
            rule.reverse();
        }
        for (NodeIterator it = content.getJCRNode().getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            if (rule.isAllowed(child)) {
                child.remove();
            }
        }
    }

    /**
     * Replaces the existing content by the posted one; the children left by
     * {@link #handleChildren} are kept under the new node.
     */
    protected void importOnExisting(Element topContentElement, MultipartForm data, HierarchyManager hm, Content existing) throws Exception {
        Session session = hm.getJCRSession();
        Node node = existing.getJCRNode();
        Node holder = session.getRootNode().addNode("mgnl-receive-" + node.getIdentifier(), "mgnl:content");
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            session.move(child.getPath(), holder.getPath() + "/" + child.getName());
        }
        importResource(topContentElement, data, session, node.getParent().getPath(), ImportUUIDBehavior.IMPORT_UUID_COLLISION_REPLACE_EXISTING);
        Node imported = session.getNodeByIdentifier(topContentElement.getAttributeValue("contentUUID"));
        for (NodeIterator it = holder.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            session.move(child.getPath(), imported.getPath() + "/" + child.getName());
        }
        holder.remove();
        session.save();
    }

    protected void importFresh(Element topContentElement, MultipartForm data, HierarchyManager hm, String parentPath) throws Exception {
        importResource(topContentElement, data, hm.getJCRSession(), parentPath, ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
        hm.save();
    }

    private void importResource(Element file, MultipartForm data, Session session, String parentPath, int uuidBehavior) throws Exception {
        byte[] document = data.getDocument(file.getAttributeValue("resourceId"));
        if (document == null) {
            throw new ExchangeException("Resource " + file.getAttributeValue("resourceId") + " not posted");
        }
        session.importXML(parentPath, new ByteArrayInputStream(document), uuidBehavior);
        String path = session.getNodeByIdentifier(file.getAttributeValue("contentUUID")).getPath();
        for (Object child : file.getChildren("File")) {
            importResource((Element) child, data, session, path, uuidBehavior);
        }
    }

    /**
     * Orders the imported node before the sibling the sender names (when it is under the same parent
     * here), or last when none is named.
     */
    protected void orderImportedNode(String parentPath, HierarchyManager hm, Element rootElement, Element topContentElement) throws RepositoryException {
        Content parent = hm.getContent(parentPath);
        Element sibling = rootElement.getChild("sibling");
        String before = null;
        if (sibling != null) {
            try {
                Content beforeContent = hm.getContentByUUID(sibling.getAttributeValue("siblingUUID"));
                if (!beforeContent.getParent().getHandle().equals(parent.getHandle())) {
                    return;
                }
                before = beforeContent.getName();
            } catch (ItemNotFoundException e) {
                return;
            }
        }
        order(parent, topContentElement.getAttributeValue("name"), before);
    }

    protected void order(Content parent, String name, String beforeName) throws RepositoryException {
        parent.getJCRNode().orderBefore(name, beforeName);
        parent.save();
    }

    /**
     * Takes the JCR lock of the parent (or, without a parent, of the node); released in
     * {@link #cleanUp}.
     */
    protected void applyLock(HttpServletRequest request) throws ExchangeException {
        try {
            Content node = null;
            try {
                node = getNode(request);
            } catch (ItemNotFoundException e) {
                // new content
            }
            lock(node, waitForLock(request));
        } catch (RepositoryException e) {
            throw new ExchangeException("Cannot lock for " + request.getHeader("mgnlExchangeAction"), e);
        }
    }

    /**
     * The parent named in the request (null when none is named), once no other session holds its
     * lock (waits up to ten seconds).
     */
    protected Content waitForLock(HttpServletRequest request) throws RepositoryException {
        String parentPath = getParentPath(request);
        if (StringUtils.isBlank(parentPath)) {
            return null;
        }
        Content parent = getHierarchyManager(request).getContent(parentPath);
        for (int i = 0; i < 20 && parent.isLocked() && !ownsLock(parent.getJCRNode()); i++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return parent;
    }

    protected void lock(Content node, Content parent) throws RepositoryException {
        Content target = parent != null ? parent : node;
        if (target == null || ownsLock(target.getJCRNode())) {
            return;
        }
        Node jcr = target.getJCRNode();
        if (!jcr.isNodeType("mix:lockable")) {
            jcr.addMixin("mix:lockable");
            jcr.getSession().save();
        }
        jcr.getSession().getWorkspace().getLockManager().lock(jcr.getPath(), false, true, Long.MAX_VALUE, null);
        locked.get().add(jcr);
    }

    private static boolean ownsLock(Node node) throws RepositoryException {
        return node.isNodeType("mix:lockable") && node.isLocked() && node.getLock().isLockOwningSession();
    }

    /**
     * Drops unsaved changes of a failed request and releases the locks it took.
     */
    protected void cleanUp(HttpServletRequest request, String status) {
        try {
            if ("sa_failed".equals(status) && request.getHeader("mgnlExchangeRepositoryName") != null) {
                getHierarchyManager(request).refresh(false);
            }
        } catch (RepositoryException e) {
            log.error("Could not drop the changes of the failed activation", e);
        }
        for (Node node : locked.get()) {
            try {
                LockManager lockManager = node.getSession().getWorkspace().getLockManager();
                if (lockManager.isLocked(node.getPath())) {
                    lockManager.unlock(node.getPath());
                }
            } catch (InvalidItemStateException e) {
                // removed by the request: so is its lock
            } catch (RepositoryException e) {
                log.error("Could not release a lock", e);
            }
        }
        locked.remove();
    }
}
