/*
 * A select field definition that adds nothing to SelectFieldDefinition.
 */
package info.magnolia.module.backup.app.field.definition;

import info.magnolia.ui.form.field.definition.SelectFieldDefinition;

public class StartTimeSelectFieldDefiniton extends SelectFieldDefinition {

}
