/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.rendering.listeners;

import info.magnolia.objectfactory.Components;
import info.magnolia.rendering.template.RenderableDefinition;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletResponse;

/**
 * A rendering listener (configured under /server/rendering/engine/listeners) that injects its
 * configured text before each rendered area or component it applies to. The renderer
 * works on a copy per rendering.
 */
public abstract class AbstractInjectionListener {

    private String textBefore;

    /**
     * What the renderer writes before the content: empty when the listener does not apply.
     */
    public String before(Node content, RenderableDefinition definition, HttpServletResponse response) throws RepositoryException {
        if (textBefore == null || !shouldProcess(response) || !shouldInclude(content, definition)) {
            return "";
        }
        return processBeforeInjection(textBefore, content, definition);
    }

    /**
     * Text is injected into HTML output only.
     */
    protected boolean shouldProcess(HttpServletResponse response) {
        return response.getContentType() == null || response.getContentType().startsWith("text/html");
    }

    protected abstract boolean shouldInclude(Node content, RenderableDefinition definition) throws RepositoryException;

    /**
     * The general replacement: ${contentPath} becomes the path of the content.
     */
    protected String processBeforeInjection(String text, Node content, RenderableDefinition definition) throws RepositoryException {
        return text.replace("${contentPath}", content.getPath());
    }

    /**
     * A new instance of the same class carrying this listener's texts.
     */
    public AbstractInjectionListener copy() {
        AbstractInjectionListener copy = Components.newInstance(getClass());
        copy.setTextBefore(textBefore);
        return copy;
    }

    public void setTextBefore(String textBefore) {
        this.textBefore = textBefore;
    }
}
