/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.jcr.iterator;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

import javax.jcr.Property;
import javax.jcr.PropertyIterator;

/**
 * Iterates the properties that the predicate accepts.
 */
public class FilteringPropertyIterator {

    private final PropertyIterator iterator;
    private final Predicate<Property> predicate;
    private Property next;

    public FilteringPropertyIterator(PropertyIterator iterator, Predicate<Property> predicate) {
        this.iterator = iterator;
        this.predicate = predicate;
    }

    /**
     * Unlike the host's FilteringPropertyIterator, which itself implements
     * javax.jcr.PropertyIterator, this stub implements no JCR interface and offers only hasNext
     * and nextProperty.
     */
    public boolean hasNext() {
        while (next == null && iterator.hasNext()) {
            Property p = iterator.nextProperty();
            if (predicate.test(p)) {
                next = p;
            }
        }
        return next != null;
    }

    public Property nextProperty() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Property p = next;
        next = null;
        return p;
    }
}
