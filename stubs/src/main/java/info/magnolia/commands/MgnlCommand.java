/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.commands;

import info.magnolia.context.Context;

/**
 * A command of a catalog. Its parameters are set through its setters before execute.
 */
public abstract class MgnlCommand {

    public abstract boolean execute(Context context) throws Exception;
}
