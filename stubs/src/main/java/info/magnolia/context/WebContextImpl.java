/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.context;

import info.magnolia.cms.core.AggregationState;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web context of one request: local scope = request attributes, session scope = HTTP session,
 * application scope = the system context.
 */
public class WebContextImpl extends SimpleContext implements WebContext {

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final AggregationState aggregationState = new AggregationState();

    public WebContextImpl(HttpServletRequest request, HttpServletResponse response, String userName) {
        super(userName);
        this.request = request;
        this.response = response;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    @Override
    public String getContextPath() {
        return request.getContextPath();
    }

    @Override
    public AggregationState getAggregationState() {
        return aggregationState;
    }

    @Override
    public Object getAttribute(String name) {
        Object value = getAttribute(name, LOCAL_SCOPE);
        if (value == null) {
            value = getAttribute(name, SESSION_SCOPE);
        }
        return value != null ? value : getAttribute(name, APPLICATION_SCOPE);
    }

    @Override
    public Object getAttribute(String name, int scope) {
        switch (scope) {
        case LOCAL_SCOPE:
            return request.getAttribute(name);
        case SESSION_SCOPE:
            return request.getSession(false) == null ? null : request.getSession().getAttribute(name);
        default:
            return MgnlContext.getSystemContext().getAttribute(name);
        }
    }

    @Override
    public void setAttribute(String name, Object value, int scope) {
        switch (scope) {
        case LOCAL_SCOPE:
            request.setAttribute(name, value);
            break;
        case SESSION_SCOPE:
            request.getSession().setAttribute(name, value);
            break;
        default:
            MgnlContext.getSystemContext().setAttribute(name, value, scope);
        }
    }

    @Override
    public void removeAttribute(String name, int scope) {
        setAttribute(name, null, scope);
    }
}
