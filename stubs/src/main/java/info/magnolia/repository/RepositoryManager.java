/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.repository;

import info.magnolia.init.MagnoliaConfigurationProperties;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.api.JackrabbitWorkspace;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

/**
 * The host's repository: Jackrabbit in HOME/repositories/magnolia configured by HOME/repository.xml
 * (written at first boot), with the host's node types and workspaces.
 */
public class RepositoryManager {

    /**
     * A fixed list in this stub, whereas Magnolia's RepositoryManager is an interface whose
     * workspace names come from its repository configuration rather than from a constant.
     */
    public static final List<String> WORKSPACES = Arrays.asList("config", "website", "resources", "mgnlSystem", "mgnlVersion",
            "dms", "users", "userroles", "usergroups", "data", "advancedCache");

    private final MagnoliaConfigurationProperties properties;
    private RepositoryImpl repository;

    public RepositoryManager(MagnoliaConfigurationProperties properties) {
        this.properties = properties;
    }

    /**
     * Starts the repository; creates its configuration, node types and workspaces when missing.
     */
    public void init() throws Exception {
        File config = new File(properties.getProperty("magnolia.home"), properties.getProperty("magnolia.repositories.jackrabbit.config"));
        if (!config.exists()) {
            try (InputStream in = RepositoryManager.class.getResourceAsStream("repository.xml")) {
                Files.copy(in, config.toPath());
            }
        }
        File home = new File(properties.getProperty("magnolia.repositories.home"), "magnolia");
        repository = RepositoryImpl.create(RepositoryConfig.create(config.getAbsolutePath(), home.getAbsolutePath()));
        Session session = login("default");
        try {
            if (!session.getWorkspace().getNodeTypeManager().hasNodeType("mgnl:content")) {
                try (InputStream in = RepositoryManager.class.getResourceAsStream("nodetypes.cnd")) {
                    CndImporter.registerNodeTypes(new InputStreamReader(in, StandardCharsets.UTF_8), session);
                }
            }
            List<String> existing = Arrays.asList(session.getWorkspace().getAccessibleWorkspaceNames());
            for (String ws : WORKSPACES) {
                if (!existing.contains(ws)) {
                    ((JackrabbitWorkspace) session.getWorkspace()).createWorkspace(ws);
                }
            }
        } finally {
            session.logout();
        }
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * A new session of the workspace, logged in with the host's credentials.
     */
    public Session login(String workspaceName) throws RepositoryException {
        return repository.login(new SimpleCredentials(properties.getProperty("magnolia.connection.jcr.userId"),
                properties.getProperty("magnolia.connection.jcr.password").toCharArray()), workspaceName);
    }

    public Collection<String> getWorkspaceNames() {
        return WORKSPACES;
    }

    public void shutdown() {
        if (repository != null) {
            repository.shutdown();
            repository = null;
        }
    }
}
