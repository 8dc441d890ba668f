/*
 * Supplies the day-of-month choices "1" through "31" followed by "L", each label equal to its
 * value, with "1" as the default. These are the same forms ExistingTasksField recognizes in a cron
 * day-of-month token, where a number shows as the date and "L" as the translated last-day option.
 */
package info.magnolia.module.backup.app.field.factory;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;

import info.magnolia.module.backup.app.field.definition.RepeatMonthlySelectFieldDefinition;
import info.magnolia.ui.form.field.definition.SelectFieldOptionDefinition;
import info.magnolia.ui.form.field.factory.SelectFieldFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for creating select field elements.
 */
public class RepeatMonthlySelectFieldFactory extends SelectFieldFactory<RepeatMonthlySelectFieldDefinition> {

    public RepeatMonthlySelectFieldFactory(RepeatMonthlySelectFieldDefinition definition, Item relatedFieldItem) {
        super(definition, relatedFieldItem);
    }

    @Override
    public List<SelectFieldOptionDefinition> getSelectFieldOptionDefinition() {
        List<SelectFieldOptionDefinition> res = new ArrayList<SelectFieldOptionDefinition>();

        // The upper bound is exclusive, so i runs from 1 to 31 and, with L, the list has 32
        // entries.
        for (int i = 1; i < 32; i++) {
            SelectFieldOptionDefinition definition = new SelectFieldOptionDefinition();
            definition.setValue(String.valueOf(i));
            definition.setLabel(String.valueOf(i));
            res.add(definition);
        }

        SelectFieldOptionDefinition definition = new SelectFieldOptionDefinition();
        definition.setValue("L");
        definition.setLabel("L");
        res.add(definition);

        return res;
    }

    @Override
    protected Object createDefaultValue(Property dataSource) {
        return String.valueOf(1);
    }
}
