/*
 * Drives XAReceiveFilter's activation steps against a shared test host using the website workspace
 * and the mgnlSystem backup workspace. Requests are dynamic proxies over HttpServletRequest fed
 * with exchange headers. The multipart form holding the resource mapping and the system-view
 * document is put in the Magnolia context. The main test walks one page through activate, commit,
 * change-and-move, rollback, deactivate, a refused concurrent activation, an expired backup and a
 * failed import, checking content, order and backup state after each step. Other tests cover the
 * licence refusal, ordering info and the rule filter, and install, update and the clean-up
 * sub-app.
 */
package info.magnolia.module.exchangetransactional;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.cms.beans.runtime.MultipartForm;
import info.magnolia.cms.core.Content;
import info.magnolia.cms.exchange.ExchangeException;
import info.magnolia.context.MgnlContext;
import info.magnolia.module.InstallContext;
import info.magnolia.module.activation.ActivationModule;
import info.magnolia.module.exchangetransactional.app.XAActivationSubApp;
import info.magnolia.test.TestHost;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.api.app.registry.ConfiguredSubAppDescriptor;
import info.magnolia.ui.api.overlay.ConfirmationCallback;
import info.magnolia.ui.framework.app.SubAppContextImpl;
import info.magnolia.ui.vaadin.layout.SmallAppLayout;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;

/**
 * Transactional activation, the clean-up sub-app, install and update, licence.
 */
public class ExchangeTransactionalTest {

    /**
     * Fixed identifiers of the activated page and its component, so every send targets the same
     * node and its backup can be looked up by identifier.
     */
    private static final String P = "00000000-0000-0000-0000-0000000000a1";
    private static final String C = "00000000-0000-0000-0000-0000000000c1";

    private static TestHost host;
    private static Session website;
    private static Session backups;

    /**
     * JUnit creates a new test instance per method by default, so each test gets its own filter
     * and settings such as the retry counts do not carry over.
     */
    private final XAReceiveFilter filter = new XAReceiveFilter(new ActivationModule());

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.boot();
        website = host.session("website");
        backups = host.session("mgnlSystem");
    }

    @AfterAll
    static void close() throws Exception {
        host.close();
    }

    private static HttpServletRequest request(Map<String, String> headers) {
        Map<String, Object> attributes = new HashMap<>();
        // Only the methods the filter is expected to call are answered; every other call returns
        // null, which would fail on unboxing for a method with a primitive return type. The
        // attribute map belongs to this one proxy.
        return (HttpServletRequest) Proxy.newProxyInstance(ExchangeTransactionalTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
            case "getHeader" -> headers.get(a[0]);
            case "getAttribute" -> attributes.get(a[0]);
            case "setAttribute" -> attributes.put((String) a[0], a[1]);
            case "getRequestURI" -> "/.magnolia/activation";
            case "getContextPath" -> "";
            default -> null;
        });
    }

    /**
     * Builds a system-view node with type, uuid and title; children is raw XML placed inside, so
     * nesting builds a page with its component.
     */
    private static String sv(String name, String type, String uuid, String title, String children) {
        return "<sv:node sv:name=\"" + name + "\" xmlns:sv=\"http://www.jcp.org/jcr/sv/1.0\">"
                + "<sv:property sv:name=\"jcr:primaryType\" sv:type=\"Name\"><sv:value>" + type + "</sv:value></sv:property>"
                + "<sv:property sv:name=\"jcr:uuid\" sv:type=\"String\"><sv:value>" + uuid + "</sv:value></sv:property>"
                + "<sv:property sv:name=\"title\" sv:type=\"String\"><sv:value>" + title + "</sv:value></sv:property>" + children + "</sv:node>";
    }

    /**
     * The request of an action as the sender makes it, run through the filter's steps behind its licence
     * check (applyLock, receive, cleanUp); gives the status.
     */
    private String send(String action, String parent, String title, String sibling) throws Exception {
        // A mutable copy, because Map.of is immutable and the parent path is added only for
        // actions that place content; the version name reuses the page uuid.
        Map<String, String> headers = new HashMap<>(Map.of("mgnlExchangeAction", action, "mgnlExchangeRepositoryName", "website",
                "mgnlExchangeNodeUUID", P, "mgnlExchangeVersionName", P, "mgnlExchangeResourceMappingFile", "mapping"));
        if (parent != null) {
            headers.put("mgnlExchangeParentPath", parent);
        }
        MultipartForm form = new MultipartForm();
        // The mapping names resource r0 for the page and, when given, the sibling the page must be
        // placed before.
        form.addDocument("mapping", ("<Resources>" + (sibling == null ? "" : "<sibling siblingUUID=\"" + sibling + "\"/>")
                + "<File name=\"p\" contentUUID=\"" + P + "\" resourceId=\"r0\"/></Resources>").getBytes(StandardCharsets.UTF_8));
        // A null title sends a truncated document so that the import fails; this drives the
        // failed-activation case.
        form.addDocument("r0", (title == null ? "<broken" : sv("p", "mgnl:page", P, title, sv("c", "mgnl:component", C, "text " + title, ""))).getBytes(StandardCharsets.UTF_8));
        // The form goes into the Magnolia context rather than onto the proxy request.
        MgnlContext.setAttribute(MultipartForm.REQUEST_ATTRIBUTE_NAME, form);
        HttpServletRequest request = request(headers);
        // Every request uses the same transaction id, so commit and rollback act on the most
        // recent activation or deactivation.
        request.setAttribute("transactionId", "test");
        try {
            // A refusal from applyLock is returned as text rather than thrown so the test can
            // check its message; receive and cleanUp are then skipped.
            filter.applyLock(request);
        } catch (ExchangeException e) {
            return "refused: " + e.getMessage();
        }
        // Status stays sa_failed when receive throws; cleanUp in finally then gets that status,
        // and the exception still reaches the caller.
        String status = "sa_failed";
        try {
            filter.receive(request);
            status = "sa_success";
        } finally {
            filter.cleanUp(request, status);
        }
        return status;
    }

    /**
     * Lists child names in order, skipping jcr: nodes, e.g. "a p b" for the children of /site.
     */
    private static String order(Node parent) throws Exception {
        StringBuilder names = new StringBuilder();
        for (NodeIterator it = parent.getNodes(); it.hasNext();) {
            String name = it.nextNode().getName();
            if (!name.startsWith("jcr:")) {
                names.append(name).append(' ');
            }
        }
        return names.toString().trim();
    }

    @Test
    void activationFilterRefusedByLicenceChangesNothing() throws Exception {
        // No licence is installed on the test host, so doFilter must stop before calling the
        // chain.
        assertFalse(ExchangeTransactionalModule.isLicenseValid());
        boolean[] passed = {false};
        filter.doFilter(request(Map.of("mgnlExchangeAction", "activate", "mgnlExchangeRepositoryName", "website", "mgnlExchangeNodeUUID", "00000000-0000-0000-0000-0000000000ff")),
                null, (rq, rs) -> passed[0] = true);
        assertFalse(passed[0]);
        assertFalse(website.nodeExists("/.magnolia"));
    }

    @Test
    void activateCommitRollbackDeactivateAndLocks() throws Exception {
        Node root = website.getRootNode().addNode("site", "mgnl:page");
        root.addNode("a", "mgnl:page");
        Node b = root.addNode("b", "mgnl:page");
        website.save();
        // No wait between retries and two unlock attempts keep the refused-activation case fast.
        filter.setTransactionRetryWait(0);
        filter.setTransactionUnlockRetries(2);

        // new content: imported before b, backup marked new until commit
        assertEquals("sa_success", send("activate", "/site", "v1", b.getIdentifier()));
        // p lands between a and b because the mapping named b as its sibling.
        assertEquals("a p b", order(root));
        assertEquals("text v1", website.getNode("/site/p/c").getProperty("title").getString());
        // The backup of a page that did not exist before is flagged mgnl:new.
        assertTrue(backups.getNodeByIdentifier(P).getProperty("mgnl:new").getBoolean());
        assertEquals("sa_success", send("commit", null, null, null));
        assertFalse(backups.nodeExists("/p"));
        // A locally added sub-page that the next activation must keep, since the rule filter
        // covers components and not pages.
        website.getNode("/site/p").addNode("sub", "mgnl:page");
        website.save();

        // changed and moved under /a: backup of the page with its component (not its sub-page)
        assertEquals("sa_success", send("activate", "/site/a", "v2", null));
        assertEquals("v2", website.getNode("/site/a/p").getProperty("title").getString());
        // The component from the new version is in place and the local sub-page survives.
        assertEquals("c sub", order(website.getNode("/site/a/p")));
        assertEquals("v1", backups.getNodeByIdentifier(P).getProperty("title").getString());
        // The backup records the identifier of b, the sibling that followed p before the move, so
        // a rollback can put p back in order.
        assertEquals(b.getIdentifier(), backups.getNodeByIdentifier(P).getProperty("mgnl:ordering_info").getString());
        // Only the component is in the backup, matching the rule filter.
        assertEquals("c", order(backups.getNodeByIdentifier(P)));

        // rollback: content, place and order back, backup gone
        assertEquals("sa_success", send("rollback", null, null, null));
        Node p = website.getNodeByIdentifier(P);
        // Rollback moves p from /site/a back to /site, before b, and restores its title and
        // component from the backup while keeping sub.
        assertEquals("/site/p", p.getPath());
        assertEquals("a p b", order(root));
        assertEquals("v1", p.getProperty("title").getString());
        assertEquals("text v1", p.getNode("c").getProperty("title").getString());
        assertTrue(p.hasNode("sub"));
        // The ordering info used for the move does not end up on the restored page.
        assertFalse(p.hasProperty("mgnl:ordering_info"));
        assertFalse(backups.nodeExists("/p"));

        // deactivate then rollback: the node with its sub-page is back in its place
        assertEquals("sa_success", send("deactivate", null, null, null));
        assertFalse(website.nodeExists("/site/p"));
        assertEquals("sa_success", send("rollback", null, null, null));
        assertEquals("a p b", order(root));
        // The sub-page comes back too, so the deactivation backup holds the whole subtree, unlike
        // the activation backup.
        assertTrue(website.nodeExists("/site/p/sub"));

        // unfinished transaction: a second activation waits, then is refused; nothing changes
        assertEquals("sa_success", send("activate", "/site", "v3", b.getIdentifier()));
        // The first transaction is not committed, so its backup still locks p; after two retries
        // with no wait, the second activation is refused.
        String refused = send("activate", "/site", "v4", b.getIdentifier());
        assertTrue(refused.startsWith("refused:") && refused.contains("unfinished transaction"), refused);
        assertEquals("v3", website.getNode("/site/p").getProperty("title").getString());
        assertTrue(backups.nodeExists("/p"));

        // an expired backup is freed and the activation goes on
        backups.getNodeByIdentifier(P).setProperty("mgnl:activation_stamp", System.currentTimeMillis() - 3600_000);
        backups.save();
        assertEquals("sa_success", send("activate", "/site", "v4", b.getIdentifier()));
        assertEquals("v4", website.getNode("/site/p").getProperty("title").getString());
        // The expired backup was replaced by a new one holding v3, the content before this
        // activation.
        assertEquals("v3", backups.getNodeByIdentifier(P).getProperty("title").getString());
        assertEquals("sa_success", send("commit", null, null, null));

        // a failed activation leaves no backup (no lock) and no change behind
        assertThrows(Exception.class, () -> send("activate", "/site", null, null));
        assertFalse(backups.nodeExists("/p"));
        assertEquals("v4", website.getNode("/site/p").getProperty("title").getString());
        assertEquals("a p b", order(root));
        assertFalse(root.isLocked());
        // An action the filter does not handle is rejected by receive.
        assertThrows(UnsupportedOperationException.class, () -> filter.receive(request(Map.of("mgnlExchangeAction", "copy"))));
    }

    @Test
    void orderingInfoAndRuleFilter() throws Exception {
        Node parent = website.getRootNode().addNode("rules", "mgnl:page");
        Node x = parent.addNode("x", "mgnl:page");
        parent.addNode("c1", "mgnl:component");
        Node y = parent.addNode("y", "mgnl:page");
        Node z = parent.addNode("z", "mgnl:page");
        Node reserve = parent.addNode("r", "mgnl:reserve");
        website.save();
        // Ordering info lists, separated by semicolons, the identifiers of the page siblings after
        // x, skipping the component c1 and the mgnl:reserve node r. z has no page after it, so its
        // info is empty.
        assertEquals(y.getIdentifier() + ";" + z.getIdentifier(), filter.getOrderingInfo(new Content(x)));
        assertEquals("", filter.getOrderingInfo(new Content(z)));
        Content.ContentFilter rule = filter.getRuleFilter(new Content(x));
        // The rule filter accepts components but neither pages nor mgnl:reserve nodes.
        assertTrue(rule.accept(new Content(parent.getNode("c1"))));
        assertFalse(rule.accept(new Content(y)));
        assertFalse(rule.accept(new Content(reserve)));
    }

    @Test
    void installUpdateAndCleanSubApp() throws Exception {
        // Install must set the activation filter class and the activation sub-app class to this
        // module's classes.
        InstallContext install = host.install("exchange-transactional");
        assertFalse(install.isFailed(), install.getMessages().toString());
        Session config = host.session("config");
        assertEquals(XAReceiveFilter.class.getName(), config.getProperty("/server/filters/activation/class").getString());
        String subApp = "/modules/activation/apps/activation/subApps/activation/subAppClass";
        assertEquals(XAActivationSubApp.class.getName(), config.getProperty(subApp).getString());

        // as 2.1 left it: the stock sub-app class and the legacy page
        config.getProperty(subApp).setValue("info.magnolia.module.activation.app.ActivationMainSubApp");
        // The legacy adminInterface page node is created for the update to remove.
        config.getNode("/modules").addNode("adminInterface", "mgnl:content").addNode("pages", "mgnl:content").addNode("activationTools", "mgnl:content");
        config.save();
        // Update from 2.1. The change list records the module's apps node and an xaactivation
        // launcher entry as added, yet neither exists afterwards. The stock activation entry
        // stays, and the sub-app class is set to the module's class again.
        InstallContext update = host.install("exchange-transactional", "2.1");
        assertFalse(update.isFailed(), update.getMessages().toString());
        assertTrue(update.getChanges().contains("+ config:/modules/exchange-transactional/apps"), update.getChanges().toString());
        assertTrue(update.getChanges().contains("+ config:/modules/ui-admincentral/config/appLauncherLayout/groups/tools/apps/xaactivation"), update.getChanges().toString());
        assertFalse(config.nodeExists("/modules/exchange-transactional/apps"));
        assertFalse(config.nodeExists("/modules/adminInterface/pages/activationTools"));
        assertTrue(config.nodeExists("/modules/ui-admincentral/config/appLauncherLayout/groups/tools/apps/activation"));
        assertFalse(config.nodeExists("/modules/ui-admincentral/config/appLauncherLayout/groups/tools/apps/xaactivation"));
        assertEquals(XAActivationSubApp.class.getName(), config.getProperty(subApp).getString());

        // the sub-app as the admin page opens it: clean only after confirming
        backups.getRootNode().addNode("stale", "mgnl:page");
        backups.save();
        List<String> notes = new ArrayList<>();
        List<ConfirmationCallback> confirmations = new ArrayList<>();
        UiContext screen = new UiContext() {
            @Override
            public void openNotification(MessageStyleTypeEnum type, boolean doesTimeout, String title) {
                notes.add(type + " " + title);
            }

            @Override
            public void openConfirmation(MessageStyleTypeEnum type, String title, String body, String confirm, String cancel, boolean cancelIsDefault, ConfirmationCallback callback) {
                confirmations.add(callback);
            }
        };
        ConfiguredSubAppDescriptor descriptor = new ConfiguredSubAppDescriptor();
        // The class name is read from config, so this also checks that the updated value loads as
        // an XAActivationSubApp.
        descriptor.setSubAppClass(Class.forName(config.getProperty(subApp).getString()).asSubclass(XAActivationSubApp.class));
        SmallAppLayout layout = (SmallAppLayout) new SubAppContextImpl(descriptor, screen).start().getView().asVaadinComponent();
        // The clean button is the third component of the layout's last section.
        FormLayout section = (FormLayout) layout.getSections().get(layout.getSections().size() - 1);
        Button clean = (Button) section.getComponent(2);
        assertEquals("Clean mgnlSystem", clean.getCaption());
        clean.click();
        // Cancelling the first prompt leaves the node in place and shows no notification.
        confirmations.get(0).onCancel();
        assertTrue(backups.nodeExists("/stale"));
        assertTrue(notes.isEmpty());
        clean.click();
        // Confirming the second prompt cleans the workspace and posts exactly one INFO
        // notification.
        confirmations.get(1).onSuccess();
        assertFalse(backups.nodeExists("/stale"));
        assertEquals(List.of("INFO The mgnlSystem workspace was cleaned."), notes);
    }
}
