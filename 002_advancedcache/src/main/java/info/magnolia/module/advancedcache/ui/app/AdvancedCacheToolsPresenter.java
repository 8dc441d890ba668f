/*
 * Drives the advanced cache tools screen: start builds the one form from the sub-app descriptor,
 * hands it to the view and registers itself as the view's listener. When the view submits the
 * chosen workspaces, setupSiteAwareCache rewrites the config workspace in one session. It switches
 * the cache filter class and the separate-caches flag, then moves each workspace between the
 * flushAll policy and a flushSiteAware policy that it creates on demand. Changes are saved only
 * when every step succeeds, and the user is told the outcome through a notification.
 */
package info.magnolia.module.advancedcache.ui.app;

import com.vaadin.v7.data.util.PropertysetItem;

import info.magnolia.context.MgnlContext;
import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.jcr.util.NodeTypes;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.advancedcache.SiteAwareFlushAllListeningPolicy;
import info.magnolia.module.advancedcache.filter.SiteAwareCacheFilter;
import info.magnolia.module.cache.filter.CacheFilter;
import info.magnolia.objectfactory.ComponentProvider;
import info.magnolia.repository.RepositoryConstants;
import info.magnolia.repository.RepositoryManager;
import info.magnolia.ui.api.app.SubAppContext;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.dialog.formdialog.FormBuilder;
import info.magnolia.ui.form.definition.FormDefinition;
import info.magnolia.ui.vaadin.form.FormViewReduced;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.inject.Inject;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedCacheToolsPresenter implements AdvancedCacheToolsView.Listener {

    /**
     * Shared with the workspace chooser field, which reads the same node to preselect workspaces;
     * it must stay the flushSiteAware child of the policies node used in setupSiteAwareCache.
     */
    public static final String FLUSH_SITE_AWARE_POLICY_CONFIG_PATH = "/modules/cache/config/contentCaching/defaultPageCache/flushPolicy/policies/flushSiteAware";
    public static final String NODE_WORKSPACES = "workspaces";
    public static final String NODE_EXCLUDED_WORKSPACES = "excludedWorkspaces";
    public static final String NODE_FLUSH_SITE_AWARE = "flushSiteAware";
    public static final String NODE_FLUSH_ALL = "flushAll";
    public static final String PROPERTY_CLASS = "class";

    private static final Logger log = LoggerFactory.getLogger(AdvancedCacheToolsPresenter.class);

    private final AdvancedCacheToolsView view;

    private final ComponentProvider componentProvider;

    private final UiContext uiContext;

    private final SimpleTranslator i18n;

    private final AdvancedCacheToolsSubAppDescriptor advancedCacheToolsSubApp;

    private final FormBuilder formBuilder;

    private final RepositoryManager repositoryManager;

    @Inject
    public AdvancedCacheToolsPresenter(AdvancedCacheToolsView view, FormBuilder formBuilder, ComponentProvider componentProvider, SubAppContext subAppContext, UiContext uiContext, SimpleTranslator i18n, RepositoryManager repositoryManager) {
        this.view = view;
        this.formBuilder = formBuilder;
        this.componentProvider = componentProvider;
        this.uiContext = uiContext;
        this.i18n = i18n;
        this.repositoryManager = repositoryManager;
        // The cast assumes the sub-app is configured with an AdvancedCacheToolsSubAppDescriptor;
        // any other descriptor type fails here with a ClassCastException.
        this.advancedCacheToolsSubApp = (AdvancedCacheToolsSubAppDescriptor) subAppContext.getSubAppDescriptor();
    }

    public AdvancedCacheToolsView start() {
        //The form view (here, we support only one)
        Map<String, FormViewReduced> formViews = new HashMap<>();
        FormDefinition formDefinition = this.advancedCacheToolsSubApp.getFormDefinitions().get(AdvancedCacheToolsView.SITE_AWARE_CACHE_FORMVIEW);
        final FormViewReduced formViewReduced = this.componentProvider.getComponent(FormViewReduced.class);
        // The form is bound to an empty item, so the fields' own default values (such as the
        // preselected workspaces) fill it.
        formBuilder.buildReducedForm(formDefinition, formViewReduced, new PropertysetItem(), null);
        formViews.put(AdvancedCacheToolsView.SITE_AWARE_CACHE_FORMVIEW, formViewReduced);
        // Form views must be set before build, because build looks up the site-aware form by key
        // and adds its component to the layout.
        view.setFormViewsReduced(formViews);
        view.build();
        // The listener is only needed when the button is clicked, so registering it after build is
        // enough.
        view.setListener(this);
        return view;
    }

    @Override
    public void setupSiteAwareCache(final Collection<String> siteAwareWorkspaces) {
        try {
            final Session session = MgnlContext.getJCRSession(RepositoryConstants.CONFIG);

            final Node advancedCacheConfig = session.getNode("/modules/advanced-cache/config");
            // A missing config node or filter property raises a RepositoryException, and an
            // unloadable class name a ClassNotFoundException; both land in the catch below.
            final Property filter = session.getProperty("/server/filters/cache/class");
            final Class<?> clazz = Class.forName(filter.getString());

            final Collection<String> finalSiteAwareWorkspaces;
            if (siteAwareWorkspaces == null) {
                finalSiteAwareWorkspaces = Collections.emptySet();
                // Only the exact site-aware filter is swapped back; any other filter class is left
                // as configured.
                if (SiteAwareCacheFilter.class.equals(clazz)) {
                    filter.setValue(CacheFilter.class.getName());
                }
                advancedCacheConfig.setProperty("createSeparateCachesForEachSite", false);
            } else {
                finalSiteAwareWorkspaces = siteAwareWorkspaces;
                // Only the stock CacheFilter is swapped; subclasses of SiteAwareCacheFilter are
                // accepted unchanged, and any other class aborts with an error before the flag is
                // set or anything is saved.
                if (CacheFilter.class.equals(clazz)) {
                    filter.setValue(SiteAwareCacheFilter.class.getName());
                } else if (!SiteAwareCacheFilter.class.isAssignableFrom(clazz)) {
                    uiContext.openNotification(MessageStyleTypeEnum.ERROR, true, i18n.translate("advancedCacheTools.app.main.siteAwareCache.cacheFilter.error", clazz, SiteAwareCacheFilter.class.getName()));
                    return;
                }
                advancedCacheConfig.setProperty("createSeparateCachesForEachSite", true);
            }

            // Same policies node as the parent of FLUSH_SITE_AWARE_POLICY_CONFIG_PATH; a missing
            // flushAll child throws and is reported through the catch.
            final Node flushPolicies = session.getRootNode().getNode("modules/cache/config/contentCaching/defaultPageCache/flushPolicy/policies");

            final Node flushAllPolicy = flushPolicies.getNode(NODE_FLUSH_ALL);
            // The flushAll policy may track workspaces either as an exclusion list or as an
            // inclusion list; either node may be absent, hence the nulls checked below.
            final Node flushAllPolicyExcludedWorkspaces = flushAllPolicy.hasNode(NODE_EXCLUDED_WORKSPACES) ? flushAllPolicy.getNode(NODE_EXCLUDED_WORKSPACES) : null;
            final Node flushAllPolicyWorkspaces = flushAllPolicy.hasNode(NODE_WORKSPACES) ? flushAllPolicy.getNode(NODE_WORKSPACES) : null;

            // createPath reuses the existing node or creates it as a content node, so repeated
            // runs update the same policy.
            final Node siteAwarePolicy = NodeUtil.createPath(flushPolicies, NODE_FLUSH_SITE_AWARE, NodeTypes.ContentNode.NAME);
            // An existing class value is kept, so a custom policy configured there survives.
            if (!siteAwarePolicy.hasProperty(PROPERTY_CLASS)) {
                siteAwarePolicy.setProperty(PROPERTY_CLASS, SiteAwareFlushAllListeningPolicy.class.getName());
            }
            final Node siteAwarePolicyWorkspaces = NodeUtil.createPath(siteAwarePolicy, NODE_WORKSPACES, NodeTypes.ContentNode.NAME);

            final Collection<String> unregisteredWorkspaces = new HashSet<>();
            for (String workspace : repositoryManager.getWorkspaceNames()) {
                // A chosen workspace is taken away from flushAll (added to its exclusions or
                // removed from its inclusions) and recorded under the site-aware policy. E.g.
                // choosing {website} with a flushAll exclusion list adds website there and to the
                // site-aware list.
                if (finalSiteAwareWorkspaces.contains(workspace)) {
                    if (flushAllPolicyExcludedWorkspaces != null && !flushAllPolicyExcludedWorkspaces.hasProperty(workspace)) {
                        flushAllPolicyExcludedWorkspaces.setProperty(workspace, workspace);
                    } else if (flushAllPolicyWorkspaces != null && flushAllPolicyWorkspaces.hasProperty(workspace)) {
                        flushAllPolicyWorkspaces.getProperty(workspace).remove();
                    }
                    siteAwarePolicyWorkspaces.setProperty(workspace, workspace);
                } else if (siteAwarePolicyWorkspaces.hasProperty(workspace)) {
                    siteAwarePolicyWorkspaces.getProperty(workspace).remove();
                    if (flushAllPolicyExcludedWorkspaces != null && flushAllPolicyExcludedWorkspaces.hasProperty(workspace)) {
                        flushAllPolicyExcludedWorkspaces.getProperty(workspace).remove();
                    } else if (flushAllPolicyWorkspaces != null && !flushAllPolicyWorkspaces.hasProperty(workspace)) {
                        flushAllPolicyWorkspaces.setProperty(workspace, workspace);
                    }
                    unregisteredWorkspaces.add(workspace);
                }
            }

            // With no site-aware workspaces the whole policy node is dropped, including any class
            // value it held.
            if (finalSiteAwareWorkspaces.isEmpty()) {
                siteAwarePolicy.remove();
            }

            // A single save commits the filter, flag and policy changes together; it is skipped on
            // the early return and on any exception.
            session.save();
            uiContext.openNotification(MessageStyleTypeEnum.INFO, true, i18n.translate("advancedCacheTools.app.main.siteAwareCache.success", finalSiteAwareWorkspaces, unregisteredWorkspaces));
        } catch (RepositoryException | ClassNotFoundException e) {
            // The error is both logged and shown to the user; the session is not saved on this
            // path.
            log.error(i18n.translate("advancedCacheTools.app.main.siteAwareCache.error", e.getMessage()), e);
            uiContext.openNotification(MessageStyleTypeEnum.ERROR, true, i18n.translate("advancedCacheTools.app.main.siteAwareCache.error", e));
        }
    }

}
