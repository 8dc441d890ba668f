/*
 * Builds an outgoing URLConnection from a base address, query parameters and cookies, optionally
 * mirroring an incoming servlet request by adding its parameters and headers and carrying over a
 * session id that was encoded in its URI. The chained setters fill the shared maps and fields, and
 * openConnection then reads them to assemble the URL and request properties, so the configuration
 * must be complete before it is called. The static readAndWriteStream helper then consumes the
 * response, either copying it into a Writer or discarding it.
 */
package info.magnolia.module.advancedcache.util;

import com.google.common.base.Joiner;

import info.magnolia.cms.beans.config.MIMEMapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLConnectionBuilder {
    private static final Logger log = LoggerFactory.getLogger(URLConnectionBuilder.class);
    /**
     * Values may be a String or a String[]; openConnection silently skips any other type.
     * Insertion order is kept, so parameters appear in the query string in the order they were
     * added.
     */
    private Map<String, Object> params = new LinkedHashMap<String, Object>();
    private Map<String, String> cookies = new LinkedHashMap<String, String>();
    /**
     * Matched case-insensitively against incoming header names.
     */
    private Collection<String> ignoredRequestHeaders = new ArrayList<String>();
    private String address;
    private String sessionIdParameterName = "JSESSIONID";
    private boolean passSessionId = true;
    
    private HttpServletRequest request = null;

    public URLConnectionBuilder(String url) {
        this.address = url;
    }

    public URLConnection openConnection() throws IOException {

        if (request != null) {
            // Servlet parameter maps hold String[] values, and a request parameter replaces an
            // explicit one with the same key.
            params.putAll(request.getParameterMap());
        }
        // Every pair is followed by "&". For example, {a:"1", b:["x","y"]} yields "?a=1&b=x&b=y&"
        // before trimming.
        StringBuilder queryString = new StringBuilder("?");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                queryString.append(encode(entry.getKey())).append("=").append(encode((String) value)).append("&");
            } else if (value instanceof String[]) {
                for (String stringValue : (String[]) value) {
                    queryString.append(encode(entry.getKey())).append("=").append(encode(stringValue)).append("&");
                }
            }
        }
        // remove last "&"
        queryString.setLength(queryString.length() - 1);

        if (passSessionId && request != null) {
            if (request.isRequestedSessionIdFromURL()) {
                // Copies everything after the first ";" of the incoming URI. For
                // "/page;jsessionid=ABC", ";jsessionid=ABC" is appended to the stored address
                // field itself.
                address += ";" + StringUtils.substringAfter(request.getRequestURI(), ";");
            }
        }

        // An unparsable address makes the URL constructor throw MalformedURLException, which is an
        // IOException.
        final URL url = new URL(address + queryString);
        final URLConnection connection = url.openConnection();

        if (request != null) {
            //copy headers, except some that are optionally ignored:
            for (Enumeration<String> headers = request.getHeaderNames(); headers.hasMoreElements(); ) {
                final String header = headers.nextElement();
                boolean ignore = false;
                for (String ignoredHeader : ignoredRequestHeaders) {
                    if (StringUtils.equalsIgnoreCase(ignoredHeader, header)) {
                        ignore = true;
                        break;
                    }
                }
                if (!ignore) {
                    // For a header sent more than once, getHeader yields only its first value.
                    connection.setRequestProperty(header, request.getHeader(header));
                }
            }
        } else {
            // if the request-header session-id was not yet known, now it is
            if (passSessionId && request != null && request.isRequestedSessionIdFromCookie()) {
                cookies.put(sessionIdParameterName, request.getSession().getId());
            }
        }

        if (!cookies.isEmpty()) {
            // Cookies {a:"1", b:"2"} become the header value "a=1;b=2".
            Joiner.MapJoiner mapJoiner = Joiner.on(';').withKeyValueSeparator("=");
            connection.setRequestProperty("Cookie", mapJoiner.join(cookies));
        }

        return connection;
    }

    private static String encode(String value) throws IOException {
        // A null key or value is sent as an empty string, giving for example "key=".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    public Collection<String> getIgnoredRequestHeaders() {
        return ignoredRequestHeaders;
    }

    /**
     * Replaces the collection reference, so later addIgnoredRequestHeader calls add to the
     * caller's collection, which must therefore be mutable.
     */
    public URLConnectionBuilder setIgnoredRequestHeaders(Collection<String> ignoredRequestHeaders) {
        this.ignoredRequestHeaders = ignoredRequestHeaders;
        return this;
    }

    public URLConnectionBuilder addIgnoredRequestHeader(String ignoredRequestHeader) {
        this.getIgnoredRequestHeaders().add(ignoredRequestHeader);
        return this;
    }

    /**
     * Merges into the existing parameters rather than replacing them; keys already present are
     * overwritten.
     */
    public URLConnectionBuilder setParams(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    public URLConnectionBuilder addQueryParameter(String key, String value) {
        params.put(key, value);
        return this;
    }

    public URLConnectionBuilder setCookies(Map<String, String> cookies) {
        this.cookies.putAll(cookies);
        return this;
    }

    public URLConnectionBuilder addCookie(String key, String value) {
        cookies.put(key, value);
        return this;
    }

    public String getSessionIdParameterName() {
        return sessionIdParameterName;
    }

    public URLConnectionBuilder setSessionIdParameterName(String sessionIdParameterName) {
        this.sessionIdParameterName = sessionIdParameterName;
        return this;
    }

    /**
     * Unlike most setters this returns void, so it cannot be chained.
     */
    public void setPassSessionId(boolean passSessionId) {
        this.passSessionId = passSessionId;
    }

    public boolean isPassSessionId() {
        return passSessionId;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public URLConnectionBuilder setRequest(HttpServletRequest request) {
        this.request = request;
        return this;
    }


    /**
     * Opens the response body and closes it in the finally block even if reading fails.
     */
    public static void readAndWriteStream(URLConnection connection, Writer out) throws IOException {
        InputStream is = null;
        try {
            is = connection.getInputStream();
            if (out == null) {
                // A null writer means the body is read to the end and thrown away.
                IOUtils.skip(is, Long.MAX_VALUE);
            } else {
                // The character set is taken from the response content type through MIMEMapping,
                // which supplies a default when none is given.
                IOUtils.copy(is, out, MIMEMapping.getContentEncodingOrDefault(connection.getContentType()));
            }
        } finally {
            if (is != null) {
                is.close();
            }

        }
    }
}
