/*
 * Creates ExistingTasksField for fields configured with ExistingTasksFieldDefinition. The injected
 * translator and UI context are kept for the field, which uses them for button labels and
 * notifications, while the definition, related item, context and authoring support go to
 * AbstractFieldFactory.
 */
package info.magnolia.module.backup.app.field.factory;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.ui.Field;

import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.module.backup.app.field.ExistingTasksField;
import info.magnolia.module.backup.app.field.definition.ExistingTasksFieldDefinition;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.api.i18n.I18NAuthoringSupport;
import info.magnolia.ui.form.field.factory.AbstractFieldFactory;

import javax.inject.Inject;

/**
 * Delegates Field creation to {@link ExistingTasksField}.
 */
public class ExistingTasksFieldFactory extends AbstractFieldFactory<ExistingTasksFieldDefinition, String> {

    private final SimpleTranslator i18n;
    private final UiContext context;

    @Inject
    public ExistingTasksFieldFactory(ExistingTasksFieldDefinition definition, Item relatedFieldItem, SimpleTranslator i18n, UiContext context, I18NAuthoringSupport i18NAuthoringSupport) {
        super(definition, relatedFieldItem, context, i18NAuthoringSupport);
        this.i18n = i18n;
        this.context = context;
    }

    @Override
    protected Field createFieldComponent() {
        // Each call builds a new field, which reads the tasks from the repository when its content
        // is initialized.
        return new ExistingTasksField(i18n, context);
    }

}
