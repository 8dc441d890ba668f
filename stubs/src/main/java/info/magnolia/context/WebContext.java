/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.context;

import info.magnolia.cms.core.AggregationState;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The context of one request.
 */
public interface WebContext extends Context {

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    String getContextPath();

    AggregationState getAggregationState();
}
