package info.magnolia.module.cmis;

import info.magnolia.context.MgnlContext;

import java.util.Map;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.jcr.JcrServiceFactory;

/**
 * CMIS service factory over the repository of the running server, exposing the workspaces in
 * {@link #EXPOSED_WORKSPACES} only.
 */
public class MagnoliaServiceFactory extends JcrServiceFactory {

    public static final String[] EXPOSED_WORKSPACES = {"website", "dms"};

    @Override
    public void init(Map<String, String> parameters) {
        super.init(parameters);
        jcrRepository = new WorkspaceLimitingJcrRepository(jcrRepository.getRepository(), jcrRepository.getPathManager(),
                typeManager, jcrRepository.getTypeHandlerManager(), EXPOSED_WORKSPACES);
    }

    /**
     * The repository that the server's own sessions belong to.
     */
    @Override
    protected Repository acquireJcrRepository(Map<String, String> jcrConfig) {
        try {
            return MgnlContext.getJCRSession("config").getRepository();
        } catch (RepositoryException e) {
            throw new CmisConnectionException(e.getMessage(), e);
        }
    }
}
