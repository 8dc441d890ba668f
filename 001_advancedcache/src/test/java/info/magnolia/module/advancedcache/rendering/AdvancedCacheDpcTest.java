/*
 * Boots one host shared across the class and drives the dynamic fragment module through it. A
 * fragment injection listener, mapped from a config node, is expected to fill the include tag's
 * placeholders for a component and an area under three target-path modes. Its include decision is
 * checked against the mechanism, the dynamic flag and the fragment type. The 1.6 update is
 * installed with and without samples, and the fragment-creating task is run against an empty, an
 * already configured and an absent path. The fakes built by fake() answer only the method names
 * passed to them.
 */
package info.magnolia.module.advancedcache.rendering;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.context.MgnlContext;
import info.magnolia.context.WebContextImpl;
import info.magnolia.jcr.node2bean.Node2BeanProcessor;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.license.LicenseManager;
import info.magnolia.module.advancedcache.AdvancedCacheDpcModule;
import info.magnolia.module.advancedcache.setup.CreateFragmentsTask;
import info.magnolia.module.cache.cachekey.DefaultCacheKeyGenerator;
import info.magnolia.rendering.context.RenderingContext;
import info.magnolia.rendering.template.AreaDefinition;
import info.magnolia.rendering.template.FragmentDefinition;
import info.magnolia.rendering.template.RenderableDefinition;
import info.magnolia.test.TestHost;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Fragment tags (behind the licence check), the sample listener update, the fragment task and the licence of the dynamic fragment module.
 */
public class AdvancedCacheDpcTest {

    /**
     * Given to the listener as textBefore; ${targetPath}, ${ttlValue} and ${CacheKeyGenerator} are
     * the placeholders that the assertions expect to be filled from the node and the fragment
     * definition.
     */
    private static final String TAG = "<esi:include src=\"${targetPath}\" ttl=\"${ttlValue}\" key=\"${CacheKeyGenerator}\"/>";
    private static final String KEYGEN = DefaultCacheKeyGenerator.class.getName();
    /**
     * Opened once in boot() and shared by every test; config receives the listener node and the
     * task's target nodes.
     */
    private static TestHost host;
    private static Session config;

    @BeforeAll
    public static void boot() throws Exception {
        host = TestHost.boot();
        config = host.session("config");
    }

    @AfterAll
    public static void close() throws Exception {
        // Clears the web context that the fragment test installs, so it does not outlive this
        // class.
        MgnlContext.setInstance(null);
        host.close();
    }

    @Test
    public void fragmentTagsPerTargetPathAndAreaMode() throws Exception {
        Session website = host.session("website");
        // Page /home/news with area main, its child area teaser, and component 0 in it; every
        // expected target path below is built from these node paths.
        Node page = NodeUtil.createPath(website.getRootNode(), "/home/news", "mgnl:page");
        Node area = NodeUtil.createPath(page, "main/teaser", "mgnl:area");
        Node comp = area.addNode("0", "mgnl:component");
        website.save();
        // The fake request gives the context path /ctx, which appears only in the server-root
        // target path.
        HttpServletResponse response = fake(HttpServletResponse.class, "getContentType", "text/html");
        WebContextImpl ctx = new WebContextImpl(fake(HttpServletRequest.class, "getContextPath", "/ctx"), response, "anonymous");
        // The current page that RELATIVE_TO_CURRENT_PAGE works from; for the teaser area it yields
        // the page name news rather than a path.
        ctx.getAggregationState().setMainContentNode(page);
        MgnlContext.setInstance(ctx);
        // One fragment definition shared by the component and the area definitions, so the
        // mechanism and dynamic changes below affect both.
        DynamicFragmentDefinition fragment = new DynamicFragmentDefinition();
        fragment.setTtl("60");
        fragment.setCacheKeyGeneratorClass(KEYGEN);
        RenderableDefinition compDef = def(RenderableDefinition.class, "item", fragment);
        RenderableDefinition areaDef = def(AreaDefinition.class, "teaser", fragment);
        RenderingContext rendering = host.component(RenderingContext.class);
        // Pushes the page, main area and teaser area definitions, the rendering stack the listener
        // sees while rendering inside the teaser area.
        for (RenderableDefinition d : List.of(def(RenderableDefinition.class, "news", null), def(AreaDefinition.class, "main", null), areaDef)) {
            rendering.push(d);
        }

        // Context-root mode with the area as a selector: a component yields its node path, and an
        // area yields its page path followed by ~mgnlArea=main,teaser~.
        FragmentInjectionListener l = listener("RELATIVE_TO_CONTEXT_ROOT", "AS_SELECTOR");
        assertEquals("esi", l.getName());
        assertEquals("", l.before(comp, compDef, response)); // the renderer's call stops at the refusing licence
        // All three placeholders are replaced: the node path, ttl 60 and the key generator's class
        // name.
        assertEquals("<esi:include src=\"/home/news/main/teaser/0\" ttl=\"60\" key=\"" + KEYGEN + "\"/>", l.processBeforeInjection(TAG, comp, compDef));
        assertEquals("/home/news~mgnlArea=main,teaser~", l.processBeforeInjection("${targetPath}", area, areaDef));
        assertEquals("${ttlValue}", l.processBeforeInjection("${ttlValue}", comp, compDef));
        // Server-root mode puts the request's context path /ctx in front of the node path.
        assertEquals("/ctx/home/news/main/teaser/0", listener("RELATIVE_TO_SERVER_ROOT", "AS_SELECTOR").processBeforeInjection("${targetPath}", comp, compDef));
        // Current-page mode gives the page name news, and the area becomes the query parameter
        // mgnlArea=main,teaser.
        assertEquals("news?mgnlArea=main,teaser", listener("RELATIVE_TO_CURRENT_PAGE", "AS_PARAMETER").processBeforeInjection("${targetPath}", area, areaDef));

        // With no mechanism set, any listener takes the fragment; a null node, the other mechanism
        // ssi, or dynamic false each make it refuse.
        assertTrue(l.shouldInclude(comp, compDef));
        assertFalse(l.shouldInclude(null, compDef));
        fragment.setMechanism("ssi");
        assertFalse(l.shouldInclude(comp, compDef));
        fragment.setMechanism("esi");
        assertTrue(l.shouldInclude(comp, compDef));
        fragment.setDynamic(false);
        assertFalse(l.shouldInclude(comp, compDef));
        // A fragment that is not a DynamicFragmentDefinition is refused even though it reports
        // itself as dynamic.
        assertFalse(l.shouldInclude(comp, def(RenderableDefinition.class, "other", fake(FragmentDefinition.class, "isDynamic", true))));
    }

    @Test
    public void updateFrom16BootstrapsSampleListenerOnlyWithSamples() throws Exception {
        String sample = "/server/rendering/engine/listeners/serverSideIncludesSample";
        // With samples off, the 1.6 update must not create the sample listener; clearing the
        // property in finally keeps the setting out of the second install.
        System.setProperty("magnolia.bootstrap.samples", "false");
        try {
            host.install(AdvancedCacheDpcModule.NAME, "1.6");
        } finally {
            System.clearProperty("magnolia.bootstrap.samples");
        }
        assertFalse(config.nodeExists(sample));
        // Installed again without the property, the update bootstraps the sample node, whose class
        // is the fragment injection listener.
        host.install(AdvancedCacheDpcModule.NAME, "1.6");
        assertEquals(FragmentInjectionListener.class.getName(), config.getProperty(sample + "/class").getString());
        assertEquals(2, LicenseManager.getInstance().checkLicense(host.component(AdvancedCacheDpcModule.class), AdvancedCacheDpcModule.NAME).getStatus());
    }

    @Test
    public void createFragmentsTaskWritesKeepsAndWarns() throws Exception {
        // /t/a has no fragment definition, /t/b already has one with mechanism old, and /t/missing
        // is never created.
        NodeUtil.createPath(config.getRootNode(), "/t/a", "mgnl:contentNode");
        NodeUtil.createPath(config.getRootNode(), "/t/b/fragmentDefinition", "mgnl:contentNode").setProperty("mechanism", "old");
        config.save();
        // Runs the task on the three paths with ttl 60 and the default key generator; its messages
        // are read as one string.
        String messages = host.run(new CreateFragmentsTask("esi", "/t/a", "/t/b", "/t/missing").setTtl(60)
                .setCacheKeyGeneratorClass(DefaultCacheKeyGenerator.class)).getMessages().toString();
        // Mapping the written node back to a bean must produce a DynamicFragmentDefinition
        // carrying the given values, with dynamic true.
        DynamicFragmentDefinition a = (DynamicFragmentDefinition) Node2BeanProcessor.toBean(config.getNode("/t/a/fragmentDefinition"), Object.class);
        assertEquals(List.of("esi", "60", KEYGEN, true), List.of(a.getMechanism(), a.getTtl(), a.getCacheKeyGeneratorClass(), a.isDynamic()));
        // The existing definition at /t/b is kept as it was: mechanism stays old and no class is
        // added.
        assertEquals("old", config.getProperty("/t/b/fragmentDefinition/mechanism").getString());
        assertFalse(config.propertyExists("/t/b/fragmentDefinition/class"));
        assertTrue(messages.contains("'/t/missing' doesn't exist"), messages);
        // With a null mechanism, the task writes no mechanism property.
        host.run(new CreateFragmentsTask(null, "/t"));
        assertFalse(config.propertyExists("/t/fragmentDefinition/mechanism"));
    }

    /** The configured listener as the host maps it, and the renderer's copy of it. */
    private static FragmentInjectionListener listener(String targetPath, String areaParameter) throws Exception {
        // Each call rewrites the same esi node, so the config keeps only the last call's
        // targetPath and areaParameter.
        Node node = NodeUtil.createPath(config.getRootNode(), "/server/rendering/engine/listeners/esi", "mgnl:contentNode");
        node.setProperty("class", FragmentInjectionListener.class.getName());
        node.setProperty("name", "esi");
        node.setProperty("targetPath", targetPath);
        node.setProperty("areaParameter", areaParameter);
        node.setProperty("textBefore", TAG);
        config.save();
        return ((FragmentInjectionListener) Node2BeanProcessor.toBean(node, Object.class)).copy();
    }

    /**
     * A null fragment gives a plain definition without a fragment part.
     */
    private static <T extends RenderableDefinition> T def(Class<T> type, String name, FragmentDefinition fragment) {
        return fake(type, "getName", name, "getFragmentDefinition", fragment);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Object... answers) {
        // The handler scans answers as name and value pairs and returns the first value whose name
        // matches the invoked method; any unlisted method returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, args) -> {
            for (int i = 0; i < answers.length; i += 2) {
                if (answers[i].equals(m.getName())) {
                    return answers[i + 1];
                }
            }
            return null;
        });
    }
}
