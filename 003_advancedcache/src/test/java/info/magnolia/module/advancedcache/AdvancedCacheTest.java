/*
 * Boots one host shared by every test and installs advanced cache. It adds sites siteA and siteB,
 * turns on a separate cache per site, excludes website and resources from flush-all, and adds a
 * site-aware flush-all policy for website and an eager re-cache policy for resources before the
 * module starts. The tests check per-site cache creation, per-site flushing, removing and
 * restoring a policy, re-fetching of the most hit entries over a local HTTP server, the eager
 * cache policy's decisions and hit counts, and site path fallbacks.
 */
package info.magnolia.module.advancedcache;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.module.cache.Cache;
import info.magnolia.module.cache.CacheModule;
import info.magnolia.module.cache.CachePolicyResult;
import info.magnolia.module.cache.FlushPolicy;
import info.magnolia.module.cache.cachekey.DefaultCacheKey;
import info.magnolia.module.cache.filter.CachedEntry;
import info.magnolia.module.cache.filter.UncacheableEntry;
import info.magnolia.module.cache.mbean.CacheMonitor;
import info.magnolia.test.TestHost;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * On one host: two sites, the page cache flushed per site for website, eager re-cache (top 3 entries) for resources, and the licence.
 */
public class AdvancedCacheTest {

    private static final String POLICIES = "/modules/cache/config/contentCaching/defaultPageCache/flushPolicy/policies/";
    private static TestHost host;
    private static Session config;
    private static CacheModule cacheModule;
    private static AdvancedCacheModule module;

    @BeforeAll
    public static void boot() throws Exception {
        host = TestHost.boot();
        host.install("advanced-cache");
        config = host.session("config");
        addSite("siteA");
        addSite("siteB");
        // Set before start() so the module builds a cache for each site when it starts.
        config.getNode("/modules/advanced-cache/config").setProperty("createSeparateCachesForEachSite", true);
        // Excluding both workspaces leaves their changes to the two policies below, so a website
        // change does not empty every cache.
        Node flushAllExcluded = config.getNode(POLICIES + "flushAll/excludedWorkspaces");
        flushAllExcluded.setProperty("website", "website");
        flushAllExcluded.setProperty("resources", "resources");
        policy("flushSiteAware", SiteAwareFlushAllListeningPolicy.class, "website");
        // eagerRecache 3 is how many of the most hit entries are re-fetched after a change.
        policy("eager", EagerRecacheFlushPolicy.class, "resources").setProperty("eagerRecache", "3");
        config.save();
        module = (AdvancedCacheModule) host.start("advanced-cache");
        cacheModule = host.component(CacheModule.class);
    }

    private static Node policy(String name, Class<?> type, String workspace) throws Exception {
        // Creates POLICIES/name/workspaces and returns its parent, the policy node; the workspace
        // is stored as a property whose name and value are both the workspace name. The caller
        // saves.
        Node policy = NodeUtil.createPath(config.getRootNode(), POLICIES + name + "/workspaces", "mgnl:contentNode").getParent();
        policy.getNode("workspaces").setProperty(workspace, workspace);
        policy.setProperty("class", type.getName());
        return policy;
    }

    private static void addSite(String name) throws Exception {
        // Maps the website repository under /name as both handle and URI prefix, and saves at once
        // so a module that is already running can see the new site.
        Node mapping = NodeUtil.createPath(config.getRootNode(), "/modules/multisite/config/sites/" + name + "/mappings/website", "mgnl:contentNode");
        mapping.setProperty("repository", "website");
        mapping.setProperty("handlePrefix", "/" + name);
        mapping.setProperty("URIPrefix", "/" + name);
        config.save();
    }

    @AfterAll
    public static void close() throws Exception {
        host.close();
    }

    /**
     * Polls every 100 ms up to 150 times, about 15 seconds, and then asserts, so a timeout fails
     * with the condition still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A new title on each call makes every call a real change that fires observation events.
     */
    private static void change(String workspace, String path) throws Exception {
        Session session = host.session(workspace);
        NodeUtil.createPath(session.getRootNode(), path, "mgnl:content").setProperty("title", "t" + System.nanoTime());
        session.save();
    }

    @Test
    public void siteCachesCreatedAndRebuilt() throws Exception {
        // defaultPageCache plus one cache for each configured site.
        assertTrue(host.component(CacheMonitor.class).getCacheNames().containsAll(List.of("defaultPageCache", "siteA", "siteB")));
        addSite("siteC");
        addSite("default");
        // siteC gets a cache once the module rebuilds, while a site named default is expected to
        // get none.
        await(() -> module.getCache("siteC") != null);
        assertNull(module.getCache("default"));
    }

    @Test
    public void changeFlushesOnlyTheAffectedSite() throws Exception {
        // The same key goes into both site caches; only siteA, whose prefix /siteA holds the
        // changed page, should lose it.
        module.getCache("siteA").put("k", "a");
        module.getCache("siteB").put("k", "b");
        change("website", "/siteA/page");
        await(() -> module.getCache("siteA").get("k") == null);
        // Gives a wrongly triggered flush of siteB time to happen before checking that siteB kept
        // its entry.
        Thread.sleep(500);
        assertEquals("b", module.getCache("siteB").get("k"));
    }

    @Test
    public void removedFlushPolicyStopsOnRestart() throws Exception {
        FlushPolicy before = cacheModule.getContentCaching("siteA").getFlushPolicy();
        config.getNode(POLICIES + "flushSiteAware").remove();
        config.save();
        // A new flush policy object and a present siteA cache show that the module has set up
        // content caching again without the removed policy.
        await(() -> cacheModule.getContentCaching("siteA").getFlushPolicy() != before && module.getCache("siteA") != null);
        Thread.sleep(1000);
        module.getCache("siteA").put("k", "a");
        change("website", "/siteA/removed");
        // With no site-aware policy left for website, the change must leave the entry in place.
        Thread.sleep(1500);
        assertEquals("a", module.getCache("siteA").get("k"));
        FlushPolicy without = cacheModule.getContentCaching("siteA").getFlushPolicy();
        // Restores the policy and waits for the rebuild, so the shared configuration is back to
        // what boot() set up.
        policy("flushSiteAware", SiteAwareFlushAllListeningPolicy.class, "website");
        config.save();
        await(() -> cacheModule.getContentCaching("siteA").getFlushPolicy() != without && module.getCache("siteA") != null);
    }

    @Test
    public void changeRefetchesMostHitEntries() throws Exception {
        List<String> fetched = new CopyOnWriteArrayList<>();
        // Local server on a free port that records each request as path and query plus its
        // Accept-Language header, and answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetched.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Accept-Language"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Cache cache = cacheModule.getCache("defaultPageCache");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            CacheStats hits = new CacheStats();
            // Hit counts become a 1, b 2, c 3 and d 4; each entry's stored URL points at the local
            // server.
            for (String page : List.of("a", "b", "b", "c", "c", "c", "d", "d", "d", "d")) {
                DefaultCacheKey key = new DefaultCacheKey("/" + page, "localhost", "de", Map.of("p", page));
                hits.addOrIncrement(key);
                cache.put(key, new CachedEntry(new byte[0], "text/html", url + page, 1));
            }
            // The hit list lives in the cache itself under HITLIST, where the eager flush policy
            // reads it.
            cache.put(EagerRecacheFlushPolicy.HITLIST, hits);
            change("resources", "/other");
            // With eagerRecache 3, the change must re-fetch d, c and b, most hit first, with the
            // key's parameters as the query and its locale as Accept-Language.
            await(() -> fetched.size() >= 3);
            assertEquals(List.of("/d?p=d de", "/c?p=c de", "/b?p=b de"), fetched.subList(0, 3));
            // Leaves time for a late request before checking that a, with a single hit, is never
            // fetched.
            Thread.sleep(300);
            assertFalse(fetched.stream().anyMatch(f -> f.startsWith("/a")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cachePolicyBehindLicence() throws Exception {
        EagerRecacheCachePolicy policy = new EagerRecacheCachePolicy(cacheModule);
        EagerRecacheFlushPolicy flushPolicy = new EagerRecacheFlushPolicy();
        // Recording a change sets the last-update time that the cache policy compares entry
        // timestamps with.
        flushPolicy.preHandleEvents(new Cache("empty"), "website");
        long flushed = flushPolicy.getLastUpdateTimestamp();
        Cache cache = new Cache("c");
        assertEquals(CachePolicyResult.store, policy.shouldCache(cache, flushPolicy, "k").getBehaviour());
        // An entry stamped one before the recorded change is stale and gets stored again, while
        // one with the same stamp is served as it is.
        cache.put("k", new CachedEntry(new byte[0], null, "http://localhost/k", flushed - 1));
        assertEquals(CachePolicyResult.store, policy.shouldCache(cache, flushPolicy, "k").getBehaviour());
        cache.put("k", new CachedEntry(new byte[0], null, "http://localhost/k", flushed));
        assertSame(cache.get("k"), policy.shouldCache(cache, flushPolicy, "k").getCachedEntry());
        // An uncacheable entry makes the policy bypass the cache.
        cache.put("u", new UncacheableEntry());
        assertEquals(CachePolicyResult.bypass, policy.shouldCache(cache, flushPolicy, "u").getBehaviour());
        // The three lookups of k each counted a hit in the cache's own hit list, which puts k
        // first.
        CacheStats hits = (CacheStats) cache.get(EagerRecacheFlushPolicy.HITLIST);
        assertEquals(3, hits.getEntryHitCount("k"));
        assertEquals("k", hits.getSortedEntries().get(0).getKey());
        assertEquals(0, module.checkLicense(null).getStatus());
    }

    @Test
    public void sitePathsFallBackToBasePaths() {
        // A site cache gets its site's website prefix; a workspace the site does not map, or a
        // cache not named after a site, falls back to the root path.
        SiteAwareFlushAllListeningPolicy policy = new SiteAwareFlushAllListeningPolicy();
        assertEquals(List.of("/siteA"), List.copyOf(policy.getPaths(new Cache("siteA"), "website")));
        assertEquals(List.of("/"), List.copyOf(policy.getPaths(new Cache("siteA"), "dms")));
        assertEquals(List.of("/"), List.copyOf(policy.getPaths(new Cache("defaultPageCache"), "website")));
    }
}
