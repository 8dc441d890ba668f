/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.activation.app;

import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.form.field.StaticField;
import info.magnolia.ui.vaadin.layout.SmallAppLayout;

import javax.inject.Inject;

import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.v7.data.Item;

/**
 * A small app screen with one section listing the item's properties.
 */
public class ActivationViewImpl implements ActivationView {

    private final SmallAppLayout layout = new SmallAppLayout();

    @Inject
    public ActivationViewImpl(SimpleTranslator i18n, UiContext uiContext) {
        layout.setDescription(i18n.translate("activation.app.description"));
    }

    @Override
    public void setDataSource(Item item) {
        FormLayout section = new FormLayout();
        for (Object id : item.getItemPropertyIds()) {
            section.addComponent(new StaticField(id + ": " + item.getItemProperty(id).getValue()));
        }
        layout.addSection(section);
    }

    @Override
    public Component asVaadinComponent() {
        return layout;
    }
}
