/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.gui.controlx.list;

import info.magnolia.jcr.util.PropertyUtil;

import javax.jcr.Node;

/**
 * A column of a list: shows the row node's property of the column's name.
 */
public class ListColumn {

    private final String name;
    private final String label;
    private final String width;

    public ListColumn(String name, String label, String width, boolean separator) {
        this.name = name;
        this.label = label;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getWidth() {
        return width;
    }

    public String getValue(Node row) {
        return PropertyUtil.getString(row, name, "");
    }
}
