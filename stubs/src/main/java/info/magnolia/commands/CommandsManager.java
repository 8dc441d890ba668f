/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.commands;

import info.magnolia.context.Context;
import info.magnolia.context.MgnlContext;
import info.magnolia.objectfactory.Components;

import java.lang.reflect.Method;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

/**
 * Command catalogs as modules register them in config: /modules/MODULE/commands/CATALOG/COMMAND
 * with a class property.
 */
public class CommandsManager {

    /**
     * @return a new instance of the command, or null when no module registers it
     */
    public MgnlCommand getCommand(String catalog, String command) throws Exception {
        Session session = MgnlContext.getJCRSession("config");
        for (NodeIterator modules = session.getNode("/modules").getNodes(); modules.hasNext();) {
            String path = "commands/" + catalog + "/" + command;
            Node module = modules.nextNode();
            if (module.hasNode(path) && module.getNode(path).hasProperty("class")) {
                Class<?> c = Class.forName(module.getNode(path).getProperty("class").getString());
                return (MgnlCommand) Components.getComponentProvider().newInstance(c);
            }
        }
        return null;
    }

    /**
     * Sets each parameter through the command's setter of that name (String, int or boolean), then
     * executes the command.
     */
    public boolean executeCommand(MgnlCommand command, Map<String, ?> params, Context context) throws Exception {
        for (Map.Entry<String, ?> param : params.entrySet()) {
            String setter = "set" + Character.toUpperCase(param.getKey().charAt(0)) + param.getKey().substring(1);
            for (Method m : command.getClass().getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                    Class<?> type = m.getParameterTypes()[0];
                    String value = String.valueOf(param.getValue());
                    m.invoke(command, type == int.class ? Integer.valueOf(value) : type == boolean.class ? Boolean.valueOf(value) : value);
                }
            }
        }
        return command.execute(context);
    }
}
