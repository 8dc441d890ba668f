package info.magnolia.module.backup.app.field.definition;

import info.magnolia.ui.form.field.definition.SelectFieldDefinition;

/**
 * FieldDefinition for the time select field.
 */

public class StartTimeSelectFieldDefinition extends SelectFieldDefinition {

}
