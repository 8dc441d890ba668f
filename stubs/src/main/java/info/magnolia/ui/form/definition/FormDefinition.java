/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.ui.form.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * A form mapped from its config node: tabs/&lt;tab&gt;/fields/&lt;field&gt; (each field node with the "class" of its definition).
 */
public class FormDefinition {

    private List<TabDefinition> tabs = new ArrayList<>();

    public List<TabDefinition> getTabs() {
        return tabs;
    }

    public void setTabs(List<TabDefinition> tabs) {
        this.tabs = tabs;
    }
}
