/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.files;

/**
 * Receives the problems met while extracting files.
 */
public interface FileExtractionLogger {

    void error(String message);
}
