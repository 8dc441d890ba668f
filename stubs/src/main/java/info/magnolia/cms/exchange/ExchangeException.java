/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.exchange;

/**
 * Failure of an activation exchange.
 */
public class ExchangeException extends Exception {

    public ExchangeException(String message) {
        super(message);
    }

    public ExchangeException(String message, Throwable cause) {
        super(message, cause);
    }
}
