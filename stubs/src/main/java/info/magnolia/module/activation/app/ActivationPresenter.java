/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.activation.app;

import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.module.activation.ActivationModule;
import info.magnolia.ui.api.context.UiContext;

import javax.inject.Inject;

import com.vaadin.v7.data.util.BeanItem;

/**
 * Presenter of the activation tools screen: shows the activation module's bean.
 */
public class ActivationPresenter {

    private final ActivationModule activationModule;
    private final ActivationView view;

    @Inject
    public ActivationPresenter(ActivationModule activationModule, ActivationView view, SimpleTranslator i18n, UiContext uiContext) {
        this.activationModule = activationModule;
        this.view = view;
    }

    public ActivationView start() {
        view.setDataSource(new BeanItem<>(activationModule));
        return view;
    }
}
