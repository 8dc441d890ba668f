/*
 * Command line tool that boots a host from a home folder, installs or updates one module, and
 * prints the install messages followed by the net set of items the install touched. The raw change
 * list is folded per path, so an item added then changed shows once as added and one added then
 * removed vanishes; each remaining path is looked up in its workspace to print its current value.
 */
package example;

import info.magnolia.context.MgnlContext;
import info.magnolia.init.Host;
import info.magnolia.module.InstallContext;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import javax.jcr.Item;
import javax.jcr.Property;
import javax.jcr.Session;

/**
 * `run install MODULE [--from VERSION]`: boots the host on its home folder (system property
 * magnolia.home, default ./home), installs the module (or updates it from VERSION: the deltas after
 * it run) and prints the messages and every item the install wrote (net of the install: + added, ~ changed, - removed).
 */
public final class Install {

    private Install() {
    }

    public static void main(String[] args) throws Exception {
        // Accepts either just the module or the module with --from and a version; anything else
        // exits with status 2.
        if (args.length != 1 && !(args.length == 3 && "--from".equals(args[1]))) {
            System.err.println("usage: run install MODULE [--from VERSION]");
            System.exit(2);
        }
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        boolean failed;
        try (Host host = Host.boot(new File(System.getProperty("magnolia.home", "home")))) {
            InstallContext ctx = host.getModuleManager().install(args[0], args.length == 3 ? args[2] : null);
            ctx.getMessages().forEach(System.out::println);
            Map<String, String> net = new TreeMap<>();
            // Each change is a two-character mark followed by workspace:path; e.g. "+ " then "~ "
            // keeps "+ ", "+ " then "- " drops the path, and "- " then "+ " leaves "+ ".
            for (String change : ctx.getChanges()) {
                String path = change.substring(2);
                String before = net.get(path);
                if ("+ ".equals(before) && change.startsWith("- ")) {
                    net.remove(path);
                } else if (!("+ ".equals(before) && change.startsWith("~ "))) {
                    net.put(path, change.substring(0, 2));
                }
            }
            for (Map.Entry<String, String> change : net.entrySet()) {
                String value = value(change.getValue() + change.getKey());
                if (value != null) {
                    System.out.println(change.getValue() + change.getKey() + value);
                }
            }
            failed = ctx.isFailed();
        }
        System.exit(failed ? 1 : 0);
    }

    private static String value(String change) throws Exception {
        String[] wsPath = change.substring(2).split(":", 2);
        Session session = MgnlContext.getSystemContext().getJCRSession(wsPath[0]);
        // A removed item prints no value; an added or changed item that no longer exists returns
        // null and is not printed.
        if (change.startsWith("- ") || !session.itemExists(wsPath[1])) {
            return change.startsWith("- ") ? "" : null;
        }
        Item item = session.getItem(wsPath[1]);
        if (item.isNode() || ((Property) item).isMultiple()) {
            return "";
        }
        String value = ((Property) item).getString().replace("\n", "\\n");
        // Newlines are escaped and values over 70 characters are cut to 70 with an ellipsis.
        return " = " + (value.length() > 70 ? value.substring(0, 70) + "..." : value);
    }
}
