package info.magnolia.module.todolist.setup;

import info.magnolia.module.DefaultModuleVersionHandler;
import info.magnolia.module.InstallContext;
import info.magnolia.module.admininterface.setup.AddSubMenuItemTask;
import info.magnolia.module.delta.ArrayDelegateTask;
import info.magnolia.module.delta.CreateNodePathTask;
import info.magnolia.module.delta.NewPropertyTask;
import info.magnolia.module.delta.Task;
import info.magnolia.module.todolist.TodoSearchList;

import java.util.ArrayList;
import java.util.List;

public class TodoListModuleVersionHandler extends DefaultModuleVersionHandler {

    private final static String PAGE_PATH = "/modules/todolist/pages/todoSearchList";
    
    protected List getExtraInstallTasks(InstallContext installContext) {
        List tasks = new ArrayList();

        // The node path must exist before a property can be written on it, so the create task is
        // listed ahead of the property task.
        tasks.add(new ArrayDelegateTask(
                "Add todo list page",
                "Adds the TODO list page.",
                new Task[]{
                        new CreateNodePathTask(null, null, "config", PAGE_PATH),
                        new NewPropertyTask(null, null, "config", PAGE_PATH, "class", TodoSearchList.class.getName()),
                }
        ));

        tasks.add(new AddSubMenuItemTask("tools", "todoList", "TODOs", "MgnlAdminCentral.showContent('/.magnolia/pages/todoSearchList.html', false, false)",
        "/.resources/icons/16/dot.gif"));
        return tasks;
    }
}
