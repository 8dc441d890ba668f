/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.api.i18n;

/**
 * Authoring support for localized fields; the modules only receive it.
 */
public class I18NAuthoringSupport {
}
