package info.magnolia.module.backup;

import java.io.IOException;
import java.nio.file.Files;

import javax.jcr.RepositoryException;

/**
 * Entry "repository.xml": the repository configuration the backup was made with, kept for
 * reference. A restore is given its configuration, so restore reads nothing.
 */
public class RepositoryBackup extends Backup {

    static final String ENTRY = "repository.xml";

    @Override
    public void backup(FileHandler h) throws RepositoryException, IOException {
        stream = h.getOutputStream(ENTRY);
        stream.write(Files.readAllBytes(getConf().getRepoConfFile().toPath()));
        stream.flush();
    }

    @Override
    public void restore(FileHandler h) {
    }
}
