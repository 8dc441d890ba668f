/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.jcr.predicate;

import java.util.function.Predicate;

import javax.jcr.Property;
import javax.jcr.RepositoryException;

/**
 * Hides the repository's and the host's own properties (names starting with jcr: or mgnl:).
 */
public class JCRMgnlPropertyHidingPredicate implements Predicate<Property> {

    @Override
    public boolean test(Property property) {
        try {
            String name = property.getName();
            return !name.startsWith("jcr:") && !name.startsWith("mgnl:");
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }
}
