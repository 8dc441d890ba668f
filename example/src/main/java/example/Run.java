package example;

import info.magnolia.init.Host;
import info.magnolia.module.delta.BootstrapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The `run` entry: `run install MODULE [--from VERSION]`, `run serve`, `run import FILE...` (the host's import
 * of system view files named WORKSPACE.path.dotted.xml, e.g. website pages to try the modules on).
 */
public final class Run {

    private Run() {
    }

    public static void main(String[] args) throws Exception {
        String command = args.length > 0 ? args[0] : "";
        String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        switch (command) {
        case "install":
            Install.main(rest);
            break;
        case "serve":
            example.server.Serve.main(rest);
            break;
        case "import":
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
            try (Host host = Host.boot(new File(System.getProperty("magnolia.home", "home")))) {
                for (String file : rest) {
                    try (InputStream in = new FileInputStream(file)) {
                        System.out.println("+ " + BootstrapUtil.importXml(new File(file).getName(), in));
                    }
                }
            }
            break;
        // one case per further command
        default:
            System.err.println("usage: run install MODULE [--from VERSION] | run serve | run import WORKSPACE.path.xml...");
            System.exit(2);
        }
    }
}
