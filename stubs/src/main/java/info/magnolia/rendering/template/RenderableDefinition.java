/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.rendering.template;

/**
 * The definition of something rendered: a page, area or component template.
 */
public interface RenderableDefinition {

    String getName();

    FragmentDefinition getFragmentDefinition();
}
