/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.tools;

/**
 * Thrown when a launcher cannot turn its command line into a configuration.
 */
public class ParseArgumentsException extends Exception {

    public ParseArgumentsException(String message, Throwable cause) {
        super(message, cause);
    }
}
