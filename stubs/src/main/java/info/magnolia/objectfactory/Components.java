/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.objectfactory;

/**
 * Static access to the host's component provider.
 */
public final class Components {

    private static volatile ComponentProvider provider;

    private Components() {
    }

    public static void setComponentProvider(ComponentProvider componentProvider) {
        provider = componentProvider;
    }

    public static ComponentProvider getComponentProvider() {
        if (provider == null) {
            throw new IllegalStateException("The host is not booted: no component provider");
        }
        return provider;
    }

    public static <T> T getComponent(Class<T> type) {
        return getComponentProvider().getComponent(type);
    }

    public static <T> T newInstance(Class<T> type, Object... extra) {
        return getComponentProvider().newInstance(type, extra);
    }
}
