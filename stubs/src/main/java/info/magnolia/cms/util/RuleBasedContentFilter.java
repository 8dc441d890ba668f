/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.util;

import info.magnolia.cms.core.Content;

import javax.jcr.RepositoryException;

/**
 * Accepts the content whose node type the rule allows.
 */
public class RuleBasedContentFilter implements Content.ContentFilter {

    private final Rule rule;

    public RuleBasedContentFilter(Rule rule) {
        this.rule = rule;
    }

    @Override
    public boolean accept(Content content) {
        try {
            return rule.isAllowed(content.getJCRNode());
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }
}
