/*
 * Checks the whole backup round trip in one temporary folder. A host is booted on a fresh home, a
 * page with a title and a 100000-byte binary is saved in the website workspace, and the host is
 * closed before BackupLauncher.main backs up the stopped home. LaunchBackup then restores the
 * result into an empty folder using the home's repository.xml. The restored repository is opened
 * directly through Jackrabbit to compare the title, the bytes and a page count. Last, a plain file
 * placed where the blob folder would go must make a backup fail with IOException.
 */
package info.magnolia.module.backup;

import static org.junit.jupiter.api.Assertions.*;

import info.magnolia.context.MgnlContext;
import info.magnolia.init.Host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BackupLauncher on a stopped home; LaunchBackup restore into an empty repository.
 */
class BackupLauncherTest {

    @Test
    void backupOfStoppedHomeRestoresIntoEmptyRepository(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        // Only the last byte is non-zero, so a restore that drops or zero-fills the tail of the
        // binary fails the byte comparison below.
        byte[] data = new byte[100000];
        data[99999] = 7;
        // Try-with-resources closes the host before the launcher runs, so the backup reads a home
        // that no running host holds.
        try (Host host = Host.boot(home.toFile())) {
            Session s = MgnlContext.getJCRSession("website");
            Node page = s.getRootNode().addNode("page", "mgnl:page");
            page.setProperty("title", "Hello");
            page.addNode("file", "mgnl:resource").setProperty("jcr:data", s.getValueFactory().createBinary(new ByteArrayInputStream(data)));
            s.save();
        }
        Path dir = tmp.resolve("backup");

        // The options name the stopped home and the output folder; the test only checks what this
        // run leaves in that folder.
        BackupLauncher.main(new String[] {"-home", home.toString(), "-backup", dir.toString(), "-saveAfter", "7"});

        // Both an archive and a gzip file named after the website workspace must be in the backup
        // folder.
        assertTrue(Files.exists(dir.resolve("backup.zip")) && Files.exists(dir.resolve("website.gz")));
        String conf = home.resolve("repository.xml").toString();
        Path target = tmp.resolve("restored");
        // Restore reads the folder written above and builds the repository under target from the
        // same repository.xml, so that config can open it next.
        LaunchBackup.main(new String[] {"--zip", dir.toString(), "--login", "admin", "--password", "admin", "restore", conf, target.toString()});

        RepositoryImpl repo = RepositoryImpl.create(RepositoryConfig.create(new java.io.File(conf), target.toFile()));
        try {
            Session s = repo.login(new SimpleCredentials("admin", "admin".toCharArray()), "website");
            assertEquals("Hello", s.getNode("/page").getProperty("title").getString());
            assertArrayEquals(data, IOUtils.toByteArray(s.getNode("/page/file").getProperty("jcr:data").getBinary().getStream()));
            // A count of exactly 1 shows the restored workspace can be queried and holds the
            // single page, not duplicates.
            assertEquals(1, s.getWorkspace().getQueryManager().createQuery("select * from [mgnl:page]", "JCR-SQL2").execute().getNodes().getSize());
        } finally {
            // Shutdown sits in finally so a failed assertion does not leave the repository open
            // over the temp folder.
            repo.shutdown();
        }
        Path blocked = Files.createDirectories(tmp.resolve("blocked"));
        Files.createFile(blocked.resolve("blobs")); // no blob folder can be made there: the backup fails
        // Backing up the stopped home's magnolia repository into that folder must surface the
        // failure from main as an IOException.
        assertThrows(IOException.class, () -> LaunchBackup.main(new String[] {"--zip", blocked.toString(), "--login", "admin", "--password", "admin", "backup", conf,
                home.resolve("repositories/magnolia").toString()}));
    }
}
