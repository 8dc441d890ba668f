/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache.filter;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

/**
 * A stored response: body, content type, the URL it was requested at and when it was stored.
 */
public class CachedEntry implements Serializable {

    private final byte[] content;
    private final String contentType;
    private final String originalURL;
    private final long lastModificationTime;

    public CachedEntry(byte[] content, String contentType, String originalURL, long lastModificationTime) {
        this.content = content;
        this.contentType = contentType;
        this.originalURL = originalURL;
        this.lastModificationTime = lastModificationTime;
    }

    public String getOriginalURL() {
        return originalURL;
    }

    public long getLastModificationTime() {
        return lastModificationTime;
    }

    public void replay(HttpServletResponse response) throws IOException {
        if (contentType != null) {
            response.setContentType(contentType);
        }
        response.setContentLength(content.length);
        response.getOutputStream().write(content);
    }
}
