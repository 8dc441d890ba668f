/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.rendering.template;

/**
 * The definition of an area.
 */
public interface AreaDefinition extends RenderableDefinition {
}
