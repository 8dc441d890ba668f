/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.activation;

/**
 * The activation module (its bean, configured from /modules/activation/config).
 */
public class ActivationModule {
}
