/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.site;

import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.node2bean.Node2BeanProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * The sites of the sites configuration in config, read on each call.
 */
public class SiteManager {

    public static final String SITES_PATH = "/modules/multisite/config/sites";

    public synchronized Collection<Site> getSites() {
        List<Site> sites = new ArrayList<>();
        try {
            Session session = MgnlContext.getSystemContext().getJCRSession("config");
            if (session.nodeExists(SITES_PATH)) {
                for (NodeIterator it = session.getNode(SITES_PATH).getNodes(); it.hasNext();) {
                    Node node = it.nextNode();
                    Site site = (Site) Node2BeanProcessor.toBean(node, Site.class);
                    site.setName(node.getName());
                    sites.add(site);
                }
            }
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
        return sites;
    }
}
