/*
 * Adds a section to the activation app's small-app layout with a title, a description and a button
 * that clears the mgnlSystem workspace. A click opens a warning confirmation, and only the confirm
 * path calls the registered Listener, while cancel does nothing. The listener comes from
 * setListener, which XAActivationPresenter.start calls. The section is attached in setDataSource,
 * after the base view has processed the item.
 */
package info.magnolia.module.exchangetransactional.app;

import com.google.inject.Inject;
import com.vaadin.v7.data.Item;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;

import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.module.activation.app.ActivationViewImpl;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.api.overlay.ConfirmationCallback;
import info.magnolia.ui.form.field.StaticField;
import info.magnolia.ui.vaadin.layout.SmallAppLayout;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

/**
 * XAActivationViewImpl extending {@link info.magnolia.module.activation.app.ActivationViewImpl}.
 *
 */
public class XAActivationViewImpl extends ActivationViewImpl implements XAActivationView {

    /**
     * Built and filled once in the constructor, then attached to the app layout in setDataSource.
     */
    private final FormLayout fLayout = new FormLayout();
    /**
     * Null until setListener is called; onSuccess below dereferences it.
     */
    private XAActivationView.Listener listener;

    @Inject
    public XAActivationViewImpl(SimpleTranslator i18n, final UiContext uiContext) {
        super(i18n, uiContext);
        fLayout.setSpacing(true);
        fLayout.setMargin(false);
        fLayout.setWidth("100%");

        StaticField label = new StaticField(i18n.translate("xaactivation.app.field.cleanMgnlSystemWorkspace.label"));
        label.addStyleName("fieldset-title");
        StaticField description = new StaticField(i18n.translate("xaactivation.app.field.cleanMgnlSystemWorkspace.description"));
        Button button = new Button(i18n.translate("xaactivation.app.buttons.cleanMgnlSystemWorkspace.label"));
        button.addStyleName("commit");
        button.addStyleName("v-button-smallapp");
        button.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The actual clean-up waits for the user's confirmation, because the button only
                // opens this dialog.
                uiContext.openConfirmation(MessageStyleTypeEnum.WARNING, i18n.translate("xaactivation.app.confirmation.label"),
                        i18n.translate("xaactivation.app.confirmation.description"),
                        i18n.translate("xaactivation.app.confirmation.button.confirm"),
                        i18n.translate("xaactivation.app.confirmation.button.cancel"), false, new ConfirmationCallback() {
                            @Override
                            public void onCancel() {
                                // Do nothing
                            }

                            @Override
                            public void onSuccess() {
                                // Throws NullPointerException if setListener was never called; the
                                // presenter's start() sets it before returning the view.
                                listener.cleanMgnlSystemWorkspace();
                            }
                        });
            }
        });

        fLayout.addComponent(label);
        fLayout.addComponent(description);
        fLayout.addComponent(button);
    }

    @Override
    public void setListener(XAActivationView.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataSource(Item item) {
        // The cast relies on the base view's Vaadin component being a SmallAppLayout, and the
        // section is appended only after super.setDataSource returns.
        super.setDataSource(item);
        ((SmallAppLayout) asVaadinComponent()).addSection(fLayout);
    }

}
