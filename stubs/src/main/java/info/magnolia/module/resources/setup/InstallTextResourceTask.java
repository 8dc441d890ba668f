/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.resources.setup;

import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractRepositoryTask;
import info.magnolia.module.delta.TaskExecutionException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.io.IOUtils;

/**
 * Installs a text resource (script, style) into the resources workspace at path: the text is read
 * from the class path at /mgnl-resources + path; the node keeps its type (mgnl:template), encoding
 * and, when given, its model class.
 */
public class InstallTextResourceTask extends AbstractRepositoryTask {

    private final String path;
    private final String type;
    private final String encoding;
    private final String modelClass;

    public InstallTextResourceTask(String path, String type, String encoding, String contentType, String extension, String templateScript,
            String modelClass, boolean bypass, boolean overwrite) {
        super("Install resource", "Installs " + path + " into resources");
        this.path = path;
        this.type = type;
        this.encoding = encoding;
        this.modelClass = modelClass;
    }

    @Override
    protected void doExecute(InstallContext ctx) throws RepositoryException, TaskExecutionException {
        String text;
        try (InputStream in = InstallTextResourceTask.class.getResourceAsStream("/mgnl-resources" + path)) {
            if (in == null) {
                throw new TaskExecutionException("Resource not found on the class path: /mgnl-resources" + path);
            }
            text = IOUtils.toString(in, Charset.forName(encoding));
        } catch (IOException e) {
            throw new TaskExecutionException("Could not read " + path, e);
        }
        Node node = NodeUtil.createPath(ctx.getJCRSession("resources").getRootNode(), path, "mgnl:content");
        node.setProperty("mgnl:template", type);
        node.setProperty("text", text);
        node.setProperty("encoding", encoding);
        if (modelClass != null) {
            node.setProperty("modelClass", modelClass);
        }
    }
}
