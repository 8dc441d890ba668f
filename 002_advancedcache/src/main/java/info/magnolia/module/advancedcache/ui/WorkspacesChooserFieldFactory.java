/*
 * Builds the option group used to pick the workspaces that get site-aware cache flushing. The
 * offered options are the repository's registered workspaces minus a configurable exclusion list.
 * The preselected value is read once, in the constructor, from the flush policy node the presenter
 * writes under the config workspace, and createDefaultValue hands it to the field as a set.
 */
package info.magnolia.module.advancedcache.ui;

import static info.magnolia.module.advancedcache.ui.app.AdvancedCacheToolsPresenter.FLUSH_SITE_AWARE_POLICY_CONFIG_PATH;
import static info.magnolia.module.advancedcache.ui.app.AdvancedCacheToolsPresenter.NODE_EXCLUDED_WORKSPACES;
import static info.magnolia.module.advancedcache.ui.app.AdvancedCacheToolsPresenter.NODE_WORKSPACES;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;

import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.iterator.FilteringPropertyIterator;
import info.magnolia.jcr.predicate.JCRMgnlPropertyHidingPredicate;
import info.magnolia.objectfactory.ComponentProvider;
import info.magnolia.repository.RepositoryConstants;
import info.magnolia.repository.RepositoryManager;
import info.magnolia.ui.form.field.definition.OptionGroupFieldDefinition;
import info.magnolia.ui.form.field.definition.SelectFieldOptionDefinition;
import info.magnolia.ui.form.field.factory.OptionGroupFieldFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configurable field providing a list of all workspaces available in the repository.
 */
public class WorkspacesChooserFieldFactory extends OptionGroupFieldFactory<WorkspacesChooserFieldFactory.Definition> {

    /**
     * Field definition whose excludedWorkspaces list is filtered out of the offered options only;
     * it plays no part in the preselection.
     */
    public static class Definition extends OptionGroupFieldDefinition {
        /**
         * Fixed-size list from Arrays.asList, so callers replace it through the setter rather than
         * adding to it.
         */
        private List<String> excludedWorkspaces = Arrays.asList(
                "mgnlVersion",
                "config",
                "usergroups",
                "userroles",
                "users",
                "advancedCache",
                "default",
                "dms",
                "profiles",
                "messages",
                "tasks",
                "mgnlSystem",
                "imaging",
                "workflow",
                "personas"
        );

        public List<String> getExcludedWorkspaces() {
            return excludedWorkspaces;
        }

        public void setExcludedWorkspaces(List<String> excludedWorkspaces) {
            this.excludedWorkspaces = excludedWorkspaces;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(WorkspacesChooserFieldFactory.class);

    private final RepositoryManager repositoryManager;

    /**
     * Filled by selectAlreadyConfiguredWorkspaces and copied by createDefaultValue; stays empty
     * when no site-aware policy is configured or reading it fails.
     */
    private Collection<String> alreadyConfiguredWorkspaces = new ArrayList<>();

    @Inject
    public WorkspacesChooserFieldFactory(Definition definition, Item relatedFieldItem, ComponentProvider componentProvider, RepositoryManager repositoryManager) {
        super(definition, relatedFieldItem, componentProvider);
        this.repositoryManager = repositoryManager;

        // Runs in the constructor so the collection is filled by the time the framework asks
        // createDefaultValue for the field's initial value.
        selectAlreadyConfiguredWorkspaces();
    }


    /*
     * Preselects the workspaces already handled by the site-aware flush policy: either the listed workspaces,
     * or all registered workspaces minus the excluded ones.
     */
    private void selectAlreadyConfiguredWorkspaces() {
        try {
            Session session = MgnlContext.getJCRSession(RepositoryConstants.CONFIG);
            // Without the site-aware policy node nothing is preselected.
            if (session.nodeExists(FLUSH_SITE_AWARE_POLICY_CONFIG_PATH)) {
                Node flushSiteAware = session.getNode(FLUSH_SITE_AWARE_POLICY_CONFIG_PATH);
                // An explicit workspaces list takes precedence; the excludedWorkspaces node is
                // only consulted when the policy has no workspaces node.
                if (flushSiteAware.hasNode(NODE_WORKSPACES)) {
                    FilteringPropertyIterator workspaces = new FilteringPropertyIterator(flushSiteAware.getNode(NODE_WORKSPACES).getProperties(), new JCRMgnlPropertyHidingPredicate());
                    while (workspaces.hasNext()) {
                        // The presenter stores each workspace as a property whose value is the
                        // workspace name, so the value, not the property name, is collected.
                        alreadyConfiguredWorkspaces.add(workspaces.nextProperty().getString());
                    }

                } else if (flushSiteAware.hasNode(NODE_EXCLUDED_WORKSPACES)) {
                    // The predicate hides system properties of the node so only the listed
                    // workspace entries are iterated.
                    FilteringPropertyIterator excludedWorkspaces = new FilteringPropertyIterator(flushSiteAware.getNode(NODE_EXCLUDED_WORKSPACES).getProperties(), new JCRMgnlPropertyHidingPredicate());
                    // A fresh mutable copy is needed because entries are removed from it; e.g.
                    // registered [website, dam, config] with an excluded entry "config" leaves
                    // [website, dam].
                    alreadyConfiguredWorkspaces = new ArrayList<>(repositoryManager.getWorkspaceNames());
                    while (excludedWorkspaces.hasNext()) {
                        alreadyConfiguredWorkspaces.remove(excludedWorkspaces.nextProperty().getString());
                    }
                }

            }


        } catch (RepositoryException e) {
            // The error is only logged; the field is still built, with whatever was collected
            // before the failure preselected.
            log.error("Cannot preselect already configured workspaces.", e);
        }
    }

    @Override
    public List<SelectFieldOptionDefinition> getSelectFieldOptionDefinition() {
        final List<SelectFieldOptionDefinition> result = new ArrayList<>();
        // Each registered workspace not in the definition's exclusion list becomes one option
        // whose label, value and name are all the workspace name; e.g. "website" becomes an
        // option, "config" is skipped under the default list.
        for (String workspaceName : repositoryManager.getWorkspaceNames()) {
            if (definition.getExcludedWorkspaces().contains(workspaceName)) {
                continue;
            }
            SelectFieldOptionDefinition selectFieldOptionDefinition = new SelectFieldOptionDefinition();
            selectFieldOptionDefinition.setLabel(workspaceName);
            selectFieldOptionDefinition.setValue(workspaceName);
            selectFieldOptionDefinition.setName(workspaceName);
            result.add(selectFieldOptionDefinition);
        }
        return result;
    }

    @Override
    protected Object createDefaultValue(Property dataSource) {
        // A new HashSet each time, matching the view, which reads the field value back as a
        // Set<String>; duplicate names collapse.
        return new HashSet<>(alreadyConfiguredWorkspaces);
    }

}
