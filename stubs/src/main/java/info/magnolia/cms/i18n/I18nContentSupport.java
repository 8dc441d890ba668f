/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.i18n;

/**
 * The host's support for localized content.
 */
public interface I18nContentSupport {
}
