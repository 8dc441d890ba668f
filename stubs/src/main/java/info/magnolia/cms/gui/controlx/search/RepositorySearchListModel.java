/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.gui.controlx.search;

import info.magnolia.cms.gui.controlx.list.ListModel;
import info.magnolia.context.MgnlContext;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

/**
 * List model running a query (JCR SQL) on a workspace of the current context.
 */
public class RepositorySearchListModel implements ListModel {

    private final String repository;

    public RepositorySearchListModel(String repository) {
        this.repository = repository;
    }

    protected String buildQuery() {
        return "select * from mgnl:content";
    }

    @Override
    @SuppressWarnings("deprecation")
    public List<Node> getResult() throws RepositoryException {
        List<Node> rows = new ArrayList<>();
        Query query = MgnlContext.getJCRSession(repository).getWorkspace().getQueryManager().createQuery(buildQuery(), Query.SQL);
        for (NodeIterator it = query.execute().getNodes(); it.hasNext();) {
            rows.add(it.nextNode());
        }
        return rows;
    }
}
