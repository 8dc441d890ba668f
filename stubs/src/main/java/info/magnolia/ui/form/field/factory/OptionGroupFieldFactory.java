/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.form.field.factory;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.OptionGroup;

import info.magnolia.objectfactory.ComponentProvider;
import info.magnolia.ui.form.field.definition.OptionGroupFieldDefinition;
import info.magnolia.ui.form.field.definition.SelectFieldOptionDefinition;

import java.util.HashSet;
import java.util.Set;

/**
 * Creates radio buttons, or check boxes (value: a set) when the definition is multiselect.
 *
 * @param <D> definition type
 */
public class OptionGroupFieldFactory<D extends OptionGroupFieldDefinition> extends SelectFieldFactory<D> {

    public OptionGroupFieldFactory(D definition, Item relatedFieldItem, ComponentProvider componentProvider) {
        super(definition, relatedFieldItem);
    }

    @Override
    protected AbstractSelect createSelectionField() {
        OptionGroup select = new OptionGroup();
        select.setMultiSelect(definition.isMultiselect());
        return select;
    }

    @Override
    protected Object createDefaultValue(Property dataSource) {
        if (!definition.isMultiselect()) {
            return super.createDefaultValue(dataSource);
        }
        Set<String> selected = new HashSet<>();
        for (SelectFieldOptionDefinition option : getSelectFieldOptionDefinition()) {
            if (option.isSelected()) {
                selected.add(option.getValue());
            }
        }
        return selected;
    }
}
