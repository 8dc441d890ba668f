/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.api.view;

import com.vaadin.ui.Component;

/**
 * A view that is shown as one Vaadin component.
 */
public interface View {

    Component asVaadinComponent();
}
