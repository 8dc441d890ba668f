/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.form.field.factory;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Field;

import info.magnolia.ui.form.field.definition.SelectFieldDefinition;
import info.magnolia.ui.form.field.definition.SelectFieldOptionDefinition;

import java.util.List;

/**
 * Creates a select field with the options of {@link #getSelectFieldOptionDefinition()}; the selected option is the default.
 *
 * @param <D> definition type
 */
public class SelectFieldFactory<D extends SelectFieldDefinition> extends AbstractFieldFactory<D, Object> {

    public SelectFieldFactory(D definition, Item relatedFieldItem) {
        super(definition, relatedFieldItem, null, null);
    }

    public List<SelectFieldOptionDefinition> getSelectFieldOptionDefinition() {
        return definition.getOptions();
    }

    protected AbstractSelect createSelectionField() {
        ComboBox select = new ComboBox();
        select.setNullSelectionAllowed(false);
        select.setTextInputAllowed(false);
        return select;
    }

    @Override
    protected Field<Object> createFieldComponent() {
        AbstractSelect select = createSelectionField();
        for (SelectFieldOptionDefinition option : getSelectFieldOptionDefinition()) {
            select.addItem(option.getValue());
            select.setItemCaption(option.getValue(), option.getLabel());
        }
        return select;
    }

    @Override
    protected Object createDefaultValue(Property dataSource) {
        for (SelectFieldOptionDefinition option : getSelectFieldOptionDefinition()) {
            if (option.isSelected()) {
                return option.getValue();
            }
        }
        return super.createDefaultValue(dataSource);
    }
}
