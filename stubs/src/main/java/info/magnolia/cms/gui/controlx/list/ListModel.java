/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.gui.controlx.list;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * The rows of a list.
 */
public interface ListModel {

    List<Node> getResult() throws RepositoryException;
}
