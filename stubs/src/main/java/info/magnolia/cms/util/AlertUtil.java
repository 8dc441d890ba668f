/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.cms.util;

import info.magnolia.context.MgnlContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alerts for the user: kept as the attribute {@value #MESSAGE_ATTRIBUTE} of the current context
 * (and logged).
 */
public final class AlertUtil {

    public static final String MESSAGE_ATTRIBUTE = "msg";

    private static final Logger log = LoggerFactory.getLogger(AlertUtil.class);

    private AlertUtil() {
    }

    public static void setMessage(String msg) {
        log.warn("Alert: {}", msg);
        MgnlContext.setAttribute(MESSAGE_ATTRIBUTE, msg);
    }

    public static void setMessage(String msg, Throwable e) {
        setMessage(msg + ": " + e.getMessage());
    }
}
