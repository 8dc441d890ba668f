/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.resources;

/**
 * Resource types of the resources workspace.
 */
public final class ResourceTypes {

    public static final String PROCESSED_JS = "resources:processedJs";

    private ResourceTypes() {
    }
}
