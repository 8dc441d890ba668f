/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks that update a module to a version, and the version an update must start from at least.
 */
public class DeltaBuilder {

    private final String version;
    private final String description;
    private final List<Task> tasks = new ArrayList<>();
    private String requiredFromVersion;

    private DeltaBuilder(String version, String description) {
        this.version = version;
        this.description = description;
    }

    public static DeltaBuilder update(String version, String description) {
        return new DeltaBuilder(version, description);
    }

    /**
     * Updating to toVersion needs at least fromVersion installed.
     */
    public static DeltaBuilder checkPrecondition(String fromVersion, String toVersion) {
        DeltaBuilder delta = new DeltaBuilder(toVersion, "Checks that at least " + fromVersion + " is installed");
        delta.requiredFromVersion = fromVersion;
        return delta;
    }

    public DeltaBuilder addTask(Task task) {
        tasks.add(task);
        return this;
    }

    public DeltaBuilder addTasks(List<Task> more) {
        tasks.addAll(more);
        return this;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public String getRequiredFromVersion() {
        return requiredFromVersion;
    }
}
