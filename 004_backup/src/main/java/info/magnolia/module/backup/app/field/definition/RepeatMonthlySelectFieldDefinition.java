package info.magnolia.module.backup.app.field.definition;

import info.magnolia.ui.form.field.definition.SelectFieldDefinition;

/**
 * FieldDefinition for the monthly repeat at day select field.
 */
public class RepeatMonthlySelectFieldDefinition extends SelectFieldDefinition {

}
