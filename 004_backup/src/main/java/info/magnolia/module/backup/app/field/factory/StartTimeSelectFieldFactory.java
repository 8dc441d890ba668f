/*
 * Supplies start times in half-hour steps, 48 options from "0:00" to "23:30", each label equal to
 * its value and with hours not zero-padded. Only "0:00" is marked selected, and it is also the
 * default value.
 */
package info.magnolia.module.backup.app.field.factory;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;

import info.magnolia.module.backup.app.field.definition.StartTimeSelectFieldDefinition;
import info.magnolia.ui.form.field.definition.SelectFieldOptionDefinition;
import info.magnolia.ui.form.field.factory.SelectFieldFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for creating select field elements.
 */
public class StartTimeSelectFieldFactory extends SelectFieldFactory<StartTimeSelectFieldDefinition> {

    public StartTimeSelectFieldFactory(StartTimeSelectFieldDefinition definition, Item relatedFieldItem) {
        super(definition, relatedFieldItem);
    }

    @Override
    public List<SelectFieldOptionDefinition> getSelectFieldOptionDefinition() {
        List<SelectFieldOptionDefinition> res = new ArrayList<SelectFieldOptionDefinition>();
        // The flag makes sure only the first option built, 0:00, is marked selected.
        boolean isFirstIteration = true;
        // Each hour adds two entries in order, ":00" then ":30", so the list runs 0:00, 0:30, 1:00
        // and so on up to 23:30.
        for (int i = 0; i < 24; i++) {
            SelectFieldOptionDefinition definition = new SelectFieldOptionDefinition();
            definition.setValue(String.valueOf(i) + ":00");
            definition.setLabel(String.valueOf(i) + ":00");
            if (isFirstIteration) {
                isFirstIteration = false;
                definition.setSelected(true);
            }
            res.add(definition);

            definition = new SelectFieldOptionDefinition();
            definition.setValue(String.valueOf(i) + ":30");
            definition.setLabel(String.valueOf(i) + ":30");
            res.add(definition);
        }
        return res;
    }

    @Override
    protected Object createDefaultValue(Property dataSource) {
        return "0:00";
    }
}
