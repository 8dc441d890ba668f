/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.rendering.context;

import info.magnolia.rendering.template.RenderableDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The renderer's state: the definitions being rendered, outermost first. The renderer pushes a
 * definition when it starts rendering it and pops it when done.
 */
public class RenderingContext {

    private final List<RenderableDefinition> definitions = new ArrayList<>();

    public void push(RenderableDefinition definition) {
        definitions.add(definition);
    }

    public void pop() {
        definitions.remove(definitions.size() - 1);
    }

    /**
     * Level 0 is the definition being rendered, 1 its parent, and so on; null above the outermost.
     */
    public RenderableDefinition getAncestorDefinition(int level) {
        int i = definitions.size() - 1 - level;
        return i >= 0 ? definitions.get(i) : null;
    }
}
