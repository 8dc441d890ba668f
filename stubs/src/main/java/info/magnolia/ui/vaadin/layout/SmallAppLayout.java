/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.vaadin.layout;

import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of a small app: a description above its sections.
 */
public class SmallAppLayout extends VerticalLayout {

    private final Label description = new Label();
    private final List<Component> sections = new ArrayList<>();

    public SmallAppLayout() {
        addStyleName("smallapp");
        description.setVisible(false);
        addComponent(description);
    }

    public void addSection(Component section) {
        sections.add(section);
        addComponent(section);
    }

    public List<Component> getSections() {
        return sections;
    }

    @Override
    public void setDescription(String text) {
        description.setValue(text);
        description.setVisible(text != null);
    }
}
