/*
 * Handles the extra clean-up action of the activation app. When started, it registers itself as
 * the view's listener and then returns the base presenter's view. When the view reports a
 * confirmed request, it clears the activation backup storage through ExchangeTransactionalUtil and
 * tells the user the outcome in a notification.
 */
package info.magnolia.module.exchangetransactional.app;

import com.google.inject.Inject;

import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.module.activation.ActivationModule;
import info.magnolia.module.activation.app.ActivationPresenter;
import info.magnolia.module.activation.app.ActivationView;
import info.magnolia.module.exchangetransactional.ExchangeTransactionalUtil;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XAActivationPresenter extending {@link info.magnolia.module.activation.app.ActivationPresenter}.
 *
 */
public class XAActivationPresenter extends ActivationPresenter implements XAActivationView.Listener {

    private static final Logger log = LoggerFactory.getLogger(XAActivationPresenter.class);

    private final UiContext uiContext;
    /**
     * Held as XAActivationView rather than the base type so that start() can call setListener; it
     * is the same object handed to the superclass constructor.
     */
    private final XAActivationView view;
    private SimpleTranslator i18n;

    @Inject
    public XAActivationPresenter(ActivationModule activationModule, XAActivationView activationView, SimpleTranslator i18n, UiContext uiContext) {
        super(activationModule, activationView, i18n, uiContext);
        this.i18n = i18n;
        this.uiContext = uiContext;
        this.view = activationView;
    }

    @Override
    public ActivationView start() {
        // Must run before the view is used, because the view's confirmation callback calls the
        // listener without a null check.
        view.setListener(this);
        return super.start();
    }

    @Override
    public void cleanMgnlSystemWorkspace() {
        try {
            ExchangeTransactionalUtil.cleanMgnlSystem();
            uiContext.openNotification(MessageStyleTypeEnum.INFO, true, i18n.translate("xaactivation.app.cleanMgnlSystemWorkspace.success"));
        } catch (RepositoryException re) {
            // The exception message goes both to the log and, as a translation argument, into the
            // error notification so the user sees the cause.
            log.error("Failed to cleanup activation backup storage due to " + re.getMessage(), re);
            uiContext.openNotification(MessageStyleTypeEnum.ERROR, true, i18n.translate("xaactivation.app.cleanMgnlSystemWorkspace.error", re.getMessage()));
        }
    }
}
