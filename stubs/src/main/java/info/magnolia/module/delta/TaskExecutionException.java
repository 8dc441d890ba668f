/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.delta;

/**
 * A task failed; the installer stops the module's install.
 */
public class TaskExecutionException extends Exception {

    public TaskExecutionException(String message) {
        super(message);
    }

    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
