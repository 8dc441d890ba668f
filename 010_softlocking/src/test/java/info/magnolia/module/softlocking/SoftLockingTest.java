/*
 * Exercises soft locking with several simulated editors on one booted host, where each Editor
 * binds a user context and a UI to the current thread only while its calls run. Opening a detail
 * location starts the extension, which takes a lock and shows a count of other users in a popup
 * indicator. Notifications arrive as note titles, some from another thread, which is why saw()
 * polls. The tests cover joining, leaving, modifying, moving and deleting a shared page, the
 * public instance, and how one user's locks across tabs are counted.
 */
package info.magnolia.module.softlocking;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.context.MgnlContext;
import info.magnolia.context.SimpleContext;
import info.magnolia.module.softlocking.extension.SoftLockingExtension;
import info.magnolia.objectfactory.Components;
import info.magnolia.test.TestHost;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.api.overlay.ConfirmationCallback;
import info.magnolia.ui.contentapp.detail.DetailLocation;
import info.magnolia.ui.framework.ioc.UiScope;
import info.magnolia.ui.contentapp.detail.DetailView.ViewType;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vaadin.server.ClientConnector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.UI;

/**
 * Soft locking as the page editor joins it: each editor is a user context, a UI and the extension.
 */
class SoftLockingTest {

    private static TestHost host;
    private static Session website;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.boot();
        host.install("soft-locking");
        host.start("soft-locking");
        website = host.session("website");
        Node home = website.getRootNode().addNode("home", "mgnl:page");
        for (String name : new String[] {"news", "rules", "gone"}) {
            Node page = home.addNode(name, "mgnl:page");
            Calendar now = Calendar.getInstance();
            page.setProperty("mgnl:created", now);
            page.setProperty("mgnl:lastModified", now);
        }
        website.save();
        Thread.sleep(500);
    }

    @AfterAll
    static void close() throws Exception {
        host.close();
    }

    /** One user in one browser tab. */
    static class Editor implements UiContext {
        /**
         * A copy-on-write list so notes added from another thread can be read while saw() waits
         * for them.
         */
        final List<String> notes = new CopyOnWriteArrayList<>();
        final SimpleContext context;
        /**
         * UI is abstract; the empty init is enough because the test never serves a request.
         */
        final UI ui = new UI() {
            @Override
            protected void init(VaadinRequest request) {
            }
        };
        final SoftLockingExtension extension;
        Component view;

        Editor(String user) {
            context = new SimpleContext(user);
            // Created inside in() so the extension is built with this editor's user and UI, and
            // with this editor as the UiContext that receives its notifications.
            extension = in(() -> UiScope.newInstance(SoftLockingExtension.class, this));
        }

        Editor open(ViewType type, String path) {
            view = in(() -> extension.start(new DetailLocation(type, path))).asVaadinComponent();
            return this;
        }

        void close() {
            in(() -> {
                extension.stop();
                return null;
            });
        }

        <T> T in(Supplier<T> op) {
            // Binds this editor's context and UI to the current thread for the call and clears
            // both afterwards, even on failure, so one editor's calls never run as another's.
            MgnlContext.setInstance(context);
            UI.setCurrent(ui);
            try {
                return op.get();
            } finally {
                UI.setCurrent(null);
                MgnlContext.setInstance(null);
            }
        }

        /** The minimized indicator followed by the texts of its popup. */
        String shown() {
            PopupView popup = (PopupView) ((HasComponents) ((HasComponents) view).iterator().next()).iterator().next();
            // Yields the lock count inside a span followed by the label texts of the popup, e.g.
            // ">1</span>" and "<p>bob</p>".
            return popup.getContent().getMinimizedValueAsHTML() + text(popup.getContent().getPopupComponent());
        }

        boolean saw(String note) throws InterruptedException {
            // Waits up to 100 rounds of 50 ms, about five seconds, for any note to contain the
            // text; the last check gives the answer, false after a timeout.
            for (int i = 0; i < 100 && !notes.toString().contains(note); i++) {
                Thread.sleep(50);
            }
            return notes.toString().contains(note);
        }

        @Override
        public void openNotification(MessageStyleTypeEnum type, boolean doesTimeout, String title) {
            notes.add(title);
        }

        @Override
        public void openConfirmation(MessageStyleTypeEnum type, String title, String body, String confirm, String cancel, boolean cancelIsDefault, ConfirmationCallback callback) {
        }
    }

    /**
     * Collects label values depth first through nested containers; components that are not legacy
     * labels add nothing themselves.
     */
    static String text(Component c) {
        String s = c instanceof com.vaadin.v7.ui.Label ? ((com.vaadin.v7.ui.Label) c).getValue() : "";
        if (c instanceof HasComponents) {
            for (Component child : (HasComponents) c) {
                s += text(child);
            }
        }
        return s;
    }

    static void modify(String path, String user) throws Exception {
        Node page = website.getNode(path);
        Calendar now = Calendar.getInstance();
        // Moves lastModified a second past now so it is later than the value set at creation, even
        // if both fall in the same second.
        now.add(Calendar.SECOND, 1);
        page.setProperty("title", "changed");
        page.setProperty("mgnl:lastModified", now);
        page.setProperty("mgnl:lastModifiedBy", user);
        website.save();
    }

    @Test
    void twoEditorsOfOnePage() throws Exception {
        Editor alice = new Editor("alice").open(ViewType.EDIT, "/home/news");
        Editor bob = new Editor("bob").open(ViewType.EDIT, "/home/news");
        // Bob opening the page gives alice a join note, and each then shows one other user.
        assertTrue(alice.notes.contains("Joined this page: [bob] (1)"), alice.notes.toString());
        assertTrue(alice.shown().contains(">1</span>") && alice.shown().contains("<p>bob</p>"), alice.shown());
        assertTrue(bob.shown().contains(">1</span>") && bob.shown().contains("<p>alice</p>"), bob.shown());
        // 5000 ms is the module's default poll interval, as pollIntervalHasAFloor shows.
        assertEquals(5000, alice.ui.getPollInterval());

        // A view-only editor shows no indicator and takes no lock.
        Editor carol = new Editor("carol").open(ViewType.VIEW, "/home/news");
        assertFalse(carol.view.isVisible());
        assertFalse(host.component(SoftLockingSupport.class).hasLocks("carol"));

        modify("/home/news", "alice");
        assertTrue(bob.saw("This page was modified by alice."));
        // Gives a late note time to arrive before checking that the user who made the change is
        // not told about it.
        Thread.sleep(300);
        assertFalse(alice.notes.toString().contains("modified"), alice.notes.toString());

        website.move("/home/news", "/home/moved");
        website.save();
        assertTrue(alice.saw("This page was moved to /home/moved.") && bob.saw("This page was moved to /home/moved."));

        bob.close();
        assertTrue(alice.notes.contains("Left this page: [bob] (1)"), alice.notes.toString());
        assertTrue(alice.shown().startsWith("<span class='icon-error'></span><span class='locksLayout'>0</span>"), alice.shown());

        alice.notes.clear();
        website.getNode("/home/moved").remove();
        website.save();
        assertTrue(alice.saw("This page was deleted."));
        alice.close();
        // -1 means polling is off once the extension stops.
        assertEquals(-1, alice.ui.getPollInterval());
    }

    @Test
    void publicInstanceShowsNothingAndListensToNothing() throws Exception {
        Editor watcher = new Editor("watcher").open(ViewType.EDIT, "/home/gone");
        // Set after watcher opened, so watcher stays an author editor while dan's editor and the
        // extra support below act as a public instance.
        System.setProperty("magnolia.server.admin", "false");
        try {
            Editor dan = new Editor("dan").open(ViewType.EDIT, "/home/gone");
            assertFalse(dan.view.isVisible());
            assertFalse(host.component(SoftLockingSupport.class).hasLocks("dan"));
            // A second support started while the instance is public; dan's lock taken on it brings
            // dan no modification note, while watcher, on the host's support, still gets one.
            SoftLockingSupport publicSupport = Components.newInstance(DefaultSoftLockingSupport.class);
            publicSupport.start();
            publicSupport.lock("dan", website.getNode("/home/gone").getIdentifier(), dan.extension);
            modify("/home/gone", "watcher2");
            assertTrue(watcher.saw("modified by watcher2"));
            Thread.sleep(300);
            assertTrue(dan.notes.isEmpty(), dan.notes.toString());
            publicSupport.stop();
        } finally {
            // Cleared in finally so later tests run as an author instance again.
            System.clearProperty("magnolia.server.admin");
            watcher.close();
        }
    }

    @Test
    void locksOfOneUserAreCountedOnceAndReleasedTogether() throws Exception {
        SoftLockingSupport support = host.component(SoftLockingSupport.class);
        String id = website.getNode("/home/rules").getIdentifier();
        Editor tab1 = new Editor("erin").open(ViewType.EDIT, "/home/rules");
        Editor tab2 = new Editor("erin").open(ViewType.EDIT, "/home/rules");
        Editor frank = new Editor("frank").open(ViewType.EDIT, "/home/rules");
        // Two tabs of one user hold two locks on the page, yet frank counts erin once.
        assertEquals(2, support.getLocks("erin", id).size());
        assertTrue(frank.shown().contains(">1</span>"), frank.shown());
        // Closing one tab releases both of erin's locks, while the other tab keeps polling.
        tab1.close();
        assertTrue(support.getLocks("erin", id).isEmpty());
        assertFalse(support.hasLocks("erin"));
        assertEquals(5000, tab2.ui.getPollInterval());
        assertTrue(frank.notes.contains("Left this page: [erin] (1)"), frank.notes.toString());

        frank.in(() -> {
            // The stub session reports its lock as held and names connectors by toString so detach
            // can run with no service; detaching releases frank's locks and turns polling off.
            frank.ui.setSession(new VaadinSession(null) {
                @Override
                public boolean hasLock() {
                    return true;
                }

                @Override
                public String createConnectorId(ClientConnector connector) {
                    return connector.toString();
                }
            });
            frank.ui.detach();
            return null;
        });
        assertFalse(support.hasLocks("frank"));
        assertEquals(-1, frank.ui.getPollInterval());
    }

    @Test
    void pollIntervalHasAFloor() {
        SoftLockingModule module = (SoftLockingModule) host.getHost().getModuleManager().getModuleInstance("soft-locking");
        assertEquals(5000, module.getPollInterval());
        // Values below 5000 read back as 5000; larger ones and -1 are kept.
        module.setPollInterval(1000);
        assertEquals(5000, module.getPollInterval());
        module.setPollInterval(10000);
        assertEquals(10000, module.getPollInterval());
        module.setPollInterval(-1); // turns polling off
        assertEquals(-1, module.getPollInterval());
        // Restores the default, as the module instance is shared with the other tests on this
        // host.
        module.setPollInterval(5000);
    }
}
