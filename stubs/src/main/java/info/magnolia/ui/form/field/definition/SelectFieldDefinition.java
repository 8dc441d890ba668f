/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.form.field.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down select field with its options.
 */
public class SelectFieldDefinition extends ConfiguredFieldDefinition {

    private List<SelectFieldOptionDefinition> options = new ArrayList<>();

    public List<SelectFieldOptionDefinition> getOptions() {
        return options;
    }

    public void setOptions(List<SelectFieldOptionDefinition> options) {
        this.options = options;
    }
}
