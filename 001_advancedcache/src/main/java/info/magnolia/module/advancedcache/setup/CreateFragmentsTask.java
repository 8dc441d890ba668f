/*
 * Install task that adds a "fragmentDefinition" child node in the config workspace under each
 * given template definition path. The node's class, mechanism, TTL, dynamic flag and cache key
 * generator class come from the constructor and the chained setters. Paths that do not exist are
 * skipped with a warning. Paths that already have a fragmentDefinition are also skipped with a
 * warning and left unchanged, so running the task again overwrites nothing.
 */
package info.magnolia.module.advancedcache.setup;

import info.magnolia.module.InstallContext;
import info.magnolia.module.advancedcache.rendering.DynamicFragmentDefinition;
import info.magnolia.module.cache.cachekey.DefaultCacheKeyGenerator;
import info.magnolia.module.delta.AbstractRepositoryTask;
import info.magnolia.module.delta.TaskExecutionException;

import java.util.Arrays;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This task searches for paths provided in the constructor and creates {@value NODE_FRAGMENT_DEFINITION} for it. Task will skip processing if the node with path before does not exist.
 */
public class CreateFragmentsTask extends AbstractRepositoryTask {

    private static final Logger log = LoggerFactory.getLogger(CreateFragmentsTask.class);
    public static final String NODE_FRAGMENT_DEFINITION = "fragmentDefinition";
    protected static final String PROPERTY_MECHANISM = "mechanism";
    protected static final String PROPERTY_TTL = "ttl";
    protected static final String PROPERTY_CLASS = "class";
    protected static final String PROPERTY_DYNAMIC = "dynamic";
    protected static final String PROPERTY_CACHE_KEY_GENERATOR_CLASS = "cacheKeyGeneratorClass";

    /**
     * The list may be empty, and then doExecute does nothing.
     */
    private final String[] pathsToTemplates;
    private String mechanism = null;
    private String fragmentDefinitionClass = DynamicFragmentDefinition.class.getName();
    /**
     * Unless changed by the setters, each node gets TTL 0, dynamic true and the
     * DynamicFragmentDefinition class.
     */
    private int ttl = 0;
    private boolean dynamic = true;
    /**
     * Stays null unless setCacheKeyGeneratorClass is called.
     */
    private String cacheKeyGeneratorClass = null;

    /**
     * The mechanism is written as each node's "mechanism" property. FragmentInjectionListener
     * matches it against listener names, and a null one matches any listener.
     */
    public CreateFragmentsTask(String mechanism, String... pathsToTemplates) {
        super("Mark definitions as fragments.", "Mark '" + Arrays.asList(pathsToTemplates) + "' as fragments.");
        this.pathsToTemplates = pathsToTemplates;
        this.mechanism = mechanism;
    }

    /**
     * Each setter returns this for chaining and must be called before the task runs, since
     * doExecute reads the fields then.
     */
    public CreateFragmentsTask setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
        return this;
    }

    public CreateFragmentsTask setTtl(int ttl) {
        this.ttl = ttl;
        return this;
    }

    /**
     * Only the class name is stored, and it is written as a string property.
     */
    public CreateFragmentsTask setFragmentDefinitionClass(Class<? extends DynamicFragmentDefinition> fragmentDefinitionClass) {
        this.fragmentDefinitionClass = fragmentDefinitionClass.getName();
        return this;
    }

    public CreateFragmentsTask setCacheKeyGeneratorClass(Class<? extends DefaultCacheKeyGenerator> cacheKeyGeneratorClass) {
        this.cacheKeyGeneratorClass = cacheKeyGeneratorClass.getName();
        return this;
    }

    @Override
    protected void doExecute(InstallContext installContext) throws RepositoryException, TaskExecutionException {
        Session session = installContext.getJCRSession("config");

        for (String path : pathsToTemplates) {
            if (!session.nodeExists(path)) {
                installContext.warn("Cannot create dynamic fragment. '" + path + "' doesn't exist.");
                continue;
            }
            Node node = session.getNode(path);

            if (node.hasNode(NODE_FRAGMENT_DEFINITION)) {
                installContext.warn("Skipping: fragmentDefinition is already defined for :" + node);
                continue;
            }

            // The node is created as mgnl:contentNode; the session is not saved here.
            Node fragmentDefinition = node.addNode(NODE_FRAGMENT_DEFINITION, "mgnl:contentNode");
            fragmentDefinition.setProperty(PROPERTY_CLASS, fragmentDefinitionClass);
            fragmentDefinition.setProperty(PROPERTY_MECHANISM, mechanism);
            fragmentDefinition.setProperty(PROPERTY_TTL, ttl);
            fragmentDefinition.setProperty(PROPERTY_DYNAMIC, dynamic);
            // When no generator class was set this is null, and under JCR setting a property to
            // null leaves no such property; a null mechanism is handled the same way.
            fragmentDefinition.setProperty(PROPERTY_CACHE_KEY_GENERATOR_CLASS, cacheKeyGeneratorClass);
        }

    }

}
