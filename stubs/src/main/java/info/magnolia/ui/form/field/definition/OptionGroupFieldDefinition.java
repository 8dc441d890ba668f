/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.form.field.definition;

/**
 * Radio buttons, or check boxes when multiselect.
 */
public class OptionGroupFieldDefinition extends SelectFieldDefinition {

    private boolean multiselect;

    public boolean isMultiselect() {
        return multiselect;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
    }
}
