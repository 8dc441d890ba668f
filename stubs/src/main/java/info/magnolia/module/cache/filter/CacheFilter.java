/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.cache.filter;

import info.magnolia.cms.filters.AbstractMgnlFilter;
import info.magnolia.context.MgnlContext;
import info.magnolia.module.cache.AbstractCacheModule;
import info.magnolia.module.cache.Cache;
import info.magnolia.module.cache.CacheModule;
import info.magnolia.module.cache.CachePolicyResult;
import info.magnolia.module.cache.ContentCachingConfiguration;
import info.magnolia.objectfactory.Components;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The cache filter (/server/filters/cache): asks the cache policy of the request's cache, then serves the
 * cached entry, or renders and stores a 200 response, or just renders.
 */
public class CacheFilter extends AbstractMgnlFilter {

    /**
     * The cache of this request.
     */
    protected String getCacheName(HttpServletRequest request) {
        return CacheModule.DEFAULT_CACHE;
    }

    /**
     * The module running that cache.
     */
    protected AbstractCacheModule getModule(String cacheName) {
        return Components.getComponent(CacheModule.class);
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        String name = getCacheName(request);
        AbstractCacheModule module = getModule(name);
        Cache cache = module.getCache(name);
        ContentCachingConfiguration config = module.getContentCaching(name);
        if (cache == null || config == null || config.getCachePolicy() == null) {
            chain.doFilter(request, response);
            return;
        }
        CachePolicyResult result = config.getCachePolicy().shouldCache(cache, MgnlContext.getAggregationState(), config.getFlushPolicy());
        if (result.getBehaviour() == CachePolicyResult.useCache) {
            ((CachedEntry) result.getCachedEntry()).replay(response);
        } else if (result.getBehaviour() == CachePolicyResult.bypass) {
            chain.doFilter(request, response);
        } else {
            Capture capture = new Capture(response);
            chain.doFilter(request, capture);
            if (capture.writer != null) {
                capture.writer.flush();
            }
            byte[] body = capture.body.toByteArray();
            if (capture.status == HttpServletResponse.SC_OK) {
                cache.put(result.getCacheKey(), new CachedEntry(body, capture.getContentType(), request.getRequestURL().toString(), System.currentTimeMillis()));
            }
            if (body.length > 0) {
                response.getOutputStream().write(body);
            }
        }
    }

    private static final class Capture extends HttpServletResponseWrapper {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private PrintWriter writer;
        private int status = SC_OK;

        Capture(HttpServletResponse response) {
            super(response);
        }

        @Override
        public void setStatus(int sc) {
            status = sc;
            super.setStatus(sc);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            status = sc;
            super.sendError(sc, msg);
        }

        @Override
        public void sendError(int sc) throws IOException {
            status = sc;
            super.sendError(sc);
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            status = SC_FOUND;
            super.sendRedirect(location);
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if (writer == null) {
                writer = new PrintWriter(new OutputStreamWriter(body, getCharacterEncoding()));
            }
            return writer;
        }

        @Override
        public ServletOutputStream getOutputStream() {
            return new ServletOutputStream() {
                @Override
                public void write(int b) {
                    body.write(b);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                // This stream ignores the write listener and never calls it, whereas a Servlet API
                // output stream keeps a registered listener and calls its onWritePossible when
                // writing can go on; here every write goes straight into the in-memory body, so
                // isReady always gives true.
                @Override
                public void setWriteListener(WriteListener listener) {
                }
            };
        }
    }
}
