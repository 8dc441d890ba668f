/*
 * Command-line entry point for the backup tool. It adds to the base launcher's options a required
 * -backup option naming the target folder and an optional -saveAfter batch size, and parses both
 * into a RestoreConfig. main hands the arguments to the inherited doMain.
 */
package info.magnolia.module.backup;

import info.magnolia.tools.BasicLauncher;
import info.magnolia.tools.ExecutableConfig;
import info.magnolia.tools.ParseArgumentsException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class BackupLauncher extends BasicLauncher {

    private final static Option dirOpt;
    
    private static final Option saveAfterOpt;

    static {
        // OptionBuilder keeps its settings in static state until create is called, so each
        // option's calls must stay together and end in create before the next option starts.
        OptionBuilder.withDescription("Folder where you want to put backup.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("dir");
        OptionBuilder.isRequired(true);
        dirOpt = OptionBuilder.create("backup");
        
        OptionBuilder.withDescription("The persistence counter. Lower the number less memory is used, but slower the restore will run. Default value is 100.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("num");
        OptionBuilder.isRequired(false);
        saveAfterOpt = OptionBuilder.create("saveAfter");
    }

    protected Options makeOptions() {
        Options o = super.makeOptions();
        o.addOption(dirOpt);
        o.addOption(saveAfterOpt);

        return o;
    }
    
    protected Class getConfigurationClass() {
        return RestoreConfig.class;
    }

    protected ExecutableConfig parseOptions(CommandLine commandLine) throws ParseArgumentsException {
        RestoreConfig config = (RestoreConfig) super.parseOptions(commandLine);
        config.setBackup(commandLine.getOptionValue(dirOpt.getOpt()));
        // Without -saveAfter the batch size is 100; a non-numeric value makes parseInt throw
        // NumberFormatException.
        config.setSaveAfter(Integer.parseInt(commandLine.getOptionValue(saveAfterOpt.getOpt(), "100")));
        return config;
    }

    public static void main(String[] args) throws Exception {
        (new BackupLauncher()).doMain(args);
    }
}
