/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.form.field.definition;

/**
 * A one-line text field.
 */
public class TextFieldDefinition extends ConfiguredFieldDefinition {
}
