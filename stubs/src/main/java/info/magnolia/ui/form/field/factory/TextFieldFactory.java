/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.form.field.factory;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.TextField;

import info.magnolia.ui.form.field.definition.TextFieldDefinition;

/**
 * Creates a text field.
 */
public class TextFieldFactory extends AbstractFieldFactory<TextFieldDefinition, String> {

    public TextFieldFactory(TextFieldDefinition definition, Item relatedFieldItem) {
        super(definition, relatedFieldItem, null, null);
    }

    @Override
    protected Field<String> createFieldComponent() {
        TextField field = new TextField();
        field.setNullRepresentation("");
        field.setWidth("400px");
        return field;
    }
}
