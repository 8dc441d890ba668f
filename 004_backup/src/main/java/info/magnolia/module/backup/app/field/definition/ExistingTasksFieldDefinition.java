package info.magnolia.module.backup.app.field.definition;

import info.magnolia.ui.form.field.definition.ConfiguredFieldDefinition;

/**
 * FieldDefinition for the existing backup tasks field.
 */

public class ExistingTasksFieldDefinition extends ConfiguredFieldDefinition {
}
