package info.magnolia.module.backup.app;

import info.magnolia.ui.api.app.registry.ConfiguredSubAppDescriptor;
import info.magnolia.ui.form.definition.FormDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backup sub app descriptor: the forms of the app by name (manual, schedule, existingTasks).
 */
public class BackupSubAppDescriptor extends ConfiguredSubAppDescriptor {

    private Map<String, FormDefinition> formDefinitions = new LinkedHashMap<String, FormDefinition>();

    public Map<String, FormDefinition> getFormDefinitions() {
        return formDefinitions;
    }

    public void setFormDefinitions(Map<String, FormDefinition> formDefinitions) {
        this.formDefinitions = formDefinitions;
    }
}
