/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module;

import info.magnolia.module.delta.CreateNodePathTask;
import info.magnolia.module.delta.DeltaBuilder;
import info.magnolia.module.delta.ModuleBootstrapTask;
import info.magnolia.module.delta.SamplesBootstrapTask;
import info.magnolia.module.delta.Task;
import info.magnolia.module.model.Version;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Gives the deltas of an install (basic install tasks, then extra install tasks) or of an update
 * from a version (the deltas registered for later versions up to the module's, in order).
 */
public class DefaultModuleVersionHandler {

    private final List<DeltaBuilder> deltas = new ArrayList<>();

    protected void register(DeltaBuilder delta) {
        deltas.add(delta);
    }

    /**
     * Deltas to run: fromVersion null means a fresh install.
     */
    public List<DeltaBuilder> getDeltas(InstallContext ctx, String fromVersion) {
        List<DeltaBuilder> result = new ArrayList<>();
        String toVersion = ctx.getCurrentModuleDefinition().getVersion();
        if (fromVersion == null) {
            DeltaBuilder install = DeltaBuilder.update(toVersion, "Install");
            install.addTasks(getBasicInstallTasks(ctx));
            install.addTasks(getExtraInstallTasks(ctx));
            result.add(install);
            return result;
        }
        for (DeltaBuilder d : deltas) {
            if (Version.compare(d.getVersion(), fromVersion) > 0 && Version.compare(d.getVersion(), toVersion) <= 0) {
                result.add(d);
            }
        }
        result.sort(Comparator.comparing(DeltaBuilder::getVersion, Version::compare));
        return result;
    }

    protected List<Task> getBasicInstallTasks(InstallContext installContext) {
        List<Task> tasks = new ArrayList<>();
        String name = installContext.getCurrentModuleDefinition().getName();
        tasks.add(new CreateNodePathTask("Module node", "Registers the module.", "config", "/modules/" + name));
        tasks.add(new ModuleBootstrapTask());
        tasks.add(new SamplesBootstrapTask());
        return tasks;
    }

    protected List<Task> getExtraInstallTasks(InstallContext installContext) {
        return new ArrayList<>();
    }
}
