/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.form.field;

import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;

/**
 * A read-only text (HTML) shown in a form.
 */
public class StaticField extends Label {

    public StaticField(String value) {
        super(value, ContentMode.HTML);
    }
}
