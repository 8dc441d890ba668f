/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.tools;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command-line start of a tool: parses the options into the configuration class and runs the
 * executable named like the launcher ("XLauncher" runs "XExecutable").
 */
public abstract class BasicLauncher {

    private static final Option HOME = Option.builder("home").hasArg().argName("dir").desc("Home folder (default: system property magnolia.home, else ./home).").build();

    protected Options makeOptions() {
        Options o = new Options();
        o.addOption(HOME);
        return o;
    }

    protected abstract Class getConfigurationClass();

    protected ExecutableConfig parseOptions(CommandLine commandLine) throws ParseArgumentsException {
        try {
            BasicExecutableConfig config = (BasicExecutableConfig) getConfigurationClass().getDeclaredConstructor().newInstance();
            config.setHome(commandLine.getOptionValue(HOME.getOpt()));
            return config;
        } catch (ReflectiveOperationException e) {
            throw new ParseArgumentsException("Cannot create " + getConfigurationClass(), e);
        }
    }

    protected void doMain(String[] args) throws Exception {
        Options options = makeOptions();
        CommandLine commandLine;
        try {
            commandLine = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            new HelpFormatter().printHelp(getClass().getName(), options);
            return;
        }
        ExecutableConfig config = parseOptions(commandLine);
        String name = getClass().getName().replaceFirst("Launcher$", "Executable");
        AbstractBasicExecutable executable = (AbstractBasicExecutable) Class.forName(name).getDeclaredConstructor().newInstance();
        executable.exec(config);
    }
}
