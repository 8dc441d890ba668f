package example;

import java.util.Arrays;

/**
 * The `run` entry: `run install MODULE [--from VERSION]`, `run serve`.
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
        // one case per further command
        default:
            System.err.println("usage: run install MODULE [--from VERSION] | run serve");
            System.exit(2);
        }
    }
}
