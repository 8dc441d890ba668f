/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.core;

/**
 * The host's node type names.
 */
public final class ItemType {

    public static final ItemType SYSTEM = new ItemType("mgnl:reserve");

    private final String systemName;

    public ItemType(String systemName) {
        this.systemName = systemName;
    }

    public String getSystemName() {
        return systemName;
    }

    @Override
    public String toString() {
        return systemName;
    }
}
