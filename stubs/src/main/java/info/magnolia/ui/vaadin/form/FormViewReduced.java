/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.vaadin.form;

import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.Field;

import info.magnolia.ui.api.view.View;
import info.magnolia.ui.form.EditorValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * A form without dialog chrome: its fields, bound to one item.
 */
public class FormViewReduced implements View, EditorValidator {

    private final FormLayout layout = new FormLayout();
    private final List<Field<?>> fields = new ArrayList<>();
    private Item item;

    public void addField(Field<?> field) {
        fields.add(field);
        layout.addComponent(field);
    }

    public Item getItemDataSource() {
        return item;
    }

    public void setItemDataSource(Item item) {
        this.item = item;
    }

    @Override
    public void showValidation(boolean visible) {
        for (Field<?> field : fields) {
            if (field instanceof AbstractField) {
                ((AbstractField<?>) field).setValidationVisible(visible);
            }
        }
    }

    @Override
    public boolean isValid() {
        boolean valid = true;
        for (Field<?> field : fields) {
            valid &= field.isValid();
        }
        return valid;
    }

    @Override
    public Component asVaadinComponent() {
        return layout;
    }
}
