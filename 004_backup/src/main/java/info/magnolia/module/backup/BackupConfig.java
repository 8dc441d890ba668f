/*
 * Holds the work folder, the repository configuration file and the ordered collection of Backup
 * steps that BackupManager runs. create builds the default steps in the order namespaces, node
 * types, version histories and all workspaces. Each step is made with its no-argument constructor
 * and stays uninitialized until BackupManager's constructor calls init on it.
 */
package info.magnolia.module.backup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.jackrabbit.core.config.ConfigurationException;

public class BackupConfig {

    private final File workFolder;

    private Collection<Backup> allResources;

    private final File repoConfFile;

    public static BackupConfig create(String workFolder, String repoConfFile) throws ConfigurationException, ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
        List<Backup> allResources = new ArrayList<Backup>();

        allResources.add(new NamespaceBackup());
        allResources.add(new NodeTypeBackup());
        allResources.add(new NodeVersionHistoriesBackup());
        allResources.add(new AllWorkspacesBackup());

        return new BackupConfig(new File(workFolder), allResources, repoConfFile);
    }

    public BackupConfig(File path, Collection<Backup> allResources, String repoConfFile) {
        // A folder that is missing is made.
        if (!path.isDirectory()) {
            path.mkdirs();
        }
        this.workFolder = path;
        this.allResources = allResources;
        this.repoConfFile = new File(repoConfFile);
    }

    public Collection<Backup> getAllResources() {
        return allResources;
    }

    /**
     * Appends to the collection passed in, so that collection must support add; BackupManager uses
     * this to add a step at backup time.
     */
    public void addResource(Backup b) {
        allResources.add(b);
    }

    public File getWorkFolder() {
        return workFolder;
    }

    /**
     * @return the repoConfFile
     */
    public File getRepoConfFile() {
        return repoConfFile;
    }
}
