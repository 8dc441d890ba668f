package info.magnolia.module.cmis.setup;

import info.magnolia.cms.core.HierarchyManager;
import info.magnolia.cms.core.Path;
import info.magnolia.module.InstallContext;
import info.magnolia.module.delta.AbstractTask;
import info.magnolia.module.delta.TaskExecutionException;
import info.magnolia.module.files.FileExtractionLogger;
import info.magnolia.module.files.FileExtractor;
import info.magnolia.module.files.MD5CheckingFileExtractor;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Extracts the module resources found under the given base path into the web application's file system.
 */
public class ExtractOverlayFilesTask extends AbstractTask{
    private final String basePath;

    /**
     * @param basePath resource path prefix of the files to extract
     */
    public ExtractOverlayFilesTask(String taskName, String taskDescription, String basePath) {
        super(taskName, taskDescription);
        // Normalising to a trailing slash means stripping leaves a relative path and a sibling
        // such as "overlay-filesX" never matches. For example, "/a/overlay-files" becomes
        // "/a/overlay-files/".
        this.basePath = basePath.endsWith("/")?basePath: basePath+"/";
    }

    public void execute(InstallContext ctx) throws TaskExecutionException {
        final HierarchyManager hm = ctx.getConfigHierarchyManager();

        final MD5CheckingFileExtractor extractor = new MD5CheckingFileExtractor(new InstallContextLogger(ctx), hm);
        try {
            // Every module resource passes through the transformer, and resources it maps to null
            // are skipped.
            extractor.extractFiles(new OverlayFilesTransformer());
        } catch (IOException e) {
            // Any IOException aborts the task with the module named in the message.
            throw new TaskExecutionException("Could not overlay files for module " + ctx.getCurrentModuleDefinition() + ": " + e.getMessage(), e);
        }

    }

    /**
     * An id -> path transformer that only extracts the files under certain path.
     */
    private class OverlayFilesTransformer implements FileExtractor.Transformer{
        /**
         * Strips basePath from the resource path and resolves the rest against the file system root of the web application.
         * @return null unless path points to a file under basePath
         */
        public String accept(String resourcePath){
            if(resourcePath.startsWith(basePath)){
                // For example, "/info/magnolia/module/cmis/overlay-files/WEB-INF/x.xml" becomes
                // "WEB-INF/x.xml", resolved under the web application root.
                return Path.getAbsoluteFileSystemPath(StringUtils.removeStart(resourcePath, basePath));
            }
            return null;
        }
    }

    private static class InstallContextLogger implements FileExtractionLogger{
        private final InstallContext ctx;

        public InstallContextLogger(InstallContext ctx) {
            this.ctx = ctx;
        }

        public void error(String message) {
            // Extraction errors are reported as install warnings and do not fail the task.
            ctx.warn(message);
        }
    }
}
