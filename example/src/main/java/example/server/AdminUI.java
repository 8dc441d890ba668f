/*
 * Builds a Vaadin admin screen in init with three parts: a user switcher that stores the chosen
 * name in the HTTP session and reloads, one button per sub-app node found in the config workspace,
 * and a page picker that drives page editor extensions. The content layout is shared by these
 * parts. Opening a sub-app first calls closePage to stop any running extensions, while a second
 * openPage keeps the running extensions and only sends them the new location. The UI is also the
 * UiContext handed to sub-apps and extensions, so their notifications and confirmations come back
 * through openNotification and openConfirmation, and each notification is logged in the messages
 * list.
 */
package example.server;

import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Widgetset;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import info.magnolia.context.MgnlContext;
import info.magnolia.pages.app.editor.extension.Extension;
import info.magnolia.ui.api.app.SubAppDescriptor;
import info.magnolia.ui.api.app.registry.ConfiguredSubAppDescriptor;
import info.magnolia.ui.api.context.UiContext;
import info.magnolia.ui.api.overlay.ConfirmationCallback;
import info.magnolia.ui.contentapp.detail.DetailLocation;
import info.magnolia.ui.contentapp.detail.DetailView;
import info.magnolia.ui.framework.app.SubAppContextImpl;
import info.magnolia.ui.framework.ioc.UiScope;
import info.magnolia.ui.vaadin.overlay.MessageStyleTypeEnum;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

/**
 * The admin page: chooses the user, lists the configured sub-apps and opens one, opens a website page in the
 * page editor with the configured extensions, and shows notifications and confirmations.
 */
@Theme("valo")
@Widgetset("com.vaadin.v7.Vaadin7WidgetSet")
public class AdminUI extends UI implements UiContext {

    /**
     * Session attribute key for the chosen user name; FilterChainFilter reads it on every request
     * to set the context user, and falls back to superuser when it is absent.
     */
    static final String USER_ATTRIBUTE = "host.user";

    /**
     * Holds either one sub-app (its name label plus its view) or, while a page is open, the
     * extension bar at index 0 and the status label at index 1, which openPage relies on.
     */
    private final VerticalLayout content = new VerticalLayout();
    private final VerticalLayout messages = new VerticalLayout();
    /**
     * Filled by the openPage call that builds the bar; empty means no page is open, and closePage
     * stops and clears the extensions.
     */
    private final List<Extension> extensions = new ArrayList<>();

    @Override
    protected void init(VaadinRequest request) {
        // Prefilled with the user of the current context, which is the user the filter set from
        // the session attribute for this request.
        TextField user = new TextField("User", MgnlContext.getUser().getName());
        Button login = new Button("Switch user", e -> {
            // The new name takes effect only on the next request, because the filter reads the
            // session attribute when it builds the context; the reload triggers that request.
            VaadinService.getCurrentRequest().getWrappedSession().setAttribute(USER_ATTRIBUTE, user.getValue());
            getPage().reload();
        });
        HorizontalLayout top = new HorizontalLayout(user, login);
        top.setDefaultComponentAlignment(com.vaadin.ui.Alignment.BOTTOM_LEFT);

        VerticalLayout apps = new VerticalLayout(new Label("<b>Sub-apps</b>", com.vaadin.shared.ui.ContentMode.HTML));
        apps.setId("subapps");
        try {
            // Matches each node under a module's apps/<app>/subApps; the caption joins the app
            // name (grandparent of the sub-app node) and the sub-app name, e.g.
            // /modules/m/apps/contacts/subApps/browser gives "contacts / browser".
            for (NodeIterator it = Host.query("config", "/jcr:root/modules/*/apps/*/subApps/*"); it.hasNext();) {
                Node node = it.nextNode();
                String name = node.getParent().getParent().getName() + " / " + node.getName();
                String path = node.getPath();
                apps.addComponent(new Button(name, e -> openSubApp(path, name)));
            }
        } catch (RepositoryException e) {
            // A failing query aborts init, so no part of the screen is built.
            throw new IllegalStateException(e);
        }

        apps.addComponent(new Label("<b>Page editor</b>", com.vaadin.shared.ui.ContentMode.HTML));
        // Options are the paths of the mgnl:page nodes in website, read once when the UI is
        // initialized, so pages added later appear only after a reload.
        ComboBox<String> page = new ComboBox<>("Page", websitePages());
        RadioButtonGroup<DetailView.ViewType> viewType = new RadioButtonGroup<>("View", List.of(DetailView.ViewType.EDIT, DetailView.ViewType.VIEW));
        viewType.setValue(DetailView.ViewType.EDIT);
        apps.addComponents(page, viewType, new Button("Open page", e -> openPage(page.getValue(), viewType.getValue())),
                new Button("Close page", e -> closePage()));

        messages.setCaption("Messages");
        messages.setId("messages");
        setContent(new VerticalLayout(top, new HorizontalLayout(apps, content), messages));
    }

    /**
     * Any open page's extensions are stopped first, and the content is cleared before the
     * descriptor is read, so on a failure the area stays empty and only an error notification
     * shows.
     */
    private void openSubApp(String path, String name) {
        closePage();
        content.removeAllComponents();
        try {
            SubAppDescriptor descriptor = Host.toBean(MgnlContext.getJCRSession("config").getNode(path), ConfiguredSubAppDescriptor.class);
            // The sub-app context gets this UI as its UiContext, so the sub-app's messages reach
            // openNotification.
            Component view = new SubAppContextImpl(descriptor, this).start().getView().asVaadinComponent();
            content.addComponents(new Label(name), view);
        } catch (Exception e) {
            openNotification(MessageStyleTypeEnum.ERROR, false, "Cannot open " + name + ": " + e);
        }
    }

    private List<String> websitePages() {
        List<String> pages = new ArrayList<>();
        try {
            for (NodeIterator it = Host.query("website", "//element(*, mgnl:page)"); it.hasNext();) {
                pages.add(it.nextNode().getPath());
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        return pages;
    }

    private void openPage(String path, DetailView.ViewType viewType) {
        // With no page picked in the combo box, nothing happens.
        if (path == null) {
            return;
        }
        DetailLocation location = new DetailLocation(viewType, path);
        // When extensions are already running, a page is open: they only receive the new location,
        // and the existing bar and label are kept.
        if (!extensions.isEmpty()) {
            extensions.forEach(extension -> extension.onLocationUpdate(location));
        } else {
            content.removeAllComponents();
            HorizontalLayout bar = new HorizontalLayout();
            try {
                // Each node under a module's pageEditor/extensions names its class in "class"; the
                // instance is created in the UI scope with this UI, started on the location, and
                // its component appended to the bar in query order.
                for (NodeIterator it = Host.query("config", "/jcr:root/modules/*/pageEditor/extensions/*"); it.hasNext();) {
                    Class<?> type = Class.forName(it.nextNode().getProperty("class").getString());
                    Extension extension = (Extension) UiScope.newInstance(type, this);
                    extensions.add(extension);
                    bar.addComponent(extension.start(location).asVaadinComponent());
                }
            } catch (RepositoryException | ClassNotFoundException e) {
                // A failing query or an unknown class ends the open with an IllegalStateException.
                throw new IllegalStateException(e);
            }
            // The empty label at index 1 is filled below. With no extensions configured, the list
            // stays empty, so the next open rebuilds the bar.
            content.addComponents(bar, new Label());
        }
        ((Label) content.getComponent(1)).setValue("Page " + path + " (" + viewType + ")");
    }

    private void closePage() {
        // Each extension is deactivated before it is stopped.
        for (Extension extension : extensions) {
            extension.deactivate();
            extension.stop();
        }
        // The content is cleared only when a page was open, so a sub-app's view survives a
        // closePage call made with no page open.
        if (!extensions.isEmpty()) {
            content.removeAllComponents();
        }
        extensions.clear();
    }

    @Override
    public void openNotification(MessageStyleTypeEnum type, boolean doesTimeout, String title) {
        // Wrapped in access so that a call from outside the request thread holds the session lock;
        // the message is shown as a notification and also appended to the messages list.
        access(() -> {
            // ERROR and WARNING map to the matching Vaadin types; every other style becomes a
            // humanized message.
            Notification notification = new Notification(title, type == MessageStyleTypeEnum.ERROR ? Notification.Type.ERROR_MESSAGE
                    : type == MessageStyleTypeEnum.WARNING ? Notification.Type.WARNING_MESSAGE : Notification.Type.HUMANIZED_MESSAGE);
            // A delay of -1 keeps the notification until it is clicked; with a timeout it closes
            // after 3 seconds.
            notification.setDelayMsec(doesTimeout ? 3000 : -1);
            notification.show(getPage());
            messages.addComponent(new Label(type + ": " + title));
        });
    }

    @Override
    public void openConfirmation(MessageStyleTypeEnum type, String title, String body, String confirmButtonText, String cancelButtonText, boolean cancelIsDefault, ConfirmationCallback callback) {
        // A modal window; each button closes it before calling the callback, so the callback runs
        // with the window already gone.
        Window window = new Window(title);
        window.setModal(true);
        Button confirm = new Button(confirmButtonText, e -> {
            window.close();
            callback.onSuccess();
        });
        Button cancel = new Button(cancelButtonText, e -> {
            window.close();
            callback.onCancel();
        });
        (cancelIsDefault ? cancel : confirm).focus();
        window.setContent(new VerticalLayout(new Label(body), new HorizontalLayout(confirm, cancel)));
        addWindow(window);
    }
}
