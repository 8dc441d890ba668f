/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs its tasks in order.
 */
public class ArrayDelegateTask extends AbstractTask {

    private final List<Task> tasks = new ArrayList<>();

    public ArrayDelegateTask(String name, String description, Task... tasks) {
        super(name, description);
        this.tasks.addAll(Arrays.asList(tasks));
    }

    public ArrayDelegateTask(String name, Task... tasks) {
        this(name, "", tasks);
    }

    public void addTask(Task task) {
        tasks.add(task);
    }

    @Override
    public void execute(InstallContext installContext) throws TaskExecutionException {
        for (Task task : tasks) {
            task.execute(installContext);
        }
    }
}
