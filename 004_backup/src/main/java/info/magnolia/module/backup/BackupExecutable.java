/*
 * Runs a backup by building a command line for LaunchBackup.main. The line holds the configured
 * backup folder and batch size, plus the repository login, password, configuration file and home
 * taken from system properties. init must run before doExec so that the folder and batch size are
 * set.
 */
package info.magnolia.module.backup;

import info.magnolia.cms.core.Path;
import info.magnolia.cms.core.SystemProperty;
import info.magnolia.tools.AbstractBasicExecutable;
import info.magnolia.tools.BasicExecutableConfig;

import java.io.File;
import java.io.IOException;

import org.jdom.JDOMException;

public class BackupExecutable extends AbstractBasicExecutable {

    private String backup;

    private int saveAfter;

    public BackupExecutable() {
        super.setStartRepository(false);
    }

    protected void doExec() throws Exception {
        // The repository home argument is the "magnolia" subfolder of the configured home, and
        // both paths are made absolute.
        String[] args = new String[] { 
        		"--zip", this.backup,
                		"--saveAfter", "" + this.saveAfter,
                		"--login", SystemProperty.getProperty("magnolia.connection.jcr.userId"),
                		"--password", SystemProperty.getProperty("magnolia.connection.jcr.password"),
                		"backup", 
                		new File(Path.getAbsoluteFileSystemPath(SystemProperty.getProperty("magnolia.repositories.jackrabbit.config"))).getAbsolutePath(),
        				new File(Path.getAbsoluteFileSystemPath(SystemProperty.getProperty("magnolia.repositories.home")), "magnolia").getAbsolutePath() };

        LaunchBackup.main(args);
    }

    @Override
    protected void init(BasicExecutableConfig executableConfig) throws JDOMException, IOException {
        super.init(executableConfig);
        // The cast requires the RestoreConfig type that BackupLauncher's getConfigurationClass
        // names.
        RestoreConfig config = (RestoreConfig) executableConfig;
        this.backup = config.getBackup();
        this.saveAfter = config.getSaveAfter();
    }
}
