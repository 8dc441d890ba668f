package info.magnolia.module.backup;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

/**
 * Backs up or restores a stopped repository:
 * <pre>LaunchBackup --zip DIR [--saveAfter N] --login USER --password PASSWORD (backup|restore) CONFIG HOME</pre>
 * Backup writes DIR/{@value #MAIN_FILE} (namespaces, node types, version storage, workspace
 * configurations, repository.xml), DIR/NAME.gz per workspace and DIR/blobs. Restore reads them into
 * the repository of CONFIG and HOME (best an empty one) and drops its search indexes, which the
 * next start rebuilds.
 */
public class LaunchBackup {

    static final String MAIN_FILE = "backup.zip";

    public static void main(String[] args) throws Exception {
        Options options = new Options();
        for (String name : new String[] {"zip", "saveAfter", "login", "password"}) {
            options.addOption(Option.builder().longOpt(name).hasArg().required(!name.equals("saveAfter")).build());
        }
        CommandLine cl = new DefaultParser().parse(options, args);
        List<String> rest = cl.getArgList();
        if (rest.size() != 3 || !rest.get(0).matches("backup|restore")) {
            throw new IllegalArgumentException("Expected: (backup|restore) CONFIG HOME, got " + rest);
        }
        String dir = cl.getOptionValue("zip");
        String config = rest.get(1);
        File home = new File(rest.get(2));
        int saveAfter = Integer.parseInt(cl.getOptionValue("saveAfter", "100"));
        boolean backup = rest.get(0).equals("backup");
        // backup makes its folder, restore the (empty) repository folder
        (backup ? new File(dir) : home).mkdirs();
        PrintWriter progress = new PrintWriter(System.out, true);
        RepositoryImpl repo = RepositoryImpl.create(RepositoryConfig.create(new File(config), home));
        try {
            BackupConfig conf = BackupConfig.create(dir, config);
            BackupManager manager = BackupManager.create(repo, conf, cl.getOptionValue("login"), cl.getOptionValue("password"), saveAfter, progress);
            FileHandler h = new FileHandler(new File(dir, MAIN_FILE), backup);
            if (backup) {
                manager.backup(h);
            } else {
                manager.restore(h);
            }
        } finally {
            repo.shutdown();
        }
        if (!backup) {
            dropIndexes(home);
        }
        progress.println((backup ? "Backup" : "Restore") + " done.");
    }

    private static void dropIndexes(File home) throws IOException {
        FileUtils.deleteDirectory(new File(home, "repository/index"));
        File[] workspaces = new File(home, "workspaces").listFiles();
        for (int i = 0; workspaces != null && i < workspaces.length; i++) {
            FileUtils.deleteDirectory(new File(workspaces[i], "index"));
        }
    }
}
