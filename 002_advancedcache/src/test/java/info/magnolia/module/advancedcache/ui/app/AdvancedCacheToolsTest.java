/*
 * Boots a host with the cache tools app, builds the sub-app from its configured descriptor with a
 * UI context that records notifications, and walks the Vaadin tree to find the option group and
 * the button. Each click applies the selected workspaces to the cache configuration. A non-empty
 * selection installs the site-aware filter and flush policy and excludes those workspaces from
 * flush-all. An empty selection removes the site-aware policy, a null value restores the plain
 * cache filter, and an unrelated filter class produces an error notification.
 */
package info.magnolia.module.advancedcache.ui.app;

import static org.junit.jupiter.api.Assertions.*;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.v7.ui.OptionGroup;

import info.magnolia.jcr.node2bean.Node2BeanProcessor;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.advancedcache.AdvancedCacheAppModule;
import info.magnolia.module.advancedcache.filter.SiteAwareCacheFilter;
import info.magnolia.module.cache.filter.CacheFilter;
import info.magnolia.test.TestHost;
import info.magnolia.ui.api.app.SubAppDescriptor;
import info.magnolia.ui.api.app.registry.ConfiguredSubAppDescriptor;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.api.overlay.ConfirmationCallback;
import info.magnolia.ui.framework.app.BaseSubApp;
import info.magnolia.ui.framework.app.SubAppContextImpl;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jcr.Session;

import org.junit.jupiter.api.Test;

/**
 * The cache tools sub-app opened as the admin page opens it; its button sets up and switches off
 * site-aware caching. Also the licence status.
 */
public class AdvancedCacheToolsTest {

    /**
     * The default page cache's flush policies; flushSiteAware and flushAll are the children
     * checked below.
     */
    private static final String POLICIES = "/modules/cache/config/contentCaching/defaultPageCache/flushPolicy/policies/";
    /**
     * One entry per click, in order, each made of the message type and then the title, so indexes
     * 0 to 3 match the four clicks.
     */
    private final List<String> notes = new ArrayList<>();
    private OptionGroup field;
    private Button button;

    @Test
    public void setUpAndSwitchOff() throws Exception {
        try (TestHost host = TestHost.boot()) {
            host.install("advanced-cache-app");
            Session config = host.session("config");
            // Seeds a site-aware policy that already observes website, which the form must show as
            // selected when it opens.
            NodeUtil.createPath(config.getRootNode(), POLICIES + "flushSiteAware/workspaces", "mgnl:contentNode").setProperty("website", "website");
            config.save();
            open(config);
            assertEquals(Set.of("website"), field.getValue());

            // Adding resources: the click must switch the filter class, turn on separate site
            // caches, and add resources to both workspace lists.
            field.setValue(Set.of("website", "resources"));
            button.click();
            assertEquals(SiteAwareCacheFilter.class.getName(), config.getProperty("/server/filters/cache/class").getString());
            assertTrue(config.getProperty("/modules/advanced-cache/config/createSeparateCachesForEachSite").getBoolean());
            assertTrue(config.propertyExists(POLICIES + "flushSiteAware/workspaces/resources"));
            assertTrue(config.propertyExists(POLICIES + "flushAll/excludedWorkspaces/resources"));
            assertTrue(config.propertyExists(POLICIES + "flushAll/excludedWorkspaces/website"));
            assertTrue(notes.get(0).startsWith("INFO"), notes.toString());

            // An empty set removes the site-aware policy and takes website off the flush-all
            // exclusions; the note shows the empty set as [].
            field.setValue(Set.of());
            button.click();
            assertFalse(config.nodeExists(POLICIES + "flushSiteAware"));
            assertFalse(config.propertyExists(POLICIES + "flushAll/excludedWorkspaces/website"));
            assertTrue(notes.get(1).contains("[]"), notes.toString());

            // Setting the data source to null, unlike an empty set, switches site-aware caching
            // off: the plain filter returns and separate caches are disabled.
            field.getPropertyDataSource().setValue(null);
            button.click();
            assertEquals(CacheFilter.class.getName(), config.getProperty("/server/filters/cache/class").getString());
            assertFalse(config.getProperty("/modules/advanced-cache/config/createSeparateCachesForEachSite").getBoolean());

            // With an unrelated filter class in place, the next click must give an ERROR note
            // naming the site-aware filter and must not write the site-aware policy.
            config.getNode("/server/filters/cache").setProperty("class", String.class.getName());
            config.save();
            field.setValue(Set.of("website"));
            button.click();
            assertTrue(notes.get(3).startsWith("ERROR") && notes.get(3).contains(SiteAwareCacheFilter.class.getName()), notes.toString());
            assertFalse(config.nodeExists(POLICIES + "flushSiteAware"));
            assertEquals(2, new AdvancedCacheAppModule().checkLicense(null).getStatus());
        }
    }

    /**
     * The descriptor is mapped from the main sub-app node; start() builds the view that find()
     * then searches.
     */
    private void open(Session config) throws Exception {
        Object descriptor = Node2BeanProcessor.toBean(config.getNode("/modules/advanced-cache-app/apps/advancedCacheTools/subApps/main"), ConfiguredSubAppDescriptor.class);
        UiContext ui = new UiContext() {
            @Override
            public void openNotification(MessageStyleTypeEnum type, boolean doesTimeout, String title) {
                notes.add(type + " " + title);
            }

            @Override
            public void openConfirmation(MessageStyleTypeEnum type, String title, String body, String confirm, String cancel, boolean cancelIsDefault, ConfirmationCallback callback) {
            }
        };
        find(((BaseSubApp<?>) new SubAppContextImpl((SubAppDescriptor) descriptor, ui).start()).getView().asVaadinComponent());
    }

    /**
     * Depth-first walk that overwrites the fields, so when several option groups or buttons exist
     * the last one visited is kept.
     */
    private void find(Component component) {
        if (component instanceof OptionGroup) {
            field = (OptionGroup) component;
        } else if (component instanceof Button) {
            button = (Button) component;
        } else if (component instanceof HasComponents) {
            ((HasComponents) component).forEach(this::find);
        }
    }
}
