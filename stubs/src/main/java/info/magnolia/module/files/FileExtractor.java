/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.files;

import java.io.IOException;

/**
 * Extracts module resources to the file system.
 */
public interface FileExtractor {

    void extractFiles(Transformer transformer) throws IOException;

    /**
     * Maps a resource path (starting with "/") to the absolute file path to write it to, or null to skip it.
     */
    interface Transformer {
        String accept(String resourcePath);
    }
}
