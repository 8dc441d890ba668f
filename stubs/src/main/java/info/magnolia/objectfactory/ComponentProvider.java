/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.objectfactory;

/**
 * Gives components (singletons) and creates new objects by injection.
 */
public interface ComponentProvider {

    <T> T getComponent(Class<T> type);

    /**
     * Creates a new instance with its @Inject constructor (or the widest one that can be served);
     * parameters are taken from extra by type first, then from the components.
     */
    <T> T newInstance(Class<T> type, Object... extra);

    /**
     * The implementation class mapped to type, or type itself.
     */
    <T> Class<? extends T> getImplementation(Class<T> type);
}
