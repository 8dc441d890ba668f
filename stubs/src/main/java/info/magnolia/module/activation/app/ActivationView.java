/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.activation.app;

import info.magnolia.ui.api.view.View;

import com.vaadin.v7.data.Item;

/**
 * The activation tools screen: shows the activation module's settings.
 */
public interface ActivationView extends View {

    void setDataSource(Item item);
}
