/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.admininterface.lists;

import info.magnolia.cms.gui.controlx.list.ListColumn;
import info.magnolia.cms.gui.controlx.list.ListControl;
import info.magnolia.cms.gui.controlx.list.ListModel;
import info.magnolia.cms.gui.controlx.search.RepositorySearchListModel;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin list page of website pages: title and path columns over the model's rows.
 */
public class WebsiteSearchList {

    private final String name;
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public WebsiteSearchList(String name, HttpServletRequest request, HttpServletResponse response) {
        this.name = name;
        this.request = request;
        this.response = response;
    }

    public String getName() {
        return name;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public ListModel getModel() {
        return new RepositorySearchListModel("website");
    }

    public void configureList(ListControl list) {
        list.addColumn(new ListColumn("title", "Title", "200", true));
        list.addColumn(new ListColumn("path", "Path", "300", true) {
            @Override
            public String getValue(Node row) {
                try {
                    return row.getPath();
                } catch (RepositoryException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * The page's list as HTML.
     */
    public String renderHtml() throws RepositoryException {
        ListControl list = new ListControl();
        configureList(list);
        return "<h1>" + name + "</h1>\n" + list.render(getModel());
    }
}
