/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.form.definition;

import info.magnolia.ui.form.field.definition.ConfiguredFieldDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of a form: its fields in order.
 */
public class TabDefinition {

    private List<ConfiguredFieldDefinition> fields = new ArrayList<>();

    public List<ConfiguredFieldDefinition> getFields() {
        return fields;
    }

    public void setFields(List<ConfiguredFieldDefinition> fields) {
        this.fields = fields;
    }
}
