/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.vaadin.overlay;

/**
 * Level of a notification or confirmation.
 */
public enum MessageStyleTypeEnum {
    INFO, WARNING, ERROR
}
