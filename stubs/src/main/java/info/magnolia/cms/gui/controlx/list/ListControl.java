/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.gui.controlx.list;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A list of rows from a model with configured columns, rendered as an HTML table.
 */
public class ListControl {

    private final List<ListColumn> columns = new ArrayList<>();

    public void addColumn(ListColumn column) {
        columns.add(column);
    }

    public String render(ListModel model) throws RepositoryException {
        StringBuilder html = new StringBuilder("<table class=\"list\">\n<tr>");
        for (ListColumn c : columns) {
            html.append("<th width=\"").append(c.getWidth()).append("\">").append(StringEscapeUtils.escapeHtml4(c.getLabel())).append("</th>");
        }
        html.append("</tr>\n");
        for (Node row : model.getResult()) {
            html.append("<tr>");
            for (ListColumn c : columns) {
                html.append("<td>").append(StringEscapeUtils.escapeHtml4(c.getValue(row))).append("</td>");
            }
            html.append("</tr>\n");
        }
        return html.append("</table>\n").toString();
    }
}
