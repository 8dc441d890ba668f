/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module;

/**
 * A module bean that the host starts and stops.
 */
public interface ModuleLifecycle {

    void start(ModuleLifecycleContext moduleLifecycleContext);

    void stop(ModuleLifecycleContext moduleLifecycleContext);
}
