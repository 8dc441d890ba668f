/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.rendering.template.configured;

import info.magnolia.rendering.template.AreaDefinition;

/**
 * The configured definition of an area.
 */
public class ConfiguredAreaDefinition extends ConfiguredTemplateDefinition implements AreaDefinition {
}
