/*
 * Vaadin view for the tools app: build lays out a titled section holding the site-aware form and a
 * commit button. On click the form is validated, and when valid the selected workspace set is
 * passed to the listener. setFormViewsReduced must be called before build and setListener before
 * any click.
 */
package info.magnolia.module.advancedcache.ui.app;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.v7.ui.Label;

import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.ui.vaadin.form.FormViewReduced;
import info.magnolia.ui.vaadin.layout.SmallAppLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class AdvancedCacheToolsViewImpl implements AdvancedCacheToolsView {

    protected SmallAppLayout layout = new SmallAppLayout();
    /**
     * Replaced wholesale by setFormViewsReduced; build reads the site-aware entry from it.
     */
    protected Map<String, FormViewReduced> formViews = new HashMap<>();

    private Listener listener;
    private SimpleTranslator i18n;

    @Inject
    public AdvancedCacheToolsViewImpl(SimpleTranslator i18n) {
        this.i18n = i18n;
    }

    @Override
    public void setFormViewsReduced(Map<String, FormViewReduced> formViews) {
        this.formViews = formViews;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void build() {
        // Each call adds another section, so build is meant to run once per view.
        layout.addSection(createSiteAwareConfigurationComponent());
    }

    @Override
    public Component asVaadinComponent() {
        return layout;
    }

    private Component createSiteAwareConfigurationComponent() {
        final CssLayout cssLayout = new CssLayout();

        Label label = new Label(i18n.translate("advancedCacheTools.app.main.siteAwareCache.label"));
        label.addStyleName("section-title");

        Button button = new Button(i18n.translate("advancedCacheTools.app.main.siteAwareCache.button"));
        button.addStyleName("v-button-smallapp");
        button.addStyleName("commit");
        button.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The presenter always puts this key in the map, so the lookup is expected to
                // succeed.
                FormViewReduced formViewReduced = formViews.get(SITE_AWARE_CACHE_FORMVIEW);
                // Enable the display of error messages under affected fields
                formViewReduced.showValidation(true);

                // Do validation
                boolean valid = formViewReduced.isValid();
                // An invalid form only shows its errors; nothing is sent to the listener.
                if (valid) {
                    // The property id must match the field name in the form definition; a null
                    // value reaches the presenter, which treats it as turning site-aware caching
                    // off.
                    @SuppressWarnings("unchecked") final Set<String> workspaces = (Set<String>) formViewReduced.getItemDataSource().getItemProperty("siteAwareWorkspaces").getValue();
                    listener.setupSiteAwareCache(workspaces);
                }
            }
        });

        CssLayout buttonLayout = new CssLayout();
        buttonLayout.addStyleName("v-csslayout-smallapp-actions");
        buttonLayout.addComponent(button);

        cssLayout.addComponent(label);
        // Throws a NullPointerException if the site-aware form view was not set before build.
        cssLayout.addComponent(formViews.get(SITE_AWARE_CACHE_FORMVIEW).asVaadinComponent());
        cssLayout.addComponent(buttonLayout);
        return cssLayout;
    }

}
