/*
 * Sub-app descriptor that adds a map of form definitions by name to the configured sub-app
 * settings; the map starts empty and keeps insertion order, and the setter swaps in whatever map
 * it is given.
 */
package info.magnolia.module.advancedcache.ui.app;

import info.magnolia.ui.api.app.registry.ConfiguredSubAppDescriptor;
import info.magnolia.ui.form.definition.FormDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Descriptor of the advanced cache tools sub-app: its forms by name.
 */
public class AdvancedCacheToolsSubAppDescriptor extends ConfiguredSubAppDescriptor {

    private Map<String, FormDefinition> formDefinitions = new LinkedHashMap<String, FormDefinition>();

    public Map<String, FormDefinition> getFormDefinitions() {
        return formDefinitions;
    }

    public void setFormDefinitions(Map<String, FormDefinition> formDefinitions) {
        this.formDefinitions = formDefinitions;
    }
}
