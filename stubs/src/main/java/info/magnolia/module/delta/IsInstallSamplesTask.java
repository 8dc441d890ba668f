/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

import info.magnolia.cms.core.SystemProperty;
import info.magnolia.module.InstallContext;

/**
 * Runs its task only when samples are installed (property magnolia.bootstrap.samples).
 */
public class IsInstallSamplesTask extends ConditionalDelegateTask {

    public IsInstallSamplesTask(String name, String description, Task ifTrue) {
        super(name, description, ifTrue, null);
    }

    @Override
    protected boolean condition(InstallContext ctx) {
        return SystemProperty.getBooleanProperty("magnolia.bootstrap.samples");
    }
}
