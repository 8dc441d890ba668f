/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.form;

/**
 * Validates an editor (form) and shows its errors.
 */
public interface EditorValidator {

    void showValidation(boolean visible);

    boolean isValid();
}
