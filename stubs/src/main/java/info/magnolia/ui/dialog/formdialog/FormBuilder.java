/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.dialog.formdialog;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.Field;

import info.magnolia.context.MgnlContext;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.objectfactory.ComponentProvider;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.form.definition.FormDefinition;
import info.magnolia.ui.form.definition.TabDefinition;
import info.magnolia.ui.form.field.definition.ConfiguredFieldDefinition;
import info.magnolia.ui.form.field.definition.OptionGroupFieldDefinition;
import info.magnolia.ui.form.field.definition.SelectFieldDefinition;
import info.magnolia.ui.form.field.definition.TextFieldDefinition;
import info.magnolia.ui.form.field.factory.AbstractFieldFactory;
import info.magnolia.ui.form.field.factory.OptionGroupFieldFactory;
import info.magnolia.ui.form.field.factory.SelectFieldFactory;
import info.magnolia.ui.form.field.factory.TextFieldFactory;
import info.magnolia.ui.vaadin.form.FormViewReduced;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Builds a form into a {@link FormViewReduced}: for each field definition the field factory of its type
 * (built-in text, select and option group, or a field type configured in config as
 * /modules/&lt;module&gt;/fieldTypes/&lt;name&gt; with definitionClass and factoryClass) creates the field bound to the item.
 */
public class FormBuilder {

    private final ComponentProvider componentProvider;
    private final UiContext uiContext;
    private final SimpleTranslator i18n;

    @Inject
    public FormBuilder(ComponentProvider componentProvider, UiContext uiContext, SimpleTranslator i18n) {
        this.componentProvider = componentProvider;
        this.uiContext = uiContext;
        this.i18n = i18n;
    }

    /**
     * The parent argument is ignored in this stub, whereas Magnolia's FormBuilder hands it to each
     * field factory as the parent of the created fields.
     */
    public void buildReducedForm(FormDefinition formDefinition, FormViewReduced view, Item item, Object parent) {
        view.setItemDataSource(item);
        // Field types are read from the config workspace again on every build in this stub, unlike
        // Magnolia, which keeps them in its field type registry.
        Map<String, String> fieldTypes = readFieldTypes();
        for (TabDefinition tab : formDefinition.getTabs()) {
            for (ConfiguredFieldDefinition definition : tab.getFields()) {
                AbstractFieldFactory<?, ?> factory = componentProvider.newInstance(factoryClass(definition.getClass(), fieldTypes), definition, item, componentProvider, uiContext);
                Field<?> field = factory.createField();
                field.setCaption(definition.getLabel() == null ? null : i18n.translate(definition.getLabel()));
                if (field instanceof AbstractSelect) {
                    AbstractSelect select = (AbstractSelect) field;
                    for (Object id : select.getItemIds()) {
                        select.setItemCaption(id, i18n.translate(select.getItemCaption(id)));
                    }
                }
                view.addField(field);
            }
        }
    }

    private static Class<? extends AbstractFieldFactory> factoryClass(Class<?> definitionClass, Map<String, String> fieldTypes) {
        for (Class<?> c = definitionClass; c != null; c = c.getSuperclass()) {
            try {
                if (fieldTypes.containsKey(c.getName())) {
                    return Class.forName(fieldTypes.get(c.getName())).asSubclass(AbstractFieldFactory.class);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No field type for " + definitionClass.getName());
    }

    private static Map<String, String> readFieldTypes() {
        Map<String, String> types = new HashMap<>();
        types.put(TextFieldDefinition.class.getName(), TextFieldFactory.class.getName());
        types.put(SelectFieldDefinition.class.getName(), SelectFieldFactory.class.getName());
        types.put(OptionGroupFieldDefinition.class.getName(), OptionGroupFieldFactory.class.getName());
        try {
            Session session = MgnlContext.getJCRSession("config");
            for (NodeIterator modules = session.getRootNode().getNode("modules").getNodes(); modules.hasNext();) {
                Node module = modules.nextNode();
                if (module.hasNode("fieldTypes")) {
                    for (NodeIterator it = module.getNode("fieldTypes").getNodes(); it.hasNext();) {
                        Node type = it.nextNode();
                        types.put(type.getProperty("definitionClass").getString(), type.getProperty("factoryClass").getString());
                    }
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        return types;
    }
}
