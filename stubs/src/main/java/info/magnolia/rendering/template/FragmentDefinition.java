/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.rendering.template;

/**
 * How a rendered area or component is treated as a fragment of its page.
 */
public interface FragmentDefinition {

    boolean isDynamic();
}
