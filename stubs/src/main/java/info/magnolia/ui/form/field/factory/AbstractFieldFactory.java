/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.form.field.factory;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.ObjectProperty;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.Field;

import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.api.i18n.I18NAuthoringSupport;
import info.magnolia.ui.form.field.definition.ConfiguredFieldDefinition;

/**
 * Creates the field of a definition, bound to the property of the item named by the definition
 * (added with the default value when the item has none).
 *
 * @param <D> definition type
 * @param <T> field value type
 */
public abstract class AbstractFieldFactory<D extends ConfiguredFieldDefinition, T> {

    protected final D definition;
    protected final Item item;

    public AbstractFieldFactory(D definition, Item relatedFieldItem, UiContext uiContext, I18NAuthoringSupport i18nAuthoringSupport) {
        this.definition = definition;
        this.item = relatedFieldItem;
    }

    protected abstract Field<T> createFieldComponent();

    protected Object createDefaultValue(Property dataSource) {
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Field<T> createField() {
        Field<T> field = createFieldComponent();
        field.setRequired(definition.isRequired());
        field.setRequiredError("This field is required.");
        Property property = item.getItemProperty(definition.getName());
        if (property == null) {
            property = new ObjectProperty(null, field.getType());
            item.addItemProperty(definition.getName(), property);
        }
        if (property.getValue() == null) {
            Object value = createDefaultValue(property);
            if (value != null) {
                property.setValue(value);
            }
        }
        field.setPropertyDataSource(property);
        if (field instanceof AbstractField) {
            ((AbstractField<T>) field).setValidationVisible(false);
        }
        return field;
    }
}
