package info.magnolia.module.todolist;

import info.magnolia.cms.gui.controlx.list.ListColumn;
import info.magnolia.cms.gui.controlx.list.ListControl;
import info.magnolia.cms.gui.controlx.list.ListModel;
import info.magnolia.cms.gui.controlx.search.RepositorySearchListModel;
import info.magnolia.module.admininterface.lists.WebsiteSearchList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TodoSearchList extends WebsiteSearchList {

    public TodoSearchList(String name, HttpServletRequest request, HttpServletResponse response) {
        super(name, request, response);
    }

    public ListModel getModel() {
        return new RepositorySearchListModel("website") {
            protected String buildQuery() {
                return "select * from mgnl:content where todo<>''";
            }
        };
    }

    public void configureList(ListControl list) {
        super.configureList(list);
        list.addColumn(new ListColumn("todo", "TODO", "200", true));
    }
}
