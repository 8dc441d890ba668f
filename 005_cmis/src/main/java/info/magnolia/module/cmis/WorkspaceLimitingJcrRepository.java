package info.magnolia.module.cmis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.Session;

import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RepositoryInfoImpl;
import org.apache.chemistry.opencmis.jcr.JcrRepository;
import org.apache.chemistry.opencmis.jcr.JcrTypeManager;
import org.apache.chemistry.opencmis.jcr.PathManager;
import org.apache.chemistry.opencmis.jcr.type.JcrTypeHandlerManager;

/**
 * Limits the JCR repositories exposed through CMIS to a given set of workspaces.
 */
public class WorkspaceLimitingJcrRepository extends JcrRepository {

    // set of exposed workspaces
    private Set<String> exposedWorkspaces = new HashSet<String>();

    public WorkspaceLimitingJcrRepository(Repository repository, PathManager pathManager, JcrTypeManager typeManager,
            JcrTypeHandlerManager typeHandlerManager, String[] exposedWorkspaces) {
        super(repository, pathManager, typeManager, typeHandlerManager);
        // Duplicates collapse in the set. A null array throws NullPointerException here.
        this.exposedWorkspaces.addAll(Arrays.asList(exposedWorkspaces));
    }

    /**
     * Overridden to enforce the workspace restrictions of this repository. If workspaceName is null, returns a
     * session on the first workspace of this repository.
     * @param credentials passed through to super.login(Credentials, String).
     * @param workspaceName must be an exposed workspace.
     */
    @Override
    public Session login(Credentials credentials, String workspaceName) {
        if (workspaceName == null) {
            // The default is whichever name the HashSet yields first, not the first one given to
            // the constructor. With no exposed workspaces this throws NoSuchElementException.
            workspaceName = exposedWorkspaces.iterator().next();
        } else if (!isExposed(workspaceName)) {
            // we treat this case as a plain "not found" error
            throw new CmisObjectNotFoundException(workspaceName);
        }

        // Reached only with an exposed or defaulted workspace name.
        return super.login(credentials, workspaceName);
    }

    /**
     * Returns repository infos only for the exposed workspaces of this implementation.
     * @param session unused.
     */
    public List<RepositoryInfo> getRepositoryInfos(Session session) {
        ArrayList<RepositoryInfo> infos = new ArrayList<RepositoryInfo>();
        // Yields one info per exposed workspace, with the workspace name as repository id. The
        // order follows the HashSet, not the constructor argument.
        for(String wspName: exposedWorkspaces){
            infos.add(compileRepositoryInfo(wspName));
        }
        return infos;
    }

    @Override
    protected RepositoryInfo compileRepositoryInfo(String repositoryId) {
        // The cast relies on the superclass returning a RepositoryInfoImpl. The name is
        // overwritten, so every workspace reports the same name.
        RepositoryInfo repositoryInfo = super.compileRepositoryInfo(repositoryId);
        ((RepositoryInfoImpl) repositoryInfo).setName("Magnolia");
        return repositoryInfo;
    }

    private boolean isExposed(String workspaceName) {
        return exposedWorkspaces.contains(workspaceName);
    }
}
