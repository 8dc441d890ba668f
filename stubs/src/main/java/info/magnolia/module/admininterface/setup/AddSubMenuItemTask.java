/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.admininterface.setup;

import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractRepositoryTask;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Adds an entry to a menu of the admin interface: /modules/adminInterface/config/menu/MENU/NAME
 * with label, onclick and icon.
 */
public class AddSubMenuItemTask extends AbstractRepositoryTask {

    private final String menu;
    private final String name;
    private final String label;
    private final String onclick;
    private final String icon;

    public AddSubMenuItemTask(String menu, String name, String label, String onclick, String icon) {
        super("Menu", "Adds the menu entry " + menu + "/" + name);
        this.menu = menu;
        this.name = name;
        this.label = label;
        this.onclick = onclick;
        this.icon = icon;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException {
        Node menuNode = NodeUtil.createPath(ctx.getJCRSession("config").getRootNode(), "/modules/adminInterface/config/menu/" + menu, "mgnl:contentNode");
        Node item = NodeUtil.createPath(menuNode, name, "mgnl:contentNode");
        item.setProperty("label", label);
        item.setProperty("onclick", onclick);
        item.setProperty("icon", icon);
    }
}
