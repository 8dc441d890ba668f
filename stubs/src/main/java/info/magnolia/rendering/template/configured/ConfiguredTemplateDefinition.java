/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.rendering.template.configured;

import info.magnolia.rendering.template.FragmentDefinition;
import info.magnolia.rendering.template.RenderableDefinition;

/**
 * A template definition configured in config (/modules/MODULE/templates/PATH): its name and fragment definition.
 */
public class ConfiguredTemplateDefinition implements RenderableDefinition {

    private String name;
    private FragmentDefinition fragmentDefinition;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public FragmentDefinition getFragmentDefinition() {
        return fragmentDefinition;
    }

    public void setFragmentDefinition(FragmentDefinition fragmentDefinition) {
        this.fragmentDefinition = fragmentDefinition;
    }
}
